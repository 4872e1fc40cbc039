package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the serial-port library no registry serves: it opens the device file for reading
 * and writing. The baud rate and flags are not applied (a pty has no line speed).
 */
public class SerialPort {
    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    public SerialPort(File device, int baudRate, int flags) throws SecurityException, IOException {
        this.inputStream = new FileInputStream(device);
        this.outputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        try {
            inputStream.close();
            outputStream.close();
        } catch (IOException ignored) {
        }
    }
}
