package com.altania.e1.Balanca.drivers;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import java.io.IOException;

public class driverCH34x {

    private static final String TAG = "BalancaUSB";

    /**
     * Tempo limite para transferências USB (ms)
     */
    private static final int TIMEOUT = 1000;

    /**
     * Line Control Register Bit
     * <p>
     * LCR_ENABLE_RX: Enable receiving data
     * LCR_ENABLE_TX: Enable sending data
     * LCR_CS8:    8 Data Bits
     */
    private static final int LCR_ENABLE_RX = 0x80;
    private static final int LCR_ENABLE_TX = 0x40;
    private static final int LCR_CS8 = 0x03;

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /**
     * Define a velocidade (baud rate) para CH34x
     * Obs. Configuração padrão de dados: STOP 1, Parity None e 8 Bits
     *
     * @param device     Dispositivo USB a ser configurado
     * @param connection Conexão USB a ser configurada
     * @param baudRate   Velocidade a ser configurada
     */
    public void setBaudRate(UsbDevice device, UsbDeviceConnection connection, int baudRate) throws IOException {
        long factor;
        long divisor;

        // Define a velocidade (baud rate)
        if (baudRate == 921600) {
            // This fixed pair gives val1 = 0xF387 and val2 = 0x00.
            factor = 62208;
            divisor = 0x07;
        } else {
            final long BAUDBASE_FACTOR = 1532620800;
            final int BAUDBASE_DIVMAX = 3;

            // Clears the 0x20000000 flag when it is set and 0x40000000 is clear.
            if (DEBUG && (baudRate & 0x60000000) == 0x20000000) {
                baudRate &= ~0x20000000;
            }
            // Example for 9600: 1532620800 / 9600 = 159648, one shift by 3 gives 19956 with
            // divisor 2, then 65536 - 19956 = 45580 (0xB20C), so val1 = 0xB282 and val2 = 0x0C. A
            // rate of zero divides by zero.
            factor = (BAUDBASE_FACTOR / baudRate);
            divisor = BAUDBASE_DIVMAX;

            while ((factor > 0xfff0) && divisor > 0) {
                factor >>= 3;
                divisor--;
            }

            // A factor still above 0xfff0 after three shifts means the rate is too low for the
            // divisor range.
            if (factor > 0xfff0) {
                throw new UnsupportedOperationException("Baud rate não suportado: " + baudRate);
            }

            factor = (0x10000 - factor);
        }

        divisor |= 0x0080;

        int val1 = (int) (divisor | (factor & 0xff00));
        int val2 = (int) (factor & 0xff);

        Log.d(TAG, String.format("Baud rate=%d, 0x1312=0x%04x, 0x0f2c=0x%04x", baudRate, val1, val2));


        // Define a parte alta da velocidade (porque 0x1312?)
        int ret;
        // A negative result aborts before the later registers are written.
        ret = controlOut(connection, 0x9a, 0x1312, val1);

        if (ret < 0) throw new IOException("Erro ao configurar baud rate CH34x. #1");

        // Define a parte baixa da velocidade (porque 0x0f2c?)
        ret = controlOut(connection, 0x9a, 0x0f2c, val2);
        if (ret < 0) throw new IOException("Erro ao configurar baud rate CH34x. #2");

        // Define os dados (porque 0x2518?)
        int val3 = 0xc0; // Unknown Independent value
        // 0xc0 already holds the RX and TX bits, so val3 is always 0xC3.
        val3 |= (LCR_ENABLE_RX |
            LCR_ENABLE_TX |
            LCR_CS8
        );
        ret = controlOut(connection, 0x9a, 0x2518, val3);
        if (ret < 0) throw new IOException("Erro ao configurar baud rate CH34x. #3");
    }

    /**
     * Request type 0x40 is a vendor request, host to device, with no data stage.
     */
    private int controlOut(UsbDeviceConnection connection, int request, int value, int index) {
        final int REQTYPE_HOST_TO_DEVICE = 0x40;
        return connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value, index, null, 0, TIMEOUT);
    }
}
