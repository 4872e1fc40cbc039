/*
 * One-shot status listener for a transaction whose bytes went out without a reply check. Status 0
 * finishes the head item; any other status reports code 3, waits 2 s and restarts the same head
 * item.
 */
package com.galvedex.print.thread;

import android.os.SystemClock;

import com.galvedex.print.poll.PrinterStatusListener;
import com.galvedex.print.poll.PrinterStatusThread;
import com.galvedex.printerlib.util.LogUtils;

/**
 * 打印机状态回调
 */
public class StatusCallback implements PrinterStatusListener {

    public final StatusQueryCallback owner;

    public StatusCallback(StatusQueryCallback owner) {
        this.owner = owner;
    }

    @Override
    public void printerStatus(int status) {
        // Unregisters first, so a later status poll cannot finish or retry the same item a second
        // time.
        PrinterStatusThread.removeCallback(this);
        LogUtils.d("IminPrintUtils_Buffer", "------>事务打印返回值 打印机状态 ==》USB      " + status);
        if (status == 0) {
            PrinterThread.finishItem(owner.listener.thread);
        } else {
            PrinterThread.notifyResultOf(owner.listener.thread, 3, "The printer is out of paper or the cover is opened or the other error");
            SystemClock.sleep(2000);
            PrinterThread.processTrans(owner.listener.thread);
        }
    }
}
