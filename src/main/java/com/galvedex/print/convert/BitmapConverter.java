package com.galvedex.print.convert;

import android.graphics.Bitmap;

public class BitmapConverter {

    /**
     * A grey copy of the bitmap laid on white paper: transparent pixels become white, so they
     * do not print as black.
     */
    public static Bitmap convert(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int grey = luminance(pixels[i]);
            pixels[i] = 0xFF000000 | grey << 16 | grey << 8 | grey;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * The pixel's brightness, 0 (black) to 255, over white paper.
     */
    public static int luminance(int argb) {
        int alpha = argb >>> 24;
        int red = (argb >> 16 & 0xFF) * alpha / 255 + 255 - alpha;
        int green = (argb >> 8 & 0xFF) * alpha / 255 + 255 - alpha;
        int blue = (argb & 0xFF) * alpha / 255 + 255 - alpha;
        return (red * 299 + green * 587 + blue * 114) / 1000;
    }
}
