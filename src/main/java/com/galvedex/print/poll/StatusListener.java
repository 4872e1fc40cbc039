/*
 * A single-method listener that receives a printer status as an int.
 */
package com.galvedex.print.poll;

public interface StatusListener {
    void printerStatus(int status);
}
