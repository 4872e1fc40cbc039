/*
 * Runnable run on the main thread that stores a read serial number in IminPrintUtils.serialNumber,
 * then passes it to the command's callback with code 0 on success or -1 otherwise.
 */
package com.galvedex.print.thread;

import com.galvedex.printerlib.IminPrintUtils;

public class SerialNumberPost implements Runnable {
    public final String serialNumber;
    public final boolean succ;
    public final SerialNumberCallback owner;

    public SerialNumberPost(SerialNumberCallback owner, String serialNumber, boolean succ) {
        this.owner = owner;
        this.serialNumber = serialNumber;
        this.succ = succ;
    }

    @Override
    public void run() {
        // Stored before the callback runs, so the callback can already read the shared field.
        IminPrintUtils.serialNumber = this.serialNumber;
        this.owner.command.getCallback().printResult(this.succ, this.succ ? 0 : -1, this.serialNumber);
    }
}
