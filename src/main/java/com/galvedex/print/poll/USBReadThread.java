/*
 * Runs on a background thread that polls the printer's USB or serial link, gathers reply bytes and
 * matches them to the jobs waiting in PrintTaskManager.printReadList. Each pass reads a chunk and
 * adds it to the gathered reply. It then settles the job at the head of that queue, using a rule
 * chosen by the length of the job's read buffer, or, when no job waits, hands a trailing status
 * byte to the shared PrintStatusCallback every fifth idle pass. To settle a job, the loop calls
 * the job's own callback, removes the job, clears the reply, resets the retry count and sets
 * PrintState.printFinished.
 */
package com.galvedex.print.poll;

import android.os.Looper;
import android.os.SystemClock;

import com.galvedex.print.bean.PrintJob;
import com.galvedex.print.serial.SerialReader;
import com.galvedex.print.thread.PrintState;
import com.galvedex.print.thread.PrintTaskManager;
import com.galvedex.print.request.PrintRequest;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.LogUtils;
import com.galvedex.printerlib.util.Utils;

import java.util.Arrays;

public class USBReadThread implements Runnable {

    /**
     * Read only at the top of each pass, so once it turns false the current pass still finishes,
     * sleeps included, before the loop ends.
     */
    public boolean isRunning = true;
    /**
     * Only ever set to true here. When it is false while jobs are queued and none awaits a reply,
     * the resetPrint countdown runs and turns it back on.
     */
    public boolean isPrinting = true;
    /**
     * Bytes requested per read. A longer reply arrives over several passes and is merged into one.
     */
    public int bufferSize = 128;
    /**
     * Counts down passes for the job awaiting a reply, and is reset to DEFAULT_RETRY after every
     * settled job.
     */
    public int retriesLeft = DEFAULT_RETRY;
    /**
     * Static and not final, so a change applies at the next reset in every instance. Starting at
     * 50 and giving up at 1 or less, a job waits at most 49 counted passes.
     */
    public static int DEFAULT_RETRY = 50;
    public byte[] commandBytes = {0x10, 0x12};
    public static final String TAG = "IminPrintUtils_USBReadThread";
    /**
     * Static and volatile, so every instance and thread share one countdown. From 8 it falls below
     * zero on the ninth counted pass: 8, 7, …, 0, -1.
     */
    public static volatile int resetPrint = 8;
    /**
     * Idle passes between status checks. It is restarted whenever a job is served.
     */
    public int pollsBeforeStatusCheck = 5;
    /**
     * One listener for all instances. Every use checks for null, so null simply skips the status
     * reports.
     */
    public static PrintStatusCallback callback;

    /**
     * Replaces the listener shared by every instance. Passing null turns status reports off.
     */
    public static void setCallback(PrintStatusCallback iminPrintStatusCallback) {
        callback = iminPrintStatusCallback;
    }

    @Override
    public void run() {
        // prepare lets handlers be created on this thread. loop is reached only after isRunning
        // turns false; the looper is quit first, so loop runs what is pending and the thread ends.
        Looper.prepare();
        // Bytes gathered across passes. An empty array is what the merge steps below treat as
        // nothing collected yet.
        byte[] reply = new byte[0];
        while (isRunning) {
            // leaving this block normally goes on to the pause at the end of the loop
            readAttempt:
            try {
                // Short pause at the start of each pass, added to the pauses at its end.
                SystemClock.sleep(50);
                int size = PrintTaskManager.printReadList.size();
                if (size == 0) {
                    LogUtils.e(TAG, "  ,printQueueList.size()==》 " + PrintTaskManager.printQueueList.size() + "  ,isPrinting=> " + " " + isPrinting + " ,resetPrint=>" + resetPrint);
                    // The countdown runs only when jobs are queued, isPrinting is false and
                    // exitTransPrintGetByte is false. Any other idle pass restarts it at 8.
                    if (PrintTaskManager.printQueueList.size() > 0 && (!isPrinting && !IminPrintUtils.exitTransPrintGetByte)) {
                        resetPrint--;
                        // Each counted pass waits an extra 500 ms, so the nine passes needed to
                        // restore isPrinting take at least 4.5 seconds.
                        SystemClock.sleep(500);
                        if (resetPrint < 0) {
                            isPrinting = true;
                            resetPrint = 8;
                        }
                    } else {
                        resetPrint = 8;
                    }
                }
                // A fresh, zero-filled buffer every pass, so bytes from an earlier read never show
                // up again.
                byte[] readChunk = new byte[bufferSize];
                // Reading happens here unless readEnabled is false on one of the listed models.
                // Those models, and any pass where neither USB nor the port is open, go to the
                // fallback path below.
                if (PrinterStatusManager.readEnabled || !(Utils.getModel().equals("D1")
                        || Utils.getModel().equals("D1-Pro")
                        || Utils.getModel().equals("D1 Pro")
                        || Utils.getModel().contains("Max")
                        || Utils.getModel().contains("MAX")
                        || Utils.getModel13().startsWith("I23D")
                        || Utils.getModel13().startsWith("I24D")
                        || Utils.getModel13().startsWith("I24T"))) {
                    if (PrintTaskManager.getPrinter().isUsbConnected() || PrintTaskManager.getPrinter().isPortOpen()) {
                        // Serial printers read through SerialReader and all others through
                        // PrintRequest. A negative count is treated below as a failed read.
                        int bytes = PrintTaskManager.getPrinter().isSerialPort() ? SerialReader.getInstance().readBytes(readChunk) : PrintRequest.getInstance().readBytes(readChunk);
                        if (reply.length == 0) {
                            // With nothing collected yet, the chunk is cut to the count read. A
                            // negative count keeps one byte instead, so a failed first read leaves
                            // a one-byte reply, which is zero if the read left the buffer
                            // untouched. A zero count leaves the reply empty.
                            reply = Arrays.copyOf(readChunk, bytes < 0 ? 1 : bytes);
                        } else if (bytes > 0) {
                            // Later chunks are appended only when they carry data, so zero or
                            // negative counts leave the reply unchanged.
                            reply = BytesUtil.byteMerger(BytesUtil.byteNotNull(reply), Arrays.copyOf(readChunk, bytes));

                        }
                        LogUtils.d(TAG, "传入的参数===》1:  hhhhhhh888888 ,write 事务打印==>  " + Arrays.toString(reply) + "     " + retriesLeft + "   " + PrintTaskManager.printReadList.size());
                        if (PrintTaskManager.printReadList != null && PrintTaskManager.printReadList.size() > 0) {
                            // Restarting here means the idle status check counts five passes from
                            // the moment the queue empties.
                            pollsBeforeStatusCheck = 5;
                            // peek leaves the job queued until it is settled, so later passes
                            // retry it against the growing reply.
                            PrintJob job = PrintTaskManager.printReadList.peek();
                            if (job != null) {
                                reply = BytesUtil.byteNotNull(reply);
                                LogUtils.d(TAG, "printReadList.size() hhhhhhh888888---== " + PrintTaskManager.printReadList.size() + "  ，job.getReadBuffer().length==>" + job.getReadBuffer().length + " ，USB返回的数据  " + Arrays.toString(reply) + "   ,reply.length==>  " + reply.length + "   ,retriesLeft==>  " + retriesLeft);
                                // The length of the job's read buffer selects the rule: 3, 4, 19
                                // or 5. Any other length takes no action on this pass.
                                if (job.getReadBuffer().length == 3) {
                                    // A 3-byte job succeeds only once 0x72 appears anywhere in the
                                    // reply. An index of -1 means it is absent.
                                    int index = BytesUtil.bytesToIndex(reply, (byte) 0x72);
                                    if (index != -1) {
                                        job.getCallback().printResult(true, reply);
                                        PrintTaskManager.printReadList.remove();
                                        if (callback != null) {
                                            callback.statusCallback(true, reply, null);
                                        }
                                        readChunk = new byte[bufferSize];
                                        reply = new byte[0];
                                        retriesLeft = DEFAULT_RETRY;
                                        PrintState.printFinished = true;
                                    } else {
                                        // Each pass without 0x72 costs one retry. After 49 such
                                        // passes the count reaches 1 and the job is reported as
                                        // failed.
                                        --retriesLeft;
                                        if (retriesLeft <= 1) {
                                            // The only failure report in this loop, and the shared
                                            // listener is not told of it.
                                            job.getCallback().printResult(false, reply);
                                            PrintTaskManager.printReadList.remove();
                                            readChunk = new byte[bufferSize];
                                            reply = new byte[0];
                                            retriesLeft = DEFAULT_RETRY;
                                            PrintState.printFinished = true;
                                        }
                                    }
                                } else if (job.getReadBuffer().length == 4) {
                                    // On printers whose name contains "Swift", a 4-byte job
                                    // settles on its first pass as a success, whatever came back,
                                    // even nothing.
                                    if (!PrintTaskManager.getPrinter().getPrinterName().contains("Swift")) {
                                        // An empty read or a leading 0x00 is not taken as the
                                        // reply yet. The countdown runs out first, and the job is
                                        // still reported as a success.
                                        if (reply.length == 0 || reply[0] == 0x00) {
                                            --retriesLeft;
                                            if (retriesLeft <= 1) {
                                                job.getCallback().printResult(true, reply);
                                                PrintTaskManager.printReadList.remove();
                                                if (callback != null) {
                                                    callback.statusCallback(true, reply, null);
                                                }
                                                readChunk = new byte[bufferSize];
                                                reply = new byte[0];
                                                retriesLeft = DEFAULT_RETRY;
                                                PrintState.printFinished = true;
                                                // a failed serial read marks the printer status as unknown
                                                if (PrintTaskManager.getPrinter().isSerialPort() && bytes == -1) {
                                                    // Sets both this thread's status and the library's
                                                    // status.
                                                    PrinterStatusThread.printerStatus = -1;
                                                    IminPrintUtils.setPrinterStatus(-1);
                                                }
                                            }
                                        } else {
                                            // A reply whose first byte is non-zero settles the job
                                            // at once.
                                            job.getCallback().printResult(true, reply);
                                            PrintTaskManager.printReadList.remove();
                                            if (callback != null) {
                                                callback.statusCallback(true, reply, null);
                                            }
                                            readChunk = new byte[bufferSize];
                                            reply = new byte[0];
                                            retriesLeft = DEFAULT_RETRY;
                                            PrintState.printFinished = true;
                                        }
                                    } else {
                                        job.getCallback().printResult(true, reply);
                                        PrintTaskManager.printReadList.remove();
                                        if (callback != null) {
                                            callback.statusCallback(true, reply, null);
                                        }
                                        readChunk = new byte[bufferSize];
                                        reply = new byte[0];
                                        retriesLeft = DEFAULT_RETRY;
                                        PrintState.printFinished = true;
                                    }
                                } else if (job.getReadBuffer().length == 19) {
                                    // A 19-byte job needs at least 12 reply bytes. On timeout it
                                    // is still reported as a success with the short reply, and the
                                    // shared listener is not called.
                                    if (reply.length < 12) {
                                        --retriesLeft;
                                        if (retriesLeft <= 1) {
                                            job.getCallback().printResult(true, reply);
                                            PrintTaskManager.printReadList.remove();
                                            readChunk = new byte[bufferSize];
                                            reply = new byte[0];
                                            retriesLeft = DEFAULT_RETRY;
                                            PrintState.printFinished = true;
                                        }
                                    } else {
                                        job.getCallback().printResult(true, reply);
                                        PrintTaskManager.printReadList.remove();
                                        readChunk = new byte[bufferSize];
                                        reply = new byte[0];
                                        retriesLeft = DEFAULT_RETRY;
                                        PrintState.printFinished = true;
                                    }
                                } else if (job.getReadBuffer().length == 5) {
                                    // A 5-byte job needs at least 2 reply bytes, and times out the
                                    // same way a 19-byte job does.
                                    if (reply.length < 2) {
                                        --retriesLeft;
                                        if (retriesLeft <= 1) {
                                            job.getCallback().printResult(true, reply);
                                            PrintTaskManager.printReadList.remove();
                                            readChunk = new byte[bufferSize];
                                            reply = new byte[0];
                                            retriesLeft = DEFAULT_RETRY;
                                            PrintState.printFinished = true;
                                        }
                                    } else {
                                        job.getCallback().printResult(true, reply);
                                        PrintTaskManager.printReadList.remove();
                                        readChunk = new byte[bufferSize];
                                        reply = new byte[0];
                                        retriesLeft = DEFAULT_RETRY;
                                        PrintState.printFinished = true;
                                    }
                                }
                            } else {
                                // A null head is removed so the queue can move on.
                                PrintTaskManager.printReadList.remove();
                            }
                        } else if (--pollsBeforeStatusCheck == 0) {
                            // an empty read has no status byte to report
                            if (callback != null && reply.length > 0) {
                                reply = BytesUtil.byteNotNull(reply);
                                LogUtils.d(TAG, "传入的参数===》1: 读取==>  " + reply[reply.length - 1]);
                                // Only a reply whose last byte is one of the listed values reaches
                                // the listener.
                                if (reply[reply.length - 1] == 0x16 || reply[reply.length - 1] == 0x1A || reply[reply.length - 1] == 0x12 || reply[reply.length - 1] == 0x31 || reply[reply.length - 1] == 0x32 || reply[reply.length - 1] == 0x34 || reply[reply.length - 1] == 0x30 || reply[reply.length - 1] == 0x52 || reply[reply.length - 1] == 0x20 || reply[reply.length - 1] == 0x40 || reply[reply.length - 1] == 0x56 || reply[reply.length - 1] == 0x08 || reply[reply.length - 1] == 0x28) {
                                    callback.statusCallback(true, reply, null);
                                    // A reported reply that holds 0x72 is kept, so it can still
                                    // settle a 3-byte job queued later. Any other reported reply
                                    // is cleared.
                                    if (BytesUtil.bytesToIndex(reply, (byte) 0x72) == -1) {
                                        reply = new byte[0];
                                    }
                                }
                            }
                            // Restarted whether or not anything was reported.
                            pollsBeforeStatusCheck = 5;
                        }

                        // While jobs are queued to send, the pass pauses only briefly so replies
                        // are picked up sooner.
                        if (PrintTaskManager.printQueueList.size() > 0) {
                            SystemClock.sleep(10);
                        } else {
                            SystemClock.sleep(100);
                            // With nothing queued, a reply under 2 bytes is dropped, so a lone
                            // filler byte from a failed first read does not linger.
                            if (reply.length < 2) {
                                reply = new byte[0];
                            }
                        }
                        // Skips the fallback path and goes to the pause at the end of the loop.
                        break readAttempt;
                    }
                }
                // Fallback path, reached when reading is off for the listed models or no link is
                // open.
                LogUtils.d(TAG, "传入的参数===》1:  hhhhhhh888888 ,write 事务打印==>  " + Arrays.toString(reply) + "     " + PrintTaskManager.printReadList.size());
                if (PrintTaskManager.printReadList.size() > 0) {

                    // Reads through PrintRequest even when the printer is on a serial port.
                    int bytes = PrintRequest.getInstance().readBytes(readChunk);

                    if (reply.length == 0) {
                        reply = Arrays.copyOf(readChunk, bytes < 0 ? 1 : bytes);
                    } else if (bytes > 0) {
                        reply = BytesUtil.byteMerger(BytesUtil.byteNotNull(reply), Arrays.copyOf(readChunk, bytes));
                    }

                    // A negative count marks the printer status as unknown.
                    if (bytes < 0) {
                        PrinterStatusThread.printerStatus = -1;
                        IminPrintUtils.setPrinterStatus(-1);
                    }

                    PrintJob job = PrintTaskManager.printReadList.peek();
                    if (job != null) {
                        // The fallback settles the head job as a success on its first pass,
                        // whatever the reply holds, even the one-byte filler from a failed read.
                        job.getCallback().printResult(true, reply);
                        PrintTaskManager.printReadList.remove();
                        if (callback != null) {
                            callback.statusCallback(true, reply, null);
                        }
                        readChunk = new byte[bufferSize];
                        reply = new byte[0];
                        retriesLeft = DEFAULT_RETRY;
                        PrintState.printFinished = true;
                    } else {
                        PrintTaskManager.printReadList.remove();
                    }
                    SystemClock.sleep(50);
                    // continue skips the end-of-loop pause, leaving only this 50 ms wait and the
                    // one at the top.
                    continue;
                } else {
                    // With nothing awaiting a reply, the pass waits a second and drops whatever
                    // was gathered.
                    SystemClock.sleep(1000);
                    reply = new byte[0];
                    continue;
                }

            } catch (Exception e) {
                // Any exception, including one thrown by a read or a callback, is logged and the
                // loop goes on. State changed before the throw, such as the reply or the job
                // queue, stays as it was.
                LogUtils.d(TAG, "传入的参数===》:,e.getMessage()==>  " + e.getMessage());
            }

            // End-of-pass pause: 10 ms for serial ports or printers named with "Swift", 50 ms
            // otherwise.
            if (PrintTaskManager.getPrinter().isSerialPort() || PrintTaskManager.getPrinter().getPrinterName().contains("Swift")) {
                SystemClock.sleep(10);
            } else {
                SystemClock.sleep(50);
            }
        }
        Looper.myLooper().quitSafely();
        Looper.loop();
    }
}
