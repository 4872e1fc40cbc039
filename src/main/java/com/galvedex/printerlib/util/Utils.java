package com.galvedex.printerlib.util;

import android.os.Build;

public class Utils {
    private static final Utils instance = new Utils();
    /**
     * Set by the caller when the printer answers a transaction with a result reply.
     */
    public volatile boolean tran = false;

    public static Utils getInstance() {
        return instance;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getModel13() {
        return Build.MODEL;
    }

    public static String getModelId() {
        return Build.PRODUCT;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public boolean isTran() {
        return tran;
    }
}
