/*
 * Runs once a transaction's bytes have been sent. Whatever the send result, it registers a
 * StatusCallback, so the next polled printer status decides whether the head item finished.
 */
package com.galvedex.print.thread;

import com.galvedex.print.callback.PrintResultCallback;
import com.galvedex.print.poll.PrinterStatusThread;
import com.galvedex.printerlib.util.LogUtils;

public class StatusQueryCallback implements PrintResultCallback {

    public final TransStatusListener listener;

    public StatusQueryCallback(TransStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void printResult(boolean succ, byte[] data) {
        LogUtils.d("IminPrintUtils_Buffer", "hhhhhhh888888事务打印---获取当前打印机状态--------" + succ);
        PrinterStatusThread.addCallback(new StatusCallback(this));
    }
}
