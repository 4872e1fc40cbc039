/*
 * A callback taking a boolean, a response and the command bytes.
 */
package com.galvedex.print.poll;

public interface PrintStatusCallback {
    void statusCallback(boolean value, byte[] response, byte[] command);
}
