package com.galvedex.print.request;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.galvedex.print.serial.SerialControl;
import com.galvedex.printerlib.print.PrintUtils;

/**
 * The connection to the printer, over USB or the serial port, and the caller's request flags.
 */
public class PrintRequest {
    public static final int CLOSED = 0, USB = 1, SERIAL = 2;
    private static final PrintRequest instance = new PrintRequest();
    /**
     * Set by the caller: replies are decoded as the platform's text, not in the command's encoding.
     */
    public static volatile boolean unicode = false;
    /**
     * Set by the caller when the device's status pins are wired in reverse order.
     */
    public static volatile boolean reversed = false;
    public volatile int currentState = CLOSED;
    private UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private String printerName = "";

    public static PrintRequest getInstance() {
        return instance;
    }

    public static boolean isUnicode() {
        return unicode;
    }

    public static boolean isReversed() {
        return reversed;
    }

    /**
     * Opens the first USB printer (an interface of class 7 with bulk endpoints) that the app has
     * permission for.
     */
    public synchronized boolean openUsb(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (!manager.hasPermission(device)) continue;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface candidate = device.getInterface(i);
                UsbEndpoint in = null;
                UsbEndpoint out = null;
                for (int e = 0; e < candidate.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = candidate.getEndpoint(e);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                        else out = endpoint;
                    }
                }
                if (candidate.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER || in == null || out == null) continue;
                UsbDeviceConnection opened = manager.openDevice(device);
                if (opened != null && opened.claimInterface(candidate, true)) {
                    connection = opened;
                    inEndpoint = in;
                    outEndpoint = out;
                    printerName = String.valueOf(device.getProductName());
                    currentState = USB;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the serial printer: the port the caller opened, or the device's own (initPort). It sends
     * no status query of its own: a reply that no queued command awaits would be handed to the
     * next one. PrinterStatusThread's queries open the port's write gate.
     */
    public synchronized boolean openSerial() {
        SerialControl port = SerialControl.getInstance();
        if (!port.isOpen()) {
            port.initPort();
        }
        if (!port.isOpen()) {
            return false;
        }
        connection = null;
        printerName = "Serial " + port.getPortName();
        currentState = SERIAL;
        return true;
    }

    /**
     * @return the bytes written, or -1 with no printer
     */
    public int write(byte[] data) {
        UsbDeviceConnection usb = connection;
        if (usb != null) {
            return usb.bulkTransfer(outEndpoint, data, data.length, 3000);
        }
        if (isPortOpen()) {
            PrintUtils.getInstance().printSPISelfBytePrint(data);
            return data.length;
        }
        return -1;
    }

    /**
     * Reads the USB printer's reply: the byte count, or -1 when it has none (the transfer timed out)
     * or with no USB printer.
     */
    public int readBytes(byte[] buffer) {
        UsbDeviceConnection usb = connection;
        return usb == null ? -1 : usb.bulkTransfer(inEndpoint, buffer, buffer.length, 50);
    }

    public boolean isUsbConnected() {
        return connection != null;
    }

    public boolean isPortOpen() {
        return currentState == SERIAL && SerialControl.getInstance().isOpen();
    }

    public boolean isSerialPort() {
        return currentState == SERIAL;
    }

    /**
     * The USB printer's product name, or "Serial" and the port.
     */
    public String getPrinterName() {
        return printerName;
    }
}
