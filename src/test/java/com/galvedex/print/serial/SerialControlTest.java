package com.galvedex.print.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvedex.printerlib.print.PrintUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.PtyPrinter;
import stubs.PrinterStandIn;
import stubs.ShadowRealSleep;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRealSleep.class)
public class SerialControlTest {
    /**
     * A singleton, so anything one test sets on it stays for the next test unless setUp and
     * tearDown undo it.
     */
    private final SerialControl port = SerialControl.getInstance();
    private PtyPrinter pty;

    @Before
    public void setUp() throws Exception {
        SerialManager.reset();
        port.setListener(null);
        pty = new PtyPrinter();
    }

    @After
    public void tearDown() {
        SerialManager.reset();
        pty.close();
    }

    /**
     * Polls up to 100 times at 50 ms apart, about five seconds, then fails if the condition still
     * does not hold.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 100 && !met; i++) {
            Thread.sleep(50);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    private String received() {
        return PrinterStandIn.hex(pty.printer.received());
    }

    @Test
    public void initPortChoosesThePortByModelAndSettersWaitForClose() {
        // M2-Pro selects /dev/ttyS0.
        ShadowBuild.setModel("M2-Pro");
        port.initPort();
        assertEquals("/dev/ttyS0", port.getPortName());
        SerialManager.reset(); // where /dev/ttyS0 exists it really opened
        // D4 selects /dev/ttyMT1 and uses 115200 baud even though 9600 was set just before. The
        // port stays closed because that device does not exist here.
        ShadowBuild.setModel("D4");
        port.setBaudRate(9600);
        port.initPort();
        assertEquals("/dev/ttyMT1", port.getPortName());
        assertEquals(115200, port.getBaudRate());
        assertFalse(port.isOpen());

        port.setPortName(pty.port);
        SerialManager.openPort(port);
        assertTrue(port.isOpen());
        // Both setters refuse a change and return false while the port is open, and accept it
        // again once it is closed.
        assertFalse(port.setPortName("/dev/ttyS1"));
        assertFalse(port.setBaudRate(9600));
        port.close();
        assertTrue(port.setBaudRate(9600));
    }

    @Test
    public void statusReplyOpensTheWriteGate() throws Exception {
        List<ReceivedData> heard = new CopyOnWriteArrayList<>();
        port.setListener(heard::add);
        port.setPortName(pty.port);
        SerialManager.openPort(port);
        // Written before any status reply, "lost" never reaches the printer: the received bytes
        // start with the status query 10 04 01.
        port.writeString("lost");
        port.sendStatus();
        await(() -> SerialHelper.statusOk);
        assertEquals("10 04 01", received());
        assertEquals(pty.port, heard.get(0).source);
        // The printer's ready reply is the single byte 0x12, and the listener reports it together
        // with the pty path as its source.
        assertArrayEquals(new byte[]{0x12}, heard.get(0).data);

        port.writeString("Hi");
        port.writeHexString("1B 40");
        port.writeBytes(new byte[]{0x0A});
        await(() -> received().endsWith("0A"));
        assertEquals("10 04 01 48 69 1B 40 0A", received());
        firmwareReply(heard); // a reply to another command, not a status: the gate stays open
        assertTrue(SerialHelper.statusOk);

        // A paper-out reply to the next status query closes the gate.
        pty.printer.status = PrinterStandIn.PAPER_OUT;
        port.sendStatus();
        await(() -> !SerialHelper.statusOk);
        firmwareReply(heard);
        assertFalse(SerialHelper.statusOk);
    }

    private static void firmwareReply(List<ReceivedData> heard) throws InterruptedException {
        int n = heard.size();
        PrintUtils.getInstance().printSPISelfBytePrint(new byte[]{0x1D, 0x49, 0x41}); // "FW 1.0.2": 31 2E
        // Waits for a new received block whose data ends in 2E 32, the tail of the firmware text.
        await(() -> heard.size() > n && PrinterStandIn.hex(heard.get(heard.size() - 1).data).endsWith("2E 32"));
    }

    @Test
    public void readSendThreadAndReadStream() throws Exception {
        port.setPortName(pty.port);
        port.open(); // no ReadThread: read() takes the reply itself
        // -1 means nothing is waiting yet.
        assertEquals(-1, port.read(new byte[8]));
        SerialManager.sendStatus(port);
        byte[] reply = new byte[8];
        await(() -> port.read(reply) == 1);
        assertEquals(0x12, reply[0]);

        // The gate is opened by hand because no status exchange happens through this port in this
        // part. With a 50 ms delay, the thread keeps resending 0C, and three copies are awaited.
        SerialHelper.statusOk = true;
        port.setDataHex("0C");
        port.setDelay(50);
        SerialHelper.SendThread sender = port.new SendThread();
        sender.start();
        sender.wakeUp();
        await(() -> received().endsWith("0C 0C 0C"));
        sender.interrupt();

        // readStream joins the lines without their line breaks, so "a\nb\n" becomes "ab".
        assertEquals("ab", port.readStream(new ByteArrayInputStream("a\nb\n".getBytes()), "UTF-8"));
    }

    @Test
    public void serialReaderHandsOnWhatReadThreadReceivedBesideTheCallersListener() throws Exception {
        List<ReceivedData> heard = new CopyOnWriteArrayList<>();
        port.setListener(heard::add);
        port.setPortName(pty.port);
        SerialManager.openPort(port);
        port.sendStatus(); // drops what an earlier exchange left
        byte[] buffer = new byte[8];
        await(() -> SerialHelper.statusOk);
        // SerialReader gets the same 0x12 that the listener was given.
        assertEquals(1, SerialReader.getInstance().readBytes(buffer));
        assertEquals(0x12, buffer[0]);
        assertArrayEquals(new byte[]{0x12}, heard.get(0).data);
        assertEquals(-1, SerialReader.getInstance().readBytes(buffer)); // nothing waiting
        port.close();
        // Once the port is closed, reads return -1.
        assertEquals(-1, SerialReader.getInstance().readBytes(buffer));
    }
}
