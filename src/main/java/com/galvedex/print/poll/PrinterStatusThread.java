/*
 * Polls the printer on a background thread and spreads each status it learns to a static listener,
 * to registered per-id listeners and to several status holders. Each pass of run either reads a
 * status index from PrinterStatusManager or, when the print queues are idle and no query is
 * outstanding, sends a status query through PrintTaskManager. Replies come back either through the
 * query's PrintResultCallback or, in read-thread mode, through statusCallback. Both paths turn the
 * reply bytes into one int code and finish in notifyStatus. The static fields are shared by every
 * instance and every caller thread, and queryPending gates the loop so that only one query is
 * outstanding at a time.
 */
package com.galvedex.print.poll;

import android.annotation.SuppressLint;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.galvedex.print.callback.PrintResultCallback;
import com.galvedex.print.request.PrintRequest;
import com.galvedex.print.thread.PrintTaskManager;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.print.PrintUtils;
import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.LogUtils;
import com.galvedex.printerlib.util.Utils;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * @describe 轮询打印机状态
 */
@SuppressLint("LongLogTag")
public class PrinterStatusThread implements Runnable, PrintStatusCallback {
    public static final String TAG = "IminPrintUtils_PrinterStatusThread";
    /**
     * 接收打印机程序状态
     */
    public static StatusListener listener;
    /**
     * Registered listeners keyed by the id from addCallback; the sorted map means notifyStatus
     * walks them in registration order.
     */
    public static volatile ConcurrentSkipListMap<Long, StatusListener> callbacks = new ConcurrentSkipListMap<>();
    public static volatile long nextCallbackId = 0;
    public static boolean statusEnabled = true;
    /**
     * Latest status code; -1 until a reply or the status manager supplies a value, and it stays -1
     * again after a run of idle replies.
     */
    public static volatile int printerStatus = -1;
    /**
     * Last index read from PrinterStatusManager; -1 and 99 are treated as "no usable value"
     * wherever it is checked.
     */
    public static volatile int lastStatus = -1;
    public static volatile long lastCallbackId = 0;
    /**
     * Allows only one outstanding query. It is cleared just before queryStatus and set again when a
     * result arrives (dispatchStatus, statusCallback).
     */
    public static boolean queryPending = true;

    public boolean running = true;
    /**
     * A one-byte reply equal to this array counts as an idle reply rather than a status.
     */
    public byte idleResponse[] = new byte[]{(byte) 0xFF};
    /**
     * Number of consecutive idle replies; statusCallback clears it on any other reply.
     */
    public int sameResponseCount = 0;

    /**
     * In read-thread mode, replies arrive through USBReadThread, so this instance registers itself
     * there to receive them in statusCallback.
     */
    public PrinterStatusThread() {
        if (PrintTaskManager.getInstance().usesReadThread()) {
            USBReadThread.setCallback(this);
        }
    }

    /**
     * Always updates the single listener and the holders; the registered listeners are called only
     * when state is true. Exceptions are logged and swallowed, so a failing listener also skips
     * the status holders that come after it.
     */
    private void notifyStatus(boolean state, int status) {
        try {
            if (listener != null) {
                listener.printerStatus(status);
            }
            LogUtils.d(TAG, "setCallBack==> " + status);
            if (state && (callbacks != null && callbacks.size() > 0)) {
                Set<Long> ids = callbacks.keySet();
                if (ids != null && ids.size() > 0) {
                    for (Long id : ids) {
                        StatusListener callback = callbacks.get(id);
                        if (callback != null) {
                            callback.printerStatus(status);
                        }
                    }
                }
            }
            // Stores the code in this class and then copies it into IminPrintUtils, PrintUtils and
            // PrintTaskManager, so every reader sees the same value.
            PrinterStatusThread.setStatus(status);
            IminPrintUtils.setPrinterStatus(status);
            PrintUtils.setPrintStatus(status);
            PrintTaskManager.updateStatus(status);
        } catch (Exception e) {
            Log.d(TAG, " setCallBack error  = " + e.getMessage());
        }
    }

    public static void setCallback(StatusListener listener) {
        PrinterStatusThread.listener = listener;
    }

    /**
     * Writes under the class lock, while other code in this class assigns printerStatus directly.
     */
    public static void setStatus(int status) {
        synchronized (PrinterStatusThread.class) {
            printerStatus = status;
        }
    }

    /**
     * In status-manager mode, the stored value is first replaced by the manager's current index,
     * so the result can differ from the last polled value.
     */
    public static int getPrinterStatus() {
        LogUtils.d(TAG, "api 调用 打印机状态  getPrinterStatus fd = " + printerStatus);
        if (PrintTaskManager.getInstance().usesStatusManager()) {
            printerStatus = PrinterStatusManager.statusToIndex(PrinterStatusManager.getPrinterStatus());
        }
        return printerStatus;
    }

    /**
     * Removes only the first entry holding this exact instance (reference equality). A null
     * argument or an empty map leaves the map unchanged.
     */
    public static void removeCallback(StatusListener mCallback) {
        try {
            if (callbacks != null && callbacks.size() > 0) {
                if (mCallback == null) {
                    return;
                }
                Set<Long> ids = callbacks.keySet();
                if (ids != null && ids.size() > 0) {
                    for (Long id : ids) {
                        StatusListener callback = callbacks.get(id);
                        if (callback != null && mCallback != null && callback == mCallback) {
                            if (callback.equals(mCallback)) {
                                Log.d(TAG, "8899898 clearCallback clearCallback  = ");
                                callbacks.remove(id);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, " clearCallback error  = " + e.getMessage());
        }
    }

    /**
     * Ids start at 1 and grow by one. For example, with both counters at 0, the first call bumps
     * next to 1, stores the listener under 1, sets last to 1 and next to 2; the second call stores
     * under 2. Registering the same listener twice creates two entries.
     */
    public static void addCallback(StatusListener callback) {
        if (nextCallbackId == lastCallbackId) {
            nextCallbackId++;
        }
        callbacks.put(nextCallbackId, callback);
        lastCallbackId = nextCallbackId;
        nextCallbackId++;
    }

    @Override
    public void run() {
        // Prepares a Looper on this thread. Looper.loop at the end runs only after the while loop
        // is left; the looper is quit first, so loop returns and the thread ends.
        Looper.prepare();

        // Runs until running is cleared or one of the break conditions below is met; a failed pass
        // is logged and the thread still sleeps before the next one.
        while (running) {
            try {
                LogUtils.d(TAG, "IminPrintUtils------> PrinterStatusThread  " + PrintRequest.getInstance().currentState + "   " + printerStatus
                        + "    是否存在打印数据=》 " + (IminPrintUtils.printQueueListNor.size() == 0 && !IminPrintUtils.commitTransPrint
                        // 获取状态，nor 是空的，trans是没提交

                        && callbacks.size() == 0 && PrintTaskManager.pendingQueue.size() == 0));

                // On the listed models, with reading disabled, the thread stops polling for good.
                if (!PrinterStatusManager.readEnabled && (Utils.getModel().equals("D1")
                        || Utils.getModel().equals("D1-Pro")
                        || Utils.getModel().contains("Max")
                        || Utils.getModel().contains("MAX")
                        || Utils.getModel13().startsWith("I23D")
                        || Utils.getModel13().startsWith("I24D")
                        || Utils.getModel13().startsWith("I24T"))) {
                    break;
                }

                if (PrintTaskManager.getInstance().usesStatusManager() || PrintTaskManager.getInstance().usesReadThread()) {
                    if (PrintTaskManager.getInstance().usesStatusManager()) {
                        // A usable manager index is taken as the status directly; only -1 or 99
                        // falls back to asking the printer.
                        lastStatus = PrinterStatusManager.statusToIndex(PrinterStatusManager.getPrinterStatus());
                        if (lastStatus != -1 && lastStatus != 99) {
                            printerStatus = lastStatus;
                        } else {
                            // Queries only when nothing is queued for printing, no transaction is
                            // committed, no listener is registered, nothing is pending and no
                            // earlier query is outstanding.
                            if (IminPrintUtils.printQueueListNor.size() == 0 && !IminPrintUtils.commitTransPrint
                                    // 获取状态，nor 是空的，trans是没提交
                                    && callbacks.size() == 0 && PrintTaskManager.pendingQueue.size() == 0
                                    && queryPending) {
                                queryPending = false;
                                queryStatus(true);
                            }
                        }
                        // Reports with state false, so registered listeners are not called here;
                        // they get the result through the query started below.
                        notifyStatus(false, printerStatus);
                    } else {
                        // Read-thread path for printer types other than Swift; it additionally
                        // requires exitTransPrintGetByte to be false, and the reply is handled by
                        // statusCallback.
                        if (!PrintTaskManager.getInstance().getPrinterType().contains("Swift")) { // 校验 SWIFT 设备
                            if (!IminPrintUtils.exitTransPrintGetByte
                                    && IminPrintUtils.printQueueListNor.size() == 0 && !IminPrintUtils.commitTransPrint
                                    // 获取状态，nor 是空的，trans是没提交
                                    && callbacks.size() == 0 && PrintTaskManager.pendingQueue.size() == 0) {
                                LogUtils.i(TAG, "SPI 传入的参数===》: " + "正常情况下获取打印机状态 "
                                );
                                if (queryPending) {
                                    queryPending = false;
                                    queryStatus(false);
                                }
                            }
                        }
                    }

                    // With listeners registered, the query uses state true so its reply reaches
                    // them; queryPending still keeps this to one outstanding query.
                    if (callbacks != null && callbacks.size() > 0) {
                        LogUtils.i(TAG, "SPI 传入的参数===》: " + "事务打印获取打印机状态 === " + queryPending
                        );
                        if (queryPending) {
                            queryPending = false;
                            queryStatus(true);//獲取狀態
                        }
                    }
                } else {
                    // When neither status manager nor read thread applies, the thread exits after
                    // its first pass.
                    break;
                }
            } catch (Exception e) {
                LogUtils.d(TAG, "IminPrintUtils------> PrinterStatusThread e " + e.getMessage());
            }

            // Waits 2 s on the listed models without reading, or when neither mode applies, and 1
            // s otherwise.
            if (!PrinterStatusManager.readEnabled && (Utils.getModel().equals("D1")
                    || Utils.getModel().equals("D1-Pro")
                    || Utils.getModel().contains("Max")
                    || Utils.getModel().contains("MAX"))) {
                SystemClock.sleep(2000);
            } else if (!PrintTaskManager.getInstance().usesStatusManager() && !PrintTaskManager.getInstance().usesReadThread()) {
                SystemClock.sleep(2000);
            } else {
                SystemClock.sleep(1000);
            }
        }

        Looper.myLooper().quitSafely();
        Looper.loop();
    }

    /**
     * Sends a four-byte zero-filled command and decodes the reply in the callback. The state flag
     * is passed through unchanged to dispatchStatus, which decides whether registered listeners
     * hear the result.
     */
    private void queryStatus(boolean state) {
        PrintTaskManager.getInstance().sendCommand(new byte[4], PrintTaskManager.getInstance().getConnection(), true, new PrintResultCallback() {
            @Override
            public void printResult(boolean result, byte[] data) {
                LogUtils.d(TAG, "返回值 0 " + result + "    "
                        + Arrays.toString(data));
                if (data != null && data.length > 0) {
                    // If byte 0x72 appears and another byte follows it, that next byte selects the
                    // code: 0x30 gives 0, 0x34 gives 5, any other byte gives 7.
                    int i = BytesUtil.bytesToIndex(data, (byte) 0x72);
                    if (i != -1 && data.length >= 2 && data.length > i + 1) {
                        if (data[i + 1] == 0x30) {
                            printerStatus = 0;
                        } else if (data[i + 1] == 0x34) {
                            printerStatus = 5;
                        } else {
                            printerStatus = 7;
                        }
                    } else {
                        // Without the 0x72 marker, the last reply byte is used, either through
                        // normalizeStatus or through parseStatus.
                        if (PrintTaskManager.getInstance().usesRawStatus()){
                            printerStatus = normalizeStatus(data[data.length - 1]);
                        }else {
                            // If 0x12 or 0x31 appears anywhere in the reply, parseStatus receives
                            // 0; otherwise it receives the last byte. For example, the reply
                            // {0x05, 0x12} passes 0.
                            int cutIndex = BytesUtil.bytesToIndex(data,(byte)0x12);
                            int openCaseIndex = BytesUtil.bytesToIndex(data,(byte)0x31);
                            printerStatus = PrintTaskManager.getInstance().parseStatus(cutIndex != -1 || openCaseIndex != -1 ? 0 : data[data.length - 1]);

                            // A usable manager index overrides the parsed code only when it is
                            // non-zero and differs from it. Otherwise lastStatus records the
                            // parsed code.
                            if (PrintTaskManager.getInstance().usesStatusManager()) {
                                lastStatus = PrinterStatusManager.statusToIndex(PrinterStatusManager.getPrinterStatus());
                                if (lastStatus != -1 && lastStatus != 99) {
                                    if (printerStatus != lastStatus && lastStatus != 0){
                                        printerStatus = lastStatus;
                                    }
                                }else {
                                    lastStatus = printerStatus;
                                }
                            }
                        }

                    }
                }

                LogUtils.d(TAG, "返回值 " + result + "    "
                        + Arrays.toString(data) + "    " + printerStatus);

                // Runs even when data is null or empty, in which case the previous printerStatus
                // is reported and queryPending is reopened.
                dispatchStatus(PrinterStatusThread.this, state, printerStatus);
            }
        });


    }

    // Resets the reported status to -1 when too many callbacks are waiting.
    private void resetStatusIfOverloaded() {
        try {
            if (callbacks != null && callbacks.size() > 6) {
                // Fires at seven or more registered listeners; the reset to -1 is posted to
                // StatusExecutor instead of running on the caller's thread.
                StatusExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        PrintUtils.setPrintStatus(-1);
                        PrintTaskManager.updateStatus(-1);
                        IminPrintUtils.setPrinterStatus(-1);
                    }
                });
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "查询打印机状态或者 查询打印结果指令 StatusThread getPrinterStatus   IOException "
                    + e.getMessage());
        }
    }

    /**
     * 普通查询状态回调
     *
     * @param value    是否有数据返回
     * @param response 返回的数组
     */
    @Override
    public void statusCallback(boolean value, byte[] response, byte[] command) {
        try {
            LogUtils.d(TAG, "StatusThread 查询打印机状态或者 查询打印结果指令 getPrinterStatus --> \n"
                    + "接收到的指令==》 " + Arrays.toString(response));
            // Empty or failed replies skip decoding, but the code after this block still reopens
            // queryPending and reports the previous status.
            if (value && response != null && response.length > 0) {
                final int length = response.length;
                // Any reply that is not the idle byte ends a run of idle replies, so only
                // consecutive idle replies are counted.
                if (!BytesUtil.bytesEquals1(response, idleResponse)) sameResponseCount = 0; // other replies end an idle run

                int i = BytesUtil.bytesToIndex(response, (byte) 0x72);
                if (i != -1 && response.length >= 2 && response.length > i + 1) {
                    if (response[i + 1] == 0x30) {
                        printerStatus = 0;
                    } else if (response[i + 1] == 0x34) {
                        printerStatus = 5;
                    } else {
                        printerStatus = 7;
                    }
                    PrintTaskManager.setStatusByte(response[i + 1]);
                } else if (BytesUtil.bytesEquals1(response, idleResponse)) {
                    LogUtils.d(TAG, " StatusThread getPrinterStatus values = " + response[0]
                            + " anInt:次数" + sameResponseCount);
                    sameResponseCount++;
                    // The 51st consecutive idle reply reports -1, clears the count and the status
                    // byte, and resets PrintTaskManager.
                    if (sameResponseCount > 50) {
                        notifyStatus(false, -1);
                        sameResponseCount = 0;
                        printerStatus = -1;
                        PrintTaskManager.setStatusByte(-1);
                        PrintTaskManager.getInstance().reset();
                    }
                } else {
                    if (PrintTaskManager.getInstance().usesRawStatus()){
                        printerStatus = normalizeStatus(response[length - 1]);
                    }else {
                        int cutIndex = BytesUtil.bytesToIndex(response,(byte)0x12);
                        int openCaseIndex = BytesUtil.bytesToIndex(response,(byte)0x31);
                        printerStatus = PrintTaskManager.getInstance().parseStatus(cutIndex != -1 || openCaseIndex != -1 ? 0 : response[length - 1]);
                    }

                }

                // The two holders receive the code before 104 is mapped to 0, so they can hold 104
                // while notifyStatus reports 0.
                PrintUtils.setPrintStatus(printerStatus);
                IminPrintUtils.setPrinterStatus(printerStatus);

                LogUtils.d(TAG, "监听器是否是null statusstatusstatusstatus==>  " + printerStatus + "    " + (listener != null));

                if (printerStatus == 104) {
                    printerStatus = 0;
                }
            }
            // Reopened on every reply, including empty ones, so the polling loop may send its next
            // query.
            queryPending = true;
            notifyStatus(false, printerStatus);
            LogUtils.d(TAG, " StatusThread getPrinterStatus values = " + response[0] + " printerStatus:" + printerStatus
            );

        } catch (Exception e) {
            LogUtils.d(TAG, "onDataReceived " + e.getMessage());
        }
    }

    /**
     * Maps a raw status byte to a code: 0 gives -1, 18 gives 0, 22 and 50 give 99, 0x1A gives 5.
     * Every other value, including 1, 3, 7 and 8, is returned unchanged. A byte argument is
     * sign-extended, so reply bytes above 0x7F arrive negative and pass through as they are.
     */
    public static int normalizeStatus(int status) {
        LogUtils.d(TAG, "返回值 0 1 " + status);
        switch (status) {
            case 0x00:
                status = -1;
                break;
            case 0x01:
                break;
            case 18:
                status = 0;
                break;
            case 0x03:
                status = 0x03;
                break;
            case 22:
                status = 99;
                break;
            case 50:
                status = 99;
                break;
            case 0x07:
                status = 0x07;
                break;
            case 0x1A:
                status = 0x05;
                break;
            case 0x08:
                status = 0x08;
                break;
        }
        return status;
    }

    /**
     * Reopens queryPending before notifying, so a listener that throws cannot leave the loop
     * waiting forever.
     */
    public static void dispatchStatus(PrinterStatusThread thread, boolean state, int status) {
        queryPending = true;
        thread.notifyStatus(state, status);
    }


}
