package com.galvedex.print.thread;

public class PrintState {
    /**
     * Set each time USBReadThread completes a job.
     */
    public static volatile boolean printFinished = false;
}
