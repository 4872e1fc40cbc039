/*
 * Runnable posted to the main thread that hands a command's decoded reply to that command's
 * callback, with code 0 for success and -1 otherwise.
 */
package com.galvedex.print.thread;

public class CommandResultPost implements Runnable {
    public final boolean succ;
    public final String result;
    public final CommandResultCallback owner;

    public CommandResultPost(CommandResultCallback owner, boolean succ, String result) {
        this.owner = owner;
        this.succ = succ;
        this.result = result;
    }

    @Override 
    public void run() {
        this.owner.command.getCallback().printResult(this.succ, this.succ ? 0 : -1, this.result);
    }
}
