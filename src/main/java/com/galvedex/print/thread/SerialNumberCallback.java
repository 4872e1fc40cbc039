/*
 * Handles the printer's reply to a serial-number command by decoding it to text on the calling
 * thread, then posting a SerialNumberPost so the value is stored and the command's callback runs
 * on the main thread.
 */
package com.galvedex.print.thread;

import com.galvedex.print.callback.PrintResultCallback;
import com.galvedex.print.command.PrintCommand;
import com.galvedex.print.poll.MainThreadExecutor;
import com.galvedex.print.request.PrintRequest;
import com.galvedex.printerlib.util.BytesUtil;

public class SerialNumberCallback implements PrintResultCallback {
    public final PrintCommand command;
    public final PrinterThread thread;

    public SerialNumberCallback(PrinterThread thread, PrintCommand command) {
        this.thread = thread;
        this.command = command;
    }

    /**
     * Decodes the reply in the same way as CommandResultCallback. The result is handed to the main
     * thread as the serial number.
     */
    @Override 
    public void printResult(boolean succ, byte[] data) {
        // A null or empty reply leaves this empty string, which still replaces the stored serial
        // number.
        String result = "";
        if (data != null && data.length > 0) {
            if (PrintRequest.isUnicode()) {
                result = new String(data);
            } else {
                result = BytesUtil.readBufferBytesAnalysis(command.getEncoding(), data);
            }
        }
        // Unlike CommandResultPost, the text comes before the success flag here.
        MainThreadExecutor.post(new SerialNumberPost(this, result, succ));
    }
}
