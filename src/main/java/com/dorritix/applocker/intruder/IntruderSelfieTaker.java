package com.dorritix.applocker.intruder;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.dorritix.applocker.utils.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Photographs whoever fails to unlock. init() opens the front camera and starts an off-screen
 * preview, takePicture() writes a JPEG into the app's files, stores the record with its path and
 * raises the Home badge, release() frees the camera. Without a front camera, or when the camera
 * cannot be opened, nothing is taken.
 */
public class IntruderSelfieTaker {

    private final Context mContext;
    private final AppSettings mSettings;
    private final IntruderDB mDb;
    private Camera mCamera;
    private SurfaceTexture mPreviewTexture;

    public IntruderSelfieTaker(Context context, AppSettings settings) {
        mContext = context.getApplicationContext();
        mSettings = settings;
        mDb = new IntruderDB(mContext);
    }

    /**
     * Opens the first front-facing camera. A camera left open by an earlier call is released first.
     */
    public void init() {
        release();
        int frontId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontId = i;
                break;
            }
        }
        if (frontId < 0) return;
        try {
            mCamera = Camera.open(frontId);
            // A picture can only be taken while a preview runs; nothing shows this one.
            mPreviewTexture = new SurfaceTexture(0);
            mCamera.setPreviewTexture(mPreviewTexture);
            mCamera.startPreview();
        } catch (Exception e) {
            // Camera in use, disabled, or permission withdrawn.
            e.printStackTrace();
            release();
        }
    }

    /**
     * Takes the photo for the record. Does nothing unless init() opened a camera.
     */
    public void takePicture(final IntruderItem item) {
        if (mCamera == null) return;
        try {
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    save(item, data);
                }
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void save(IntruderItem item, byte[] data) {
        if (data == null) return;
        File dir = new File(mContext.getFilesDir(), "intruders");
        if (!dir.isDirectory() && !dir.mkdirs()) return;
        File file = new File(dir, "intruder_" + item.getTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return;
        }
        item.setPicPath(file.getAbsolutePath());
        if (mDb.addSnooper(item)) {
            mSettings.saveNewSnooper();
        }
    }

    /**
     * Frees the camera and closes the store; init() may be called again afterwards.
     */
    public void release() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.release();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mCamera = null;
        }
        if (mPreviewTexture != null) {
            mPreviewTexture.release();
            mPreviewTexture = null;
        }
        // The store reopens itself on the next record.
        mDb.close();
    }
}
