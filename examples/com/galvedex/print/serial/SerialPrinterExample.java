/*
 * Drives the serial printer library under Robolectric against a pty pair opened by PtyPrinter. The
 * SerialControl singleton is pointed at the pty's port and opened through SerialManager. The test
 * then shows the write gate in SerialHelper.statusOk across a write, a status query, a reply read
 * through SerialReader, then text, hex and PDF417 writes, a paper-out status and a firmware query.
 * The try-with-resources block closes the pty after SerialManager.reset.
 */
package com.galvedex.print.serial;

import com.galvedex.print.barcode.BarcodeCommandBuilder;
import com.galvedex.printerlib.print.PrintUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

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
            // The listener gets each ReceivedData that the port's ReadThread read, with its
            // source, bytes, length and time.
            port.setListener(data -> System.out.println("DataListener got:  " + data.source + " "
                    + PrinterStandIn.hex(data.data) + " (" + data.length + " byte) at " + data.time));
            port.setPortName(pty.port);
            SerialManager.openPort(port);
            System.out.println("port open:         " + port.isOpen() + ", gate open: " + SerialHelper.statusOk);

            // This is written before any status reply has arrived.
            port.writeString("never sent\n");
            port.sendStatus();
            // Gives the port's reader time to receive the status reply before the gate is read.
            Thread.sleep(500);
            System.out.println("after status:      gate open: " + SerialHelper.statusOk);
            byte[] reply = new byte[8];
            int n = SerialReader.getInstance().readBytes(reply);
            // Math.max keeps a negative count from reaching Arrays.copyOf, which would throw on a
            // negative length.
            System.out.println("SerialReader got:  " + PrinterStandIn.hex(Arrays.copyOf(reply, Math.max(0, n))));

            port.writeString("Hello printer\n");
            port.writeHexString("1B 64 02");
            port.writeBytes(BarcodeCommandBuilder.buildPdf417Command("RECEIPT-42", 0, 3, 2, 2, 1, 0));
            Thread.sleep(500);
            System.out.println("printer received:  " + PrinterStandIn.hex(pty.printer.received()));

            // The next status reply reports paper out.
            pty.printer.status = PrinterStandIn.PAPER_OUT;
            port.sendStatus();
            Thread.sleep(500);
            PrintUtils.getInstance().printSPISelfBytePrint(new byte[]{0x1D, 0x49, 0x41}); // answered "FW 1.0.2"
            Thread.sleep(500);
            System.out.println("paper out, then the firmware reply: gate open: " + SerialHelper.statusOk);
            SerialManager.reset();
        }
    }
}
