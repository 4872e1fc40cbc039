/*
 * The dither, errorDiffusion and threshold methods each get a brightness array exactly width wide
 * from greys, decide one dot per cell, and hand the dots to raster for bit packing.
 */
package com.galvedex.print.dither;

import android.graphics.Bitmap;

import com.galvedex.print.convert.BitmapConverter;

import java.util.Arrays;

/**
 * Turns a bitmap into the printer's raster-image bytes at a given width in dots: a wider bitmap
 * is scaled down to it, a narrower one padded with white. A dot prints where the pixel's
 * brightness (0-255) is below the threshold. With header, the bytes open with GS v 0 m xL xH yL
 * yH, where m is the raster mode (0 normal, 1 double width, 2 double height, 3 both).
 */
public class BitmapDither {
    /**
     * Values 0 to 15, indexed by row y % 4 and column x % 4.
     */
    private static final int[][] BAYER = {{0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}};

    public static byte[] dither(Bitmap bitmap, int width, int threshold) {
        return dither(bitmap, width, threshold, true, 0);
    }

    /**
     * Ordered (Bayer 4x4) dithering around the threshold.
     */
    public static byte[] dither(Bitmap bitmap, int width, int threshold, boolean header, int mode) {
        int[] grey = greys(bitmap, width);
        // With threshold 128, spread is min(128, 127) / 8 = 15. The offset then runs from
        // (−15)·15/2 = −112 to +112, so the effective threshold ranges over 16 to 240 and stays
        // within 0 to 255.
        int spread = Math.min(threshold, 255 - threshold) / 8;
        boolean[] dots = new boolean[grey.length];
        for (int i = 0; i < grey.length; i++) {
            int bayer = BAYER[i / width % 4][i % width % 4];
            dots[i] = grey[i] < threshold + (2 * bayer - 15) * spread / 2;
        }
        return raster(dots, width, header, mode);
    }

    public static byte[] errorDiffusion(Bitmap bitmap, int width, int threshold, boolean header) {
        return errorDiffusion(bitmap, width, threshold, header, 0);
    }

    /**
     * Floyd-Steinberg error diffusion.
     */
    public static byte[] errorDiffusion(Bitmap bitmap, int width, int threshold, boolean header, int mode) {
        int[] grey = greys(bitmap, width);
        boolean[] dots = new boolean[grey.length];
        for (int i = 0; i < grey.length; i++) {
            int x = i % width;
            // Brightness 100 against threshold 128 gives a dot with error 100. The right neighbour
            // gains 100 × 7 / 16 = 43, so grey values can leave 0 to 255.
            dots[i] = grey[i] < threshold;
            int error = grey[i] - (dots[i] ? 0 : 255);
            if (x + 1 < width) grey[i + 1] += error * 7 / 16;
            // The bounds checks keep the spread error inside the row and inside the array, so the
            // last row and the edge columns pass on less of it.
            if (i + width < grey.length) {
                if (x > 0) grey[i + width - 1] += error * 3 / 16;
                grey[i + width] += error * 5 / 16;
                if (x + 1 < width) grey[i + width + 1] += error / 16;
            }
        }
        return raster(dots, width, header, mode);
    }

    public static byte[] threshold(Bitmap bitmap, int width, int threshold, boolean header, int mode) {
        int[] grey = greys(bitmap, width);
        boolean[] dots = new boolean[grey.length];
        for (int i = 0; i < grey.length; i++) {
            dots[i] = grey[i] < threshold;
        }
        return raster(dots, width, header, mode);
    }

    private static int[] greys(Bitmap bitmap, int width) {
        if (bitmap.getWidth() > width) {
            // Scales down keeping the aspect ratio: 768×100 at width 384 becomes 384×50. Max keeps
            // the height at 1 or more. Narrower bitmaps are not scaled up.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
        }
        int w = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[w * height];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, height);
        int[] grey = new int[width * height];
        // Columns past the bitmap's own width stay 255, which prints as white.
        Arrays.fill(grey, 255);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < w; x++) {
                grey[y * width + x] = BitmapConverter.luminance(pixels[y * w + x]);
            }
        }
        return grey;
    }

    private static byte[] raster(boolean[] dots, int width, boolean header, int mode) {
        // Rounds up to whole bytes: width 384 gives 48, width 10 gives 2.
        int rowBytes = (width + 7) / 8;
        int height = dots.length / width;
        int start = header ? 8 : 0;
        byte[] bytes = new byte[start + rowBytes * height];
        if (header) {
            // Width in bytes and height in dots are each split low byte first.
            byte[] head = {0x1D, 0x76, 0x30, (byte) mode, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)};
            System.arraycopy(head, 0, bytes, 0, 8);
        }
        for (int i = 0; i < dots.length; i++) {
            if (dots[i]) {
                // The leftmost dot is the high bit: x = 0 sets 0x80, and x = 9 sets 0x40 in the
                // row's second byte.
                bytes[start + i / width * rowBytes + i % width / 8] |= (byte) (0x80 >> i % width % 8);
            }
        }
        return bytes;
    }
}
