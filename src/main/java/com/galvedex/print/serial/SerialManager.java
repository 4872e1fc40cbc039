package com.galvedex.print.serial;

import com.galvedex.printerlib.util.LogUtils;

public class SerialManager {
    public static final String TAG = "IminPrintUtils_SerialManager";

    /**
     * Drops what the port received before a new exchange.
     */
    public static void prepare() {
        SerialReader.getInstance().clear();
    }

    /**
     * Closes the serial port (its ReadThread ends with it) and shuts the write gate until the
     * printer answers again.
     */
    public static void reset() {
        SerialControl.getInstance().close();
        SerialHelper.statusOk = false;
    }

    /**
     * Opens the port and starts its ReadThread, which hands every chunk to the caller's listener
     * and, through SerialControl.onSerialInit, to SerialReader.
     */
    public static void openPort(SerialHelper helper) {
        try {
            helper.open();
        } catch (Exception e) {
            LogUtils.e(TAG, "openPort " + helper.getPortName() + ": " + e.getMessage());
            return;
        }
        helper.new ReadThread().start();
    }

    /**
     * Sends the status query past the write gate: the printer's 0x12 reply opens it.
     */
    public static void sendStatus(SerialHelper helper) {
        helper.sendStatusCommand();
    }
}
