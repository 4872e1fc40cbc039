package com.galvedex.print.listener;

import com.galvedex.print.serial.ReceivedData;

/**
 * Receives what the serial port's ReadThread read
 */
public interface DataListener {
    void onDataReceived(ReceivedData data);
}
