package com.galvedex.print.serial;

public class HexUtils {

    /**
     * "10 04 01" or "100401" gives {0x10, 0x04, 0x01}; an odd digit count is read with a leading 0.
     */
    public static byte[] hexToBytes(String hex) {
        hex = hex.replace(" ", "");
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Two upper-case digits a byte, a space between bytes: {0x10, 0x12} gives "10 12", so "12" can
     * only be the byte 0x12.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
