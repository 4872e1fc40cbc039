package com.galvedex.print.thread;

public class CommandResultPost implements Runnable {
    public final boolean succ;
    public final String encoding;
    public final CommandResultCallback owner;

    public CommandResultPost(CommandResultCallback owner1, boolean succ1, String encoding1) {
        this.owner = owner1;
        this.succ = succ1;
        this.encoding = encoding1;
    }

    @Override 
    public void run() {
        // The code is 0 on success and -1 on failure. The decoded text is passed in both cases.
        this.owner.command.getCallback().printResult(this.succ, this.succ ? 0 : -1, this.encoding);
    }
}
