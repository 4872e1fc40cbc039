package com.galvedex.print.bean;

import com.galvedex.print.callback.PrintResultCallback;

/**
 * A command sent to the printer that awaits its reply. The read buffer's length tells
 * USBReadThread how to judge the reply.
 */
public class PrintJob {
    private final byte[] readBuffer;
    private final PrintResultCallback callback;

    public PrintJob(byte[] readBuffer, PrintResultCallback callback) {
        this.readBuffer = readBuffer;
        this.callback = callback;
    }

    public byte[] getReadBuffer() {
        return readBuffer;
    }

    public PrintResultCallback getCallback() {
        return callback;
    }
}
