package com.galvedex.print.thread;

import com.galvedex.printerlib.IminPrintUtils;

public class SerialNumberPost implements Runnable {
    public final String str;
    public final boolean succ;
    public final SerialNumberCallback owner;

    public SerialNumberPost(SerialNumberCallback owner1, String str1, boolean succ1) {
        this.owner = owner1;
        this.str = str1;
        this.succ = succ1;
    }

    @Override
    public void run() {
        // Stored before the callback runs, also on failure, when it may be an empty string.
        IminPrintUtils.serialNumber = this.str;
        this.owner.command.getCallback().printResult(this.succ, this.succ ? 0 : -1, this.str);
    }
}
