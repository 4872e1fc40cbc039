package com.galvedex.print.serial;

import com.galvedex.print.barcode.BarcodeCommandBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.PrinterStandIn;
import stubs.PtyPrinter;
import stubs.ShadowRealSleep;

/**
 * A caller of the serial printer, under Robolectric: the printer is the stand-in at the far end of
 * a socat pty pair.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRealSleep.class)
public class SerialPrinterExample {

    @Test
    public void run() throws Exception {
        try (PtyPrinter pty = new PtyPrinter()) {
            SerialControl port = SerialControl.getInstance();
            port.setListener(data -> System.out.println("DataListener got:  " + data.source + " "
                    + PrinterStandIn.hex(data.data) + " (" + data.length + " byte) at " + data.time));
            port.setPortName(pty.port);
            SerialManager.openPort(port);
            System.out.println("port open:         " + port.isOpen() + ", gate open: " + SerialHelper.statusOk);

            port.writeString("never sent\n");
            port.sendStatus();
            Thread.sleep(500);
            System.out.println("after status:      gate open: " + SerialHelper.statusOk);

            port.writeString("Hello printer\n");
            port.writeHexString("1B 64 02");
            port.writeBytes(BarcodeCommandBuilder.buildPdf417Command("RECEIPT-42", 0, 3, 2, 2, 1, 0));
            Thread.sleep(500);
            System.out.println("printer received:  " + PrinterStandIn.hex(pty.printer.received()));
            SerialManager.reset();
        }
    }
}
