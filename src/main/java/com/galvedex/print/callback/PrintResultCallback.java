package com.galvedex.print.callback;

public interface PrintResultCallback {
    /**
     * @param succ whether the bytes were written, or the reply arrived
     * @param data the printer's reply, or the bytes written
     */
    void printResult(boolean succ, byte[] data);
}
