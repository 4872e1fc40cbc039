/*
 * Handles the reply to a transaction sent with sendCommand and decides whether the head
 * transaction item is finished or retried. Two reply formats are read: in trans mode the last byte
 * decides, and otherwise the reply is searched for the bytes 0x72, 0x91 and 0x16. Success clears
 * PrinterThread.transBytes and calls finishItem. A failure restarts the item through processTrans
 * and reports a code through notifyResult, which reaches the first queued transaction callback on
 * the main thread.
 */
package com.galvedex.print.thread;

import android.os.SystemClock;

import com.galvedex.print.callback.PrintResultCallback;
import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.LogUtils;

import java.util.Arrays;

public class TransResultCallback implements PrintResultCallback {
    /**
     * Listener that sent this transaction; its thread receives every finish, retry and report.
     */
    public final TransStatusListener listener;

    public TransResultCallback(TransStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Maps the printer's reply to an outcome. Success finishes the head item and clears
     * transBytes. Any other result waits 2 s, restarts the same item, then reports code 1
     * (overheating), 2 or 3 (paper or cover), or -1 when the send failed or brought no reply. In
     * most branches the retry starts before the failure is reported.
     */
    @Override
    public void printResult(boolean success, byte[] returnBytes) {
        LogUtils.d("IminPrintUtils_Buffer", "hhhhhhh888888------>返回值事务打印返回结果  " + success + "    " + Arrays.toString(returnBytes));
        
        if (success && returnBytes != null && returnBytes.length > 0) {
            if (PrintTaskManager.getInstance().isTransMode()) {
                // In trans mode only the last reply byte decides: 0x12 or 48 gives 0, 0x34 or 0x1A
                // gives 5, anything else gives 3.
                byte lastByte = returnBytes[returnBytes.length - 1];
                int errorCode;
                if (lastByte == 0x12 || lastByte == 48) { 
                    errorCode = 0;
                } else if (lastByte == 0x34 || lastByte == 0x1A) {
                    errorCode = 5;
                } else {
                    errorCode = 3;
                }

                // Stored before acting, so PrintTaskManager holds the code of the latest reply.
                PrintTaskManager.setErrorCode(errorCode);
                if (errorCode == 0) {
                    PrinterThread.transBytes = new byte[0];
                    PrinterThread.finishItem(listener.thread);
                }
                else if (errorCode == 5) {
                    SystemClock.sleep(2000);
                    PrinterThread.processTrans(listener.thread);
                    PrinterThread.notifyResultOf(listener.thread, 1, "Printer overheating");
                }
                else {
                    SystemClock.sleep(2000);
                    PrinterThread.processTrans(listener.thread);
                    PrinterThread.notifyResultOf(listener.thread, 2, "The printer is out of paper or the cover is opened");
                }

            } else {
                // The three results are used as positions: cStateIndex + 1 indexes the reply
                // below, and -1 is tested as the not-found case.
                int cStateIndex = BytesUtil.bytesContains(returnBytes, (byte) 0x72);
                int lStateIndex = BytesUtil.bytesContains(returnBytes, (byte) 0x91);
                int bStartIndex = BytesUtil.bytesContains(returnBytes, (byte) 0x16);
                
                // The error branch needs all of these: no 0x72 and a first byte other than 'a',
                // lStateIndex equal to 0, and bStartIndex not 0.
                if ((cStateIndex == -1 && returnBytes[0] != 'a') && lStateIndex == 0x00 && bStartIndex != 0x00) {
                    PrinterThread.notifyResultOf(listener.thread, 3, "The printer is out of paper or the cover is opened or the other error");
                    SystemClock.sleep(2000);
                    PrinterThread.processTrans(listener.thread);
                } else {
                    // When 0x72 was not found, cStateIndex is -1 and this reads returnBytes[0];
                    // otherwise it reads the byte right after 0x72.
                    byte lastByte = returnBytes[cStateIndex+1];
                    // Success when the status byte is '0' (48) or zero, when the reply starts with
                    // 'a' and lStateIndex is 0, or when bStartIndex is nonzero and lStateIndex is
                    // 0.
                    if ((lastByte == 48) || (lastByte == 0) || ((returnBytes[0] == 'a') && (lStateIndex == 0x00)) || ((bStartIndex != 0) && lStateIndex == 0x00)) {
                        PrinterThread.transBytes = new byte[0];
                        PrinterThread.finishItem(listener.thread);
                    }
                    else if (lastByte == 0x34 ) {
                        SystemClock.sleep(2000);
                        PrinterThread.processTrans(listener.thread);
                        PrinterThread.notifyResultOf(listener.thread, 1, "Printer overheating");
                    }
                    else {
                        SystemClock.sleep(2000);
                        PrinterThread.processTrans(listener.thread);
                        PrinterThread.notifyResultOf(listener.thread, 2, "The printer is out of paper or the cover is opened");
                    }
                }
            }
        } else {
            // A failed send or an empty reply reports -1 before the 2 s wait and retry.
            PrinterThread.notifyResultOf(listener.thread, -1, "The printer is out of paper or the cover is opened or the other error");
            SystemClock.sleep(2000);
            PrinterThread.processTrans(listener.thread);
        }
    }
}
