/*
 * Runs when the status poller reports on the head transaction item. On status 0 it runs each
 * command of the item through PrinterThread's printCommand and merges the returned bytes into
 * PrinterThread.transBytes. It then wraps them with a ticket start and PrintTaskManager's end
 * bytes and sends them. A reply-checked send is answered through TransResultCallback, otherwise
 * through StatusQueryCallback. An item yielding no bytes finishes at once, and a nonzero status
 * waits 2 s and retries.
 */
package com.galvedex.print.thread;

import com.galvedex.print.command.PrintCommand;
import com.galvedex.print.poll.PrinterStatusListener;
import com.galvedex.print.poll.PrinterStatusThread;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.LogUtils;
import com.galvedex.printerlib.util.Utils;

import android.os.SystemClock;

import java.util.List;

/**
 * 事务打印状态监听Listener
 */
public class TransStatusListener implements PrinterStatusListener {
    public final List<PrintCommand> commands;
    public final PrinterThread thread;

    public TransStatusListener(PrinterThread thread, List<PrintCommand> commands) {
        this.thread = thread;
        this.commands = commands;
    }

    @Override
    public void printerStatus(int status) {
        // Removed at once so this item's listener handles only one status.
        PrinterStatusThread.removeCallback(this);
        LogUtils.d("IminPrintUtils_Buffer", "当前打印机状态 开始转换byte数据 ==>    " + status);
        if (status == 0) {
            PrinterThread.transBytes = new byte[0];
            for (int index = 0; index < commands.size(); index++) {
                PrintCommand printCommand = commands.get(index);
                thread.currentBytes = new byte[0];
                // printCommand also sends each command's bytes and removes it from
                // printQueueListNor; here only the returned bytes are kept.
                byte[] bytes = PrinterThread.runCommand(thread, printCommand);
                // Setting types return empty arrays and are skipped by this length check.
                if (bytes != null && bytes.length > 0) {
                    PrinterThread.transBytes = BytesUtil.byteMerger(PrinterThread.transBytes, bytes);
                }
            }
            LogUtils.d("IminPrintUtils_Buffer", "ransPrintBytes.length ==>    " + PrinterThread.transBytes.length);

            if (PrinterThread.transBytes.length > 0) {
                PrinterThread.transBytes = BytesUtil.combineArrays(IminPrintUtils.startPrintTicket(), PrinterThread.transBytes, PrintTaskManager.getInstance().getEndBytes());
                
                // Utils.isTran chooses the reply-checked path.
                if (Utils.getInstance().isTran()) {
                    PrintTaskManager.getInstance().sendCommand(new byte[3], PrinterThread.transBytes, true, new TransResultCallback(this));
                } else {
                    PrintTaskManager.getInstance().sendBytes(PrinterThread.transBytes, new StatusQueryCallback(this));
                }
            } else {
                PrinterThread.finishItem(thread);
            }
        } else {
            SystemClock.sleep(2000);
            PrinterThread.processTrans(thread);
        }
    }
}
