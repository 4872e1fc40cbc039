/*
 * Adds no method to StatusListener; implementers supply only printerStatus(int).
 */
package com.galvedex.print.poll;

public interface PrinterStatusListener extends StatusListener {
}
