package com.jalrorix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmaps made small: decoded at a fraction of their size, then scaled to fit a box.
 */
public class ImageUtil {

    /**
     * Decodes the file at the largest power-of-two fraction that still covers width x height.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Scales the bitmap to fit inside width x height keeping its shape; a smaller one is enlarged
     * only when enlarge is set. The source is recycled when a new bitmap is made.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height, boolean enlarge) {
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1 && !enlarge) {
            return bitmap;
        }
        Bitmap zoomed = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        if (zoomed != bitmap) {
            bitmap.recycle();
        }
        return zoomed;
    }
}
