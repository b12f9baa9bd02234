/*
 * Lets the user choose the wallpaper for two targets, index 0 labelled "AppLock" and index 1
 * labelled "Lock Screen", as a solid colour, a gradient or a cropped gallery image. No field holds
 * the target being edited: each handler reads mIvSafeLockWall.isSelected() and maps true to 1 and
 * false to 0. Every choice is written to AppSettings, and onResume redraws both previews from the
 * stored style, so changes made in GradientEditorActivity appear on return. Gallery picks first
 * check storage permission, then start a crop activity that writes to a temporary URI.
 * onActivityResult then copies that image into the target's permanent file.
 */
package com.dorritix.applocker;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorritix.applocker.dialog.ColorPickerDialog;
import com.dorritix.applocker.utils.AppSettings;
import com.dorritix.applocker.utils.PermissionUtils;
import com.dorritix.applocker.utils.Utilities;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;

public class ThemesActivity extends BaseActivity {

    /**
     * Style cards mirror the stored style codes 0 colour, 1 gradient and 2 image, and
     * invalidateCard sets their selected flags.
     */
    private View cardColor;
    private View cardImage;
    private View cardGradient;
    /**
     * Preview images for the two targets; their selected flag doubles as the record of which
     * target is being edited.
     */
    private ImageView mIvApplockWall;
    private ImageView mIvSafeLockWall;
    /**
     * Markers shown next to the active preview, toggled between VISIBLE and INVISIBLE by the
     * preview click handlers.
     */
    private View mIvApplockWallSelected;
    private View mIvSafeLockWallSelected;
    private TextView tvWallpaperStyle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar();
        setContentView(R.layout.activity_themes);

        initToolbar();

        tvWallpaperStyle = findViewById(R.id.tv_wallpaper_style);
        mIvApplockWall = findViewById(R.id.iv_applock_wall);
        mIvSafeLockWall = findViewById(R.id.iv_safelock_wall);
        // Index 0 is the default target, so a colour, gradient or gallery pick made before any
        // preview is tapped applies to the AppLock wallpaper.
        mIvApplockWall.setSelected(true);
        mIvApplockWallSelected = findViewById(R.id.iv_applock_wall_selected);
        mIvSafeLockWallSelected = findViewById(R.id.iv_safelock_wall_selected);

        cardColor = findViewById(R.id.border_color);
        cardGradient = findViewById(R.id.border_gradient);
        cardImage = findViewById(R.id.border_gallery);
        findViewById(R.id.theme_color).setOnClickListener(v -> {
            // The dialog opens with the stored colour of the current target so the user edits from
            // the saved value.
            int color = AppSettings.get().getColorWallpaper(mIvSafeLockWall.isSelected() ? 1 : 0);
            ColorPickerDialog dialog = new ColorPickerDialog(this, color, newColor -> {
                // The target is read again inside the callback, when the colour is confirmed, not
                // taken from when the dialog opened.
                int which = mIvSafeLockWall.isSelected() ? 1 : 0;
                AppSettings.get().setColorWallpaper(which, newColor);
                if (which == 0) {
                    mIvApplockWall.setImageDrawable(new ColorDrawable(newColor));
                } else {
                    mIvSafeLockWall.setImageDrawable(new ColorDrawable(newColor));
                }
                // Only the edited preview is repainted; the colour card is highlighted because a
                // colour was just chosen.
                invalidateCard(0);
            });
            dialog.show();
        });

        findViewById(R.id.theme_gradient).setOnClickListener(v -> {
            // The target index travels as the "Type" extra; no result is awaited here because
            // onResume re-reads the stored style and redraws.
            startActivity(new Intent(ThemesActivity.this, GradientEditorActivity.class)
                    .putExtra("Type", mIvSafeLockWall.isSelected() ? 1 : 0));
        });
        findViewById(R.id.theme_gallery).setOnClickListener(v -> {
            // Without permission, the gallery opens later from onRequestPermissionsResult under
            // STORAGE_PERMISSION_REQUEST.
            if (PermissionUtils.hasStoragePermission(ThemesActivity.this)) {
                startGallery();
            } else {
                PermissionUtils.requestStorage(ThemesActivity.this);
            }
        });
        // The label starts on "AppLock" to match the preview selected by default.
        tvWallpaperStyle.setText(getString(R.string.select_wallpaper_style, "AppLock"));
        mIvApplockWall.setOnClickListener(v -> {
            mIvApplockWall.setSelected(true);
            mIvSafeLockWall.setSelected(false);
            mIvApplockWallSelected.setVisibility(View.VISIBLE);
            mIvSafeLockWallSelected.setVisibility(View.INVISIBLE);
            // Switching targets highlights the card for that target's own stored style, e.g.
            // stored style 2 selects the image card.
            int style = AppSettings.get().getWallpaperStyle(0);
            invalidateCard(style);
            tvWallpaperStyle.setText(getString(R.string.select_wallpaper_style, "AppLock"));
        });

        mIvSafeLockWall.setOnClickListener(v -> {
            mIvApplockWall.setSelected(false);
            mIvSafeLockWall.setSelected(true);
            mIvApplockWallSelected.setVisibility(View.INVISIBLE);
            mIvSafeLockWallSelected.setVisibility(View.VISIBLE);
            int style = AppSettings.get().getWallpaperStyle(1);
            invalidateCard(style);
            tvWallpaperStyle.setText(getString(R.string.select_wallpaper_style, "Lock Screen"));
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The gallery flow continues only when the helper returns true for this request code.
        if (PermissionUtils.onRequestPermissionsResult(this, requestCode)) {
            switch (requestCode) {
                case PermissionUtils.STORAGE_PERMISSION_REQUEST: {
                    startGallery();
                    break;
                }

            }
        }
    }

    private void checkPermissionOrGo(Runnable action) {
        if (!PermissionUtils.hasStoragePermission(this)) {
            action.run();
        }
    }

    private void startGallery() {
        // The temporary crop output is kept per target; a null URI ends the flow without feedback.
        int which = mIvSafeLockWall.isSelected() ? 1 : 0;
        Uri outputUri = Utilities.getOutputTempFile(this, which);
        if (outputUri == null) {
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // With no source URI the crop library lets the user pick an image first; the aspect ratio
        // equals the screen's, e.g. 1080 by 2340, so the crop matches the display.
        CropImage.ActivityBuilder builder = CropImage.activity(null)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(screenWidth, screenHeight)
                .setOutputUri(outputUri);

        startActivityForResult(builder
                .getIntent(this), CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The result is parsed before the result code is checked because both the success and
            // error branches read it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                // The cropped image is read as a file from the URI path and copied into the
                // target's permanent file.
                File file = new File(resultUri.getPath());
                int which = mIvSafeLockWall.isSelected() ? 1 : 0;
                File destFile = Utilities.getOutputFile(getApplicationContext(), which);

                if (destFile == null) return;
                try {
                    Utilities.copy(file, destFile);
                    // The wallpaper is saved only after the copy succeeds, so a failed copy leaves
                    // the stored setting unchanged.
                    AppSettings.get().setWallpaper(which, destFile);
                    if (destFile.exists()) {
                        // The disk cache is skipped because each new crop reuses the same
                        // destination path, and a cached copy could show the previous image.
                        Glide.with(this).load(destFile)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .fitCenter()
                                .into(which == 0 ? mIvApplockWall : mIvSafeLockWall);
                    }
                    invalidateCard(2);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Error occured,Please retry", Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                if (error != null && error.getMessage() != null) {
                    Log.e("Error", error.getMessage());
                }
                Toast.makeText(this, "Error occured,Please retry", Toast.LENGTH_SHORT).show();

            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Style 0 draws the stored colour, 1 the gradient, and any other value is treated as an
        // image; a missing image file leaves the preview untouched.
        int wallpaperStyle = AppSettings.get().getWallpaperStyle(0);
        if (wallpaperStyle == 0) {
            mIvApplockWall.setImageDrawable(new ColorDrawable(AppSettings.get().getColorWallpaper(0)));
        } else if (wallpaperStyle == 1) {
            mIvApplockWall.setImageDrawable(Utilities.createGradientDrawable(this, 0));
        } else {
            File file = AppSettings.get().getWallpaper(0);
            if (file != null && file.exists()) {
                Glide.with(this).load(file)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .fitCenter()
                        .into(mIvApplockWall);
            }
        }

        int safeLockWallpaperStyle = AppSettings.get().getWallpaperStyle(1);
        if (safeLockWallpaperStyle == 0) {
            mIvSafeLockWall.setImageDrawable(new ColorDrawable(AppSettings.get().getColorWallpaper(1)));
        } else if (safeLockWallpaperStyle == 1) {
            mIvSafeLockWall.setImageDrawable(Utilities.createGradientDrawable(this, 1));
        } else {
            File file = AppSettings.get().getWallpaper(1);
            if (file != null && file.exists()) {
                Glide.with(this).load(file)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .fitCenter()
                        .into(mIvSafeLockWall);
            }
        }
        Log.e("Wallpaper style", wallpaperStyle + " : " + safeLockWallpaperStyle);
        // The highlighted card follows whichever target is currently selected.
        if (!mIvSafeLockWall.isSelected()){
            invalidateCard(wallpaperStyle);
        }else {
            invalidateCard(safeLockWallpaperStyle);
        }

    }

    /**
     * Exactly one card is selected for styles 0 to 2; any other value clears all three.
     */
    private void invalidateCard(int style) {
        cardColor.setSelected(style == 0);
        cardGradient.setSelected(style == 1);
        cardImage.setSelected(style == 2);
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        tvTitle.setText("Themes");
    }
}
