package com.galvedex.printerlib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvedex.print.dither.BitmapDither;

import java.io.ByteArrayOutputStream;

public class BmpUtils {

    /**
     * A bitmap whose JPEG is over maxKb kilobytes comes back re-encoded at a lower quality until it
     * fits (or reaches quality 10); a smaller one comes back as it is.
     */
    public static Bitmap compressImage(Bitmap image, int maxKb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        if (out.size() / 1024 <= maxKb) {
            return image;
        }
        while (out.size() / 1024 > maxKb && quality > 10) {
            out.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
    }

    /**
     * The raster-image command (GS v 0) for the bitmap at its own width, a dot black where the
     * pixel is darker than mid-grey.
     */
    public static byte[] getBMPByte(Bitmap bitmap) {
        return BitmapDither.threshold(bitmap, bitmap.getWidth(), 128, true, 0);
    }
}
