/*
 * Holds a shared print status and writes raw bytes straight to the serial port through
 * SerialControl's output stream, doing nothing when the port is closed.
 */
package com.galvedex.printerlib.print;

import com.galvedex.print.serial.SerialControl;
import com.galvedex.printerlib.util.LogUtils;

import java.io.IOException;

public class PrintUtils {
    public static final String TAG = "IminPrintUtils_PrintUtils";
    private static final PrintUtils instance = new PrintUtils();
    /**
     * Stays -1 until setPrintStatus stores a value; volatile, so other threads read the latest
     * one.
     */
    public static volatile int printStatus = -1;

    public static PrintUtils getInstance() {
        return instance;
    }

    public static void setPrintStatus(int status) {
        printStatus = status;
    }

    /**
     * Writes to the serial printer's port as it is, write gate or not.
     */
    public void printSPISelfBytePrint(byte[] data) {
        SerialControl port = SerialControl.getInstance();
        try {
            // On a closed port the data is dropped without any report to the caller.
            if (port.isOpen()) {
                port.outputStream.write(data);
            }
        } catch (IOException e) {
            // A failed write is only logged, so the caller gets no sign of it.
            LogUtils.e(TAG, "printSPISelfBytePrint " + e.getMessage());
        }
    }
}
