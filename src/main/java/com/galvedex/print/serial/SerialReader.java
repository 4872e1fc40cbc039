package com.galvedex.print.serial;

import java.io.ByteArrayOutputStream;

/**
 * The serial port's only reader is its ReadThread: SerialControl.onSerialInit hands every chunk
 * here, whatever the port's listener, and this keeps it until readBytes takes it.
 */
public class SerialReader {
    private static final SerialReader instance = new SerialReader();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public static SerialReader getInstance() {
        return instance;
    }

    public synchronized void onDataReceived(ReceivedData data) {
        received.write(data.data, 0, data.length);
    }

    /**
     * @return the bytes copied into buffer, -1 when nothing is waiting (as SerialHelper.read) or the
     * port is closed
     */
    public synchronized int readBytes(byte[] buffer) {
        if (!SerialControl.getInstance().isOpen()) {
            return -1;
        }
        byte[] all = received.toByteArray();
        if (all.length == 0) {
            return -1;
        }
        int count = Math.min(all.length, buffer.length);
        System.arraycopy(all, 0, buffer, 0, count);
        received.reset();
        received.write(all, count, all.length - count);
        return count;
    }

    public synchronized void clear() {
        received.reset();
    }
}
