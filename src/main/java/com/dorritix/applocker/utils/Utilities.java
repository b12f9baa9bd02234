/*
 * Collects static helpers for screen units, app icons, gradient wallpapers, wallpaper files and a
 * shared font. It also holds process-wide clean state: init loads the last cleaned amount and time
 * from the "clean" preferences, updateTime records a new result in memory and on disk, and
 * shouldClean limits cleaning to once a minute. Gradient wallpapers move from stored colors in
 * createGradientDrawable, to a screen-sized bitmap in getGradientWallpaper, to a JPEG in the app's
 * private "files" directory in saveGradientWallpaper.
 */
package com.dorritix.applocker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.dorritix.applocker.provider.MultiProcessPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.json.JSONArray;
import org.json.JSONException;

public class Utilities {
    /**
     * Last cleaned amount in MB; it stays 0 until init or updateTime sets it.
     */
    public static int cleanedMb;
    /**
     * Time of the last clean in milliseconds. It is 0 before init, so shouldClean returns true
     * then.
     */
    private static long timeCleaned;

    public static float dpToPixel(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * metrics.density;
    }

    public static int dpToPixelInt(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float fpixels = dp * metrics.density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 10.3 dp at
        // density 2.0 gives 20.6 + 0.5 = 21.1, so 21.
        return (int) (fpixels + 0.5f);
    }

    /**
     * Should run before shouldClean, so the one-minute limit uses the stored time instead of 0.
     */
    public static void init(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("clean", Context.MODE_PRIVATE);
        cleanedMb = preferences.getInt("_available", 0);
        timeCleaned = preferences.getLong("_time", 0);
    }

    public static void updateTime(Context context, int cleaned) {
        cleanedMb = cleaned;
        timeCleaned = System.currentTimeMillis();
        context.getSharedPreferences("clean", Context.MODE_PRIVATE).edit()
                .putInt("_available", cleaned)
                .putLong("_time", timeCleaned).apply();
    }

    public static boolean shouldClean() {
        // True once more than 60,000 ms have passed; exactly one minute still returns false.
        return (System.currentTimeMillis() - timeCleaned) > 60 * 1000;
    }

    public static Bitmap resizeIcon(Bitmap bitmap, int width, int height) {
        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Float division keeps fractions: a 96 px icon scaled to 48 gets 0.5, where integer
        // division would give 0.
        float scaleWidth = (float) width / originWidth;
        float scaleHeight = (float) height / originHeight;
        matrix.postScale(scaleWidth, scaleHeight);
        // Filtering is turned on (true) so the scaled result is smoothed.
        return Bitmap.createBitmap(bitmap, 0, 0,
                originWidth, originHeight, matrix, true);
    }

    /**
     * Returns null when the package is not installed or its icon is a nine-patch; every other icon
     * is returned as a bitmap.
     */
    public static Bitmap getBitmapByPackageName(Context context, String pkgName) {
        Drawable icon;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo pi = pm.getApplicationInfo(pkgName, 0);
            icon = pi.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        if (icon instanceof NinePatchDrawable) {
            return null;
        }

        if (icon instanceof BitmapDrawable) {
            return ((BitmapDrawable) icon).getBitmap();
        }

        // Other drawables are rendered into a new bitmap
        Bitmap.Config bmpConfig = Bitmap.Config.RGB_565;

        // RGB_565 has no alpha, so any icon that is not fully opaque needs ARGB_8888 to keep its
        // transparency.
        if (icon.getOpacity() != PixelFormat.OPAQUE) {
            bmpConfig = Bitmap.Config.ARGB_8888;
        }

        Bitmap b = Bitmap.createBitmap(icon.getIntrinsicWidth(),
                icon.getIntrinsicHeight(), bmpConfig);
        Canvas canvas = new Canvas(b);
        // Bounds must be set before draw, otherwise the drawable paints into an empty rectangle.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        icon.draw(canvas);
        return b;
    }

    public static GradientDrawable.Orientation getAngle(int index) {
        // The index is an ordinal of the Orientation enum. A value outside 0 to values().length -
        // 1 throws ArrayIndexOutOfBoundsException.
        return GradientDrawable.Orientation.values()[index];
    }

    /**
     * Every key carries the index, so several gradients can be stored side by side. The defaults
     * give a two-color, top-to-bottom blue gradient.
     */
    public static GradientDrawable createGradientDrawable(Context context, int index) {
        MultiProcessPreferences.MultiProcessSharedPreferences preferences = MultiProcessPreferences.getDefaultSharedPreferences(context);
        int startColor = preferences.getInt("gradient_start_" + index, 0xff2196F3);
        int midColor = preferences.getInt("gradient_center_" + index, 0xff1976D2);
        int angle = preferences.getInt("gradient_angle" + index, GradientDrawable.Orientation.TOP_BOTTOM.ordinal());
        String colorArrayJson = preferences.getString("gradient_colors_end_" + index, "[]");
        try {
            JSONArray array = new JSONArray(colorArrayJson);
            // Two slots hold the start and center colors, plus one slot per stored end color. The
            // default "[]" gives 2 colors; a two-element array gives 4.
            int[] colors = new int[array.length() + 2];
            colors[0] = startColor;
            colors[1] = midColor;
            for (int i = 0; i < array.length(); i++) {
                colors[i + 2] = array.getInt(i);
            }
            return new GradientDrawable(
                    GradientDrawable.Orientation.values()[angle], colors);
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed stored JSON yields null, which getGradientWallpaper and
            // saveGradientWallpaper pass on as null.
            return null;
        }
    }

    public static Bitmap getGradientWallpaper(Context context, int index) {
        GradientDrawable drawable = createGradientDrawable(context, index);
        if (drawable != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int mScreenWidth = dm.widthPixels;
            int mScreenHeight = dm.heightPixels;
            // The bitmap matches the full display size in pixels, so the gradient fills the whole
            // screen.
            Bitmap bm = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            drawable.setBounds(0, 0, mScreenWidth, mScreenHeight);
            drawable.draw(canvas);
            return bm;
        }
        return null;
    }

    /**
     * Returns null when no gradient could be built or the file could not be opened. The finally
     * block closes the stream on every path.
     */
    public static File saveGradientWallpaper(Activity activity, int gradientID) {
        Bitmap bitmap = getGradientWallpaper(activity, gradientID);
        FileOutputStream os = null;
        try {
            if (bitmap != null) {
                File wallpaperDirectory = activity.getDir("files", Context.MODE_PRIVATE);
                if (!wallpaperDirectory.exists()) {
                    wallpaperDirectory.mkdirs();
                }
                File wallpaper = new File(wallpaperDirectory, "gradient_wallpaper_" + gradientID + ".jpg");
                // An older file with the same ID is removed before the new one is written.
                if (wallpaper.exists()) {
                    wallpaper.delete();
                }
                os = new FileOutputStream(wallpaper);
                // Writes the bitmap as a JPEG at quality 80.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
                return wallpaper;
            }

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                // Failures while closing are ignored
            }
        }
        return null;
    }

    public static void copy(File src, File dst) throws IOException {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // transferTo copies inChannel.size() bytes starting at position 0. Both streams close
            // automatically when the try block exits, including on IOException.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    /**
     * Returns a fixed path per ID with any older file deleted, so the caller writes a fresh image;
     * any exception yields null.
     */
    public static File getOutputFile(Context context, int wallpaperID) {
        try {
            File wallpaperDirectory = context.getDir("files", Context.MODE_PRIVATE);
            if (!wallpaperDirectory.exists()) {
                wallpaperDirectory.mkdirs();
            }
            File file = new File(wallpaperDirectory, "image_wallpaper_" + wallpaperID + ".jpg");
            if (file.exists()) {
                file.delete();
            }
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    public static Uri getOutputTempFile(Context context, int wallpaperID) {
        try {
            File wallpaperDirectory = context.getDir("files", Context.MODE_PRIVATE);
            if (!wallpaperDirectory.exists()) {
                wallpaperDirectory.mkdirs();
            }
            // The current time in the name makes each call's path distinct. The file itself is not
            // created; only its Uri is returned.
            File wallpaper = new File(wallpaperDirectory, "image_wallpaper" + System.currentTimeMillis() + "_" + wallpaperID + ".jpg");
            return Uri.fromFile(wallpaper);
        } catch (Exception e) {
            return null;
        }
    }

    private static Typeface _robotoTypeface = null;

    public static Typeface getTypeFace(Context _context) {
        // The font is loaded from assets on the first call and reused for the rest of the process.
        if (_robotoTypeface == null) {
            _robotoTypeface = Typeface.createFromAsset(_context.getAssets(), "Roboto-Regular.ttf");
        }
        return _robotoTypeface;
    }
}
