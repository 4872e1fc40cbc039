/*
 * Turns a raw printer reply into text and posts it, with the success flag, to the main thread,
 * where CommandResultPost calls the command's own callback. In Unicode mode the reply bytes become
 * a String directly; otherwise they are decoded with the command's encoding.
 */
package com.galvedex.print.thread;

import com.galvedex.print.callback.PrintResultCallback;
import com.galvedex.print.command.PrintCommand;
import com.galvedex.print.poll.MainThreadExecutor;
import com.galvedex.print.request.PrintRequest;
import com.galvedex.printerlib.util.BytesUtil;

public class CommandResultCallback implements PrintResultCallback {
    public final PrintCommand command;
    public final PrinterThread thread;

    public CommandResultCallback(PrinterThread thread, PrintCommand printCommand) {
        this.thread = thread;
        this.command = printCommand;
    }

    @Override
    public void printResult(boolean succ, byte[] data) {
        // A null or empty reply leaves result as "", so the command callback still gets a non-null
        // string.
        String result = "";
        if (data != null && data.length > 0) {
            if (PrintRequest.isUnicode()) {
                result = new String(data);
            } else {
                result = BytesUtil.readBufferBytesAnalysis(command.getEncoding(), data);
            }
        }
        MainThreadExecutor.post(new CommandResultPost(this, succ, result));
    }


}
