/*
 * Small byte-array helpers: joining arrays, finding one byte, turning null into an empty array,
 * comparing arrays and decoding a reply as text.
 */
package com.galvedex.printerlib.util;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class BytesUtil {

    public static byte[] byteMerger(byte[] a, byte[] b) {
        return combineArrays(a, b);
    }

    /**
     * Sizes the result first, then copies each array in argument order, so {1, 2} and {3} give {1,
     * 2, 3}; no arguments give an empty array.
     */
    public static byte[] combineArrays(byte[]... arrays) {
        int length = 0;
        for (byte[] array : arrays) {
            length += array.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * @return the first index of b in data, or -1
     */
    public static int bytesToIndex(byte[] data, byte b) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == b) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives the same index as bytesToIndex, not a boolean, so callers test the result for >= 0.
     */
    public static int bytesContains(byte[] data, byte b) {
        return bytesToIndex(data, b);
    }

    public static byte[] byteNotNull(byte[] a) {
        return a == null ? new byte[0] : a;
    }

    /**
     * Arrays.equals: true when both are null, or both have the same length and bytes.
     */
    public static boolean bytesEquals1(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * The printer's reply as text in the given encoding (the platform's, if it is unknown).
     */
    public static String readBufferBytesAnalysis(String encoding, byte[] data) {
        try {
            return new String(data, encoding);
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }
}
