package com.galvedex.print.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.galvedex.print.command.PrintCommand;
import com.galvedex.print.poll.PrinterStatusThread;
import com.galvedex.print.poll.USBReadThread;
import com.galvedex.print.request.PrintRequest;
import com.galvedex.print.serial.HexUtils;
import com.galvedex.print.serial.SerialControl;
import com.galvedex.print.serial.SerialManager;
import com.galvedex.print.status.MsPrinterStatus;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stubs.PrinterStandIn;
import stubs.PtyPrinter;
import stubs.ShadowPrinterConnection;
import stubs.ShadowRealSleep;

/**
 * The engine's threads as a caller joins them, on the USB printer stand-in (the serial one last).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPrinterConnection.class, ShadowRealSleep.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintEngineTest {
    // Written by engine threads and read by the test thread, hence copy-on-write lists. heard gets
    // status codes and results gets query and transaction outcomes as text.
    private final List<Integer> heard = new CopyOnWriteArrayList<>();
    private final List<String> results = new CopyOnWriteArrayList<>();
    private PrinterStandIn printer;
    private PrinterThread printerThread;
    private USBReadThread readThread;
    private PrinterStatusThread statusThread;

    @Before
    public void setUp() {
        printer = ShadowPrinterConnection.printer = new PrinterStandIn();
        // These are static, and a transaction or command left over from an earlier test would
        // otherwise run in this one.
        IminPrintUtils.commitTransPrint = IminPrintUtils.exitTransPrint = false;
        IminPrintUtils.serialNumber = "";
        IminPrintUtils.callbackList.clear();
        PrintTaskManager.getInstance().reset();
        PrinterStatusThread.callbacks.clear();
        PrinterStatusThread.queryPending = true;
        Application app = RuntimeEnvironment.getApplication();
        // The device has to be known to the shadow UsbManager before openUsb can find it and
        // succeed.
        shadowOf(app.getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(ShadowPrinterConnection.device("T80", 0x0416, 0x5012, 7, true), true);
        assertTrue(PrintRequest.getInstance().openUsb(app));
        PrinterStatusThread.setCallback(heard::add);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (printerThread != null) printerThread.running = false;
        if (readThread != null) readThread.isRunning = false;
        if (statusThread != null) statusThread.running = false;
        Utils.getInstance().tran = false;
        // Some tests lower the retry count, and the 1.2 s wait is the time allowed for the threads
        // to see their flags and exit.
        USBReadThread.DEFAULT_RETRY = 50;
        Thread.sleep(1200); // the threads see their flag and stop
    }

    private void start(boolean print, boolean status) {
        readThread = new USBReadThread();
        // The read thread always runs, because printer replies reach the print and status threads
        // through it.
        new Thread(readThread).start();
        if (print) new Thread(printerThread = new PrinterThread()).start();
        if (status) new Thread(statusThread = new PrinterStatusThread()).start();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds at 50 ms, about 20 s. Each round idles the main looper so that
        // callbacks posted to it can run.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** What the printer received for one queued command. */
    private String printed(PrintCommand command) throws InterruptedException {
        // The count is taken first so that only the bytes sent for this command are returned. The
        // queue being empty is the sign that the print thread took it.
        int start = printer.received().length;
        IminPrintUtils.printQueueListNor.add(command);
        await(IminPrintUtils.printQueueListNor::isEmpty);
        byte[] all = printer.received();
        return PrinterStandIn.hex(Arrays.copyOfRange(all, start, all.length));
    }

    private PrintCommand command(int type, File image) {
        // Fills every field the command types read, so one helper serves them all: a 40×20 black
        // bitmap, text for type 16, and an image path for the rest.
        PrintCommand command = new PrintCommand(type);
        Bitmap black = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        command.bitmap = black;
        command.bitmapList = List.of(black, black);
        command.xPos = type == 16 ? "Total 12,50" : image.getPath();
        command.intParam = type == 5 ? 24 : type == 13 || type == 16 ? 0 : 1; // text in the kept size, not inverse
        command.widthParam = 1;
        command.value = 1;
        command.yPos = command.heightParam = 30;
        command.density = 203;
        command.columnIndex = new int[]{24, 24};
        command.columnWidth = new int[]{2, 1};
        command.columnAlign = new int[]{0, 2};
        command.columnText = new String[]{"Item", "9,90"};
        return command;
    }

    @Test
    public void queuedCommandsReachThePrinter() throws Exception {
        start(true, false);
        // The same black bitmap is saved as a PNG for the types that load an image from the path
        // in xPos.
        File image = File.createTempFile("logo", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            command(0, image).bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("1B 40", printed(new PrintCommand(1)));
        PrintCommand raw = new PrintCommand(3);
        raw.bytes = new byte[]{0x0A};
        assertEquals("0A", printed(raw));
        // Of types 4 to 14, only type 6 prints by itself: "A1" becomes 1D 6B 49 04 7B 42 41 31,
        // where 04 counts 7B 42 plus the two data bytes. The other types send nothing.
        for (int type = 4; type <= 14; type++) {
            PrintCommand style = command(type, image);
            style.barcodeData = "A1";
            assertEquals(type == 6 ? "1B 61 01 1D 48 02 1D 68 50 1D 77 02 1D 6B 49 04 7B 42 41 31 0A" : "", printed(style));
        }
        PrintCommand qr = new PrintCommand(18);
        qr.columnIndex = "Q";
        // The data block 04 00 31 50 30 51 carries the single data byte 51 after the 3 bytes 31 50
        // 30.
        assertEquals("1B 61 01 1D 28 6B 04 00 31 41 32 00 1D 28 6B 03 00 31 43 06 1D 28 6B 03 00 31 45 31 "
                + "1D 28 6B 04 00 31 50 30 51 1D 28 6B 03 00 31 51 30 0A", printed(qr));

        for (int type : new int[]{15, 16, 17, 21, 22, 23, 24, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 254}) {
            String raster = printed(command(type, image));
            // Every raster starts with 1D 76 30, then a mode byte (01 for types 35 and 36,
            // otherwise 00). Next comes the width in bytes: 30 00 (48 bytes, 384 dots), or 05 00
            // for type 26, which is 5 bytes and matches the 40-pixel bitmap.
            String header = "1D 76 30 0" + (type == 35 || type == 36 ? 1 : 0) + (type == 26 ? " 05 00" : " 30 00");
            assertTrue(type + ": " + raster, raster.startsWith(header));
            // The 8 header bytes take 24 characters of spaced hex. Any nonzero digit after them
            // means at least one dot was printed.
            assertTrue(type + " prints no dot", raster.substring(24).matches(".*[1-9A-F].*"));
        }
    }

    /** {height, dots in the left half, dots in the right half} of a text line after a style command. */
    private int[] textDots(int styleType, int value) throws InterruptedException {
        PrintCommand style = new PrintCommand(styleType);
        style.value = style.intParam = value;
        printed(style);
        PrintCommand text = new PrintCommand(16);
        text.xPos = "12,50";
        byte[] raster = HexUtils.hexToBytes(printed(text));
        // Bytes 6 and 7 hold the height, low byte first. Each row is 48 bytes, and its first 24
        // bytes are counted as the left half.
        int[] dots = {(raster[6] & 0xFF) | (raster[7] & 0xFF) << 8, 0, 0};
        for (int i = 8; i < raster.length; i++) dots[(i - 8) % 48 < 24 ? 1 : 2] += Integer.bitCount(raster[i] & 0xFF);
        return dots;
    }

    @Test
    public void textStyleShapesItsRaster() throws Exception {
        start(true, false);
        int[] left = textDots(4, 0);
        int[] right = textDots(4, 2);
        // Alignment 0 puts every dot in the left half and alignment 2 puts every dot in the right
        // half.
        assertTrue(left[1] > 0 && left[2] == 0 && right[1] == 0 && right[2] > 0);
        assertTrue(textDots(5, 48)[0] > left[0] * 3 / 2);
        int[] inverse = textDots(13, 1);
        // inverse[0] * 384 / 2 is half of all the dots in the raster, so more than that means the
        // background was filled.
        assertTrue(inverse[1] + inverse[2] > inverse[0] * 384 / 2);
        // Turns inverse back off so it does not carry into later text.
        textDots(13, 0);
    }

    @Test
    public void queryRepliesReachTheCommandsCallbacks() throws Exception {
        start(true, false);
        for (int type : new int[]{80, 82}) {
            PrintCommand query = new PrintCommand(type);
            // Type 80 asks with 1D 49 41 and gets the firmware text. Type 82 asks with 1D 49 44
            // and gets the serial number, which is also stored in IminPrintUtils.serialNumber.
            query.bytes = new byte[]{0x1D, 0x49, (byte) (type == 80 ? 0x41 : 0x44)};
            query.callback = (succ, code, reply) -> results.add(succ + " " + code + " " + reply);
            IminPrintUtils.printQueueListNor.add(query);
        }
        await(() -> results.size() == 2);
        assertEquals("[true 0 FW 1.0.2, true 0 SN2026121600042]", results.toString());
        assertEquals("SN2026121600042", IminPrintUtils.serialNumber);
    }

    private void transaction(String id) {
        // One ticket is a text line and a barcode of the id. The exit and commit flags are raised
        // only after the items, the id and the callback are in place.
        PrintCommand line = new PrintCommand(16);
        line.xPos = "Ticket " + id;
        PrintCommand barcode = new PrintCommand(6);
        barcode.barcodeData = id;
        IminPrintUtils.transPrintMap.put(id, List.of(line, barcode));
        IminPrintUtils.transIdList.add(id);
        IminPrintUtils.callbackList.add(code -> results.add(id + ": " + code));
        IminPrintUtils.exitTransPrint = true;
        IminPrintUtils.commitTransPrint = true;
    }

    @Test
    public void transactionPrintsOneTicketAndRetriesAfterAPrinterError() throws Exception {
        IminPrintUtils.commitTransPrint = true; // committed, but no item is being built: bytes print
        // Sent at once, with no thread running, because no transaction item is being built.
        PrintTaskManager.getInstance().sendBytes(new byte[]{0x0A});
        assertEquals("0A", PrinterStandIn.hex(printer.received()));
        start(true, true);
        transaction("t1");
        await(() -> results.contains("t1: 0") && !IminPrintUtils.commitTransPrint);
        String ticket = PrinterStandIn.hex(printer.received());
        // "1B 40 " is 6 characters, so start + 6 being the last raster start means the only raster
        // is the one that follows the init. "t1" appears in the barcode as 74 31.
        int start = ticket.indexOf("1B 40 1D 76 30 00 30 00");
        int barcode = ticket.indexOf("1D 6B 49 04 7B 42 74 31 0A");
        // the text's raster and the barcode print once, inside the ticket
        assertTrue(start >= 0 && start + 6 == ticket.lastIndexOf("1D 76 30"));
        assertTrue(barcode > start && barcode == ticket.lastIndexOf("1D 6B 49"));
        // After the barcode come the ESC/POS feed of 3 lines (1B 64 03), the cut 1D 56 01, and
        // then 1D 72 01.
        assertTrue(ticket.indexOf("1B 64 03 1D 56 01 1D 72 01") > barcode);

        printer.ticketsLeft = 0;
        transaction("t2");
        await(() -> results.contains("t2: 3"));
        printer.status = PrinterStandIn.READY;
        printer.ticketsLeft = 5;
        await(() -> results.contains("t2: 0") && !IminPrintUtils.commitTransPrint);
        assertEquals("[t1: 0, t2: 3, t2: 0]", results.toString());
        assertTrue(IminPrintUtils.callbackList.isEmpty());
    }

    @Test
    public void transactionWithResultReplyReportsPaperOut() throws Exception {
        // With tran set, the same paper-out case is reported as 2 instead of 3.
        Utils.getInstance().tran = true;
        start(true, true);
        printer.ticketsLeft = 0;
        transaction("t1");
        await(() -> results.contains("t1: 2"));
        printer.status = PrinterStandIn.READY;
        printer.ticketsLeft = 5;
        await(() -> results.contains("t1: 0") && !IminPrintUtils.commitTransPrint);
    }

    @Test
    public void anUnansweredQueryLeavesPollingAndTransactionsGoing() throws Exception {
        // A retry count of 10 shortens the wait for the unanswered 1D 49 45. Its callback still
        // gets code 0, then at least three more polls are heard, and a transaction still
        // completes.
        USBReadThread.DEFAULT_RETRY = 10;
        start(true, true);
        await(() -> heard.contains(0));
        PrintCommand query = new PrintCommand(80);
        query.bytes = new byte[]{0x1D, 0x49, 0x45}; // the printer has no answer to it
        query.callback = (succ, code, reply) -> results.add("query " + code);
        IminPrintUtils.printQueueListNor.add(query);
        await(() -> results.contains("query 0"));
        int n = heard.size();
        await(() -> heard.size() > n + 2);
        transaction("t1");
        await(() -> results.contains("t1: 0") && !IminPrintUtils.commitTransPrint);
    }

    @Test
    public void statusThreadReportsThePrinterStatus() throws Exception {
        start(false, true);
        await(() -> heard.contains(0));
        // The status thread reports cover open as 3 and paper out as 7, and MsPrinterStatus reads
        // 7 as well.
        printer.status = PrinterStandIn.COVER_OPEN;
        await(() -> heard.contains(3));
        printer.status = PrinterStandIn.PAPER_OUT;
        await(() -> heard.contains(7));
        assertEquals(7, new MsPrinterStatus().getPrinterStatus(PrintRequest.getInstance()));
    }

    @Test
    public void readThreadJudgesRepliesByTheirReadBuffer() throws Exception {
        USBReadThread.DEFAULT_RETRY = 4;
        start(false, false);
        byte[][] commands = {{0x1D, 0x72, 0x01}, {0x0A}, {0x10, 0x04, 0x01}, {0x1D, 0x49, 0x44}, {0x1D, 0x49, 0x41}, {0x1D, 0x49, 0x41}};
        // Each rule is the length of the read buffer. 1D 72 01 gets 72 30. The line feed gets no
        // answer and reports false. The status query gets 12. Each of the other three gets its
        // whole text, including the 8-byte firmware reply read with a 5-byte buffer.
        int[] rules = {3, 3, 4, 19, 19, 5};
        for (int i = 0; i < rules.length; i++) {
            int n = results.size();
            PrintTaskManager.getInstance().sendCommand(new byte[rules[i]], commands[i], true,
                    (succ, reply) -> results.add(succ + " " + PrinterStandIn.hex(reply)));
            await(() -> results.size() == n + 1);
        }
        assertEquals("[true 72 30, false 00, true 12, true 53 4E 32 30 32 36 31 32 31 36 30 30 30 34 32, "
                + "true 46 57 20 31 2E 30 2E 32, true 46 57 20 31 2E 30 2E 32]", results.toString());
    }

    @Test
    public void readThreadOutlastsZeroLengthReads() throws Exception {
        USBReadThread.DEFAULT_RETRY = 4;
        AtomicBoolean answering = new AtomicBoolean();
        // Returns 0 bytes until answering is set, then the single byte 0x12.
        ShadowPrinterConnection.printer = new PrinterStandIn() { // zero-length packets, or a status sent unasked
            @Override
            public synchronized int reply(byte[] buffer, int offset, int length) {
                if (!answering.get()) return 0;
                buffer[offset] = 0x12;
                return 1;
            }
        };
        List<String> statuses = new CopyOnWriteArrayList<>();
        // The callback receives replies that arrive without a pending command, such as the 0x12
        // sent here.
        USBReadThread.setCallback((value, response, command) -> statuses.add(PrinterStandIn.hex(response)));
        start(false, false);
        Thread.sleep(1500); // the idle status check comes with nothing read
        answering.set(true);
        await(() -> statuses.contains("12"));
        answering.set(false);
        Thread.sleep(500);
        PrintTaskManager.getInstance().sendCommand(new byte[4], new byte[]{0x10, 0x04, 0x01}, true,
                (succ, reply) -> results.add(succ + " " + PrinterStandIn.hex(reply)));
        await(() -> results.size() == 1); // the retries run out
        assertEquals("[true ]", results.toString());
    }

    @Test
    public void aTransactionReplyWithNoBytesRetriesTheItem() {
        IminPrintUtils.callbackList.add(code -> results.add("t1: " + code));
        // An empty reply reports -1 to the transaction callback in both USB and serial state. The
        // results are checked only after the main looper is idled.
        TransResultCallback callback = new TransResultCallback(new TransStatusListener(new PrinterThread(), List.of()));
        callback.printResult(true, new byte[0]);
        PrintRequest.getInstance().currentState = PrintRequest.SERIAL; // trans mode
        callback.printResult(true, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[t1: -1, t1: -1]", results.toString());
    }

    @Test
    public void serialPrinterIsPolledAndAnswersQueries() throws Exception {
        try (PtyPrinter pty = new PtyPrinter()) {
            SerialControl.getInstance().setPortName(pty.port);
            SerialManager.openPort(SerialControl.getInstance());
            assertTrue(PrintRequest.getInstance().openSerial());
            start(true, true);
            await(() -> heard.contains(0));
            PrintCommand query = new PrintCommand(81);
            query.bytes = new byte[]{0x1D, 0x49, 0x43};
            query.callback = (succ, code, reply) -> results.add(code + " " + reply);
            IminPrintUtils.printQueueListNor.add(query);
            await(() -> results.contains("0 T80"));
            SerialManager.reset();
        }
    }
}
