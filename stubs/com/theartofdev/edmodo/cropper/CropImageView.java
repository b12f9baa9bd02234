/*
 * Stand-in for CropImageView of the Android Image Cropper library, written for this project:
 * only the Guidelines option callers pass to CropImage.ActivityBuilder.
 */
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    /** Whether guidelines are drawn over the crop area. */
    public enum Guidelines {
        ON
    }
}
