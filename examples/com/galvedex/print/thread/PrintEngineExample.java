/*
 * Runs the print engine under Robolectric against a USB printer opened with PrintRequest.openUsb.
 * PrinterThread, USBReadThread and PrinterStatusThread each run on their own thread. The test
 * feeds commands through the static IminPrintUtils queue, transaction map, id list, callback list
 * and commit flags. It reads what each step sent as the slice of printer.received() added since
 * that step began. Callbacks arrive on other threads, so the collections they fill are concurrent.
 * The threads are stopped at the end by clearing their loop flags.
 */
package com.galvedex.print.thread;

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
import com.galvedex.printerlib.IminPrintUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.PrinterStandIn;
import stubs.ShadowPrinterConnection;
import stubs.ShadowRealSleep;

/**
 * A caller of the print engine, under Robolectric: the USB printer is the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPrinterConnection.class, ShadowRealSleep.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintEngineExample {
    private final PrinterStandIn printer = ShadowPrinterConnection.printer;
    // These are filled from callbacks on worker threads while the test thread reads them, hence
    // the copy-on-write collections.
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final Set<Integer> heard = new CopyOnWriteArraySet<>();
    // Counts every status report, so that a wait can ask for a number of new ones.
    private final AtomicInteger reports = new AtomicInteger();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permission is granted here because openUsb skips devices without it. openUsb also needs
        // an interface of class 7 with bulk in and out endpoints.
        shadowOf(app.getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(ShadowPrinterConnection.device("T80", 0x0416, 0x5012, 7, true), true);
        System.out.println("USB printer open:  " + PrintRequest.getInstance().openUsb(app)
                + " (" + PrintRequest.getInstance().getPrinterName() + ")");

        // The callback is registered before the status thread is started.
        PrinterStatusThread.setCallback(status -> {
            heard.add(status);
            reports.incrementAndGet();
        });
        PrinterThread printerThread = new PrinterThread();
        USBReadThread readThread = new USBReadThread();
        PrinterStatusThread statusThread = new PrinterStatusThread();
        new Thread(printerThread).start();
        new Thread(readThread).start();
        new Thread(statusThread).start();

        // Types follow PrintCommand's table: 1 init, 4 alignment (1 centre), 7 style (1 bold), 16
        // text at size 32, 18 QR content, 21 bitmap.
        run("init", new PrintCommand(1));
        PrintCommand center = new PrintCommand(4);
        center.value = 1;
        run("centre", center);
        PrintCommand bold = new PrintCommand(7);
        bold.intParam = 1;
        run("bold", bold);
        PrintCommand text = new PrintCommand(16);
        text.xPos = "Receipt 42";
        text.intParam = 32;
        run("text", text);
        PrintCommand qr = new PrintCommand(18);
        qr.columnIndex = "https://example.com/r/42";
        run("QR code", qr);
        PrintCommand image = new PrintCommand(21);
        image.bitmap = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
        image.bitmap.eraseColor(Color.DKGRAY);
        run("image", image);
        PrintCommand serial = new PrintCommand(82);
        serial.bytes = new byte[]{0x1D, 0x49, 0x44};
        serial.callback = (succ, code, reply) -> results.add("serial query: " + code + " " + reply);
        run("serial query", serial);
        // The query's reply ends up in IminPrintUtils.serialNumber, so the wait polls for it to
        // become non-empty.
        until(() -> !IminPrintUtils.serialNumber.isEmpty());
        System.out.println("serial number:     " + IminPrintUtils.serialNumber);
        PrintCommand unanswered = new PrintCommand(80);
        unanswered.bytes = new byte[]{0x1D, 0x49, 0x45}; // the stand-in has no answer to it
        unanswered.callback = (succ, code, reply) -> results.add("unanswered query: " + code);
        run("no-reply query", unanswered);
        // A code of 0 also covers a query whose retries ran out without a reply.
        until(() -> results.contains("unanswered query: 0"));
        int before = reports.get();
        long since = System.currentTimeMillis();
        // Waits for at least three new status reports and times how long they took.
        until(() -> reports.get() > before + 2);
        System.out.println("after it:          " + (reports.get() - before) + " statuses heard in "
                + (System.currentTimeMillis() - since) / 1000 + " s (the status query sent meanwhile waits out its retries)");

        int start = printer.received().length;
        transaction("t1", "t2");
        // A commit is finished when its flag is cleared and every transaction callback has been
        // consumed.
        until(() -> !IminPrintUtils.commitTransPrint && IminPrintUtils.callbackList.isEmpty());
        String t1 = PrinterStandIn.hex(Arrays.copyOfRange(printer.received(), start, printer.received().length));
        // Each byte is two hex digits plus a space, so a string index divided by 3 is a byte
        // offset. For example, index 9 is byte 3.
        System.out.println("ticket t1:         ESC @ @" + t1.indexOf("1B 40") / 3 + ", text @" + t1.indexOf("1D 76 30") / 3
                + ", QR @" + t1.indexOf("1D 28 6B") / 3 + ", barcode @" + t1.indexOf("1D 6B 49") / 3
                + ", end bytes @" + t1.indexOf("1B 64 03 1D 56 01 1D 72 01") / 3);

        PrintCommand tall = new PrintCommand(27);
        tall.bitmap = Bitmap.createBitmap(384, 3000, Bitmap.Config.ARGB_8888);
        tall.bitmap.eraseColor(Color.DKGRAY);
        start = printer.received().length;
        // The image is queued directly, not through run, so the test does not wait for it before
        // committing t4.
        IminPrintUtils.printQueueListNor.add(tall);
        until(() -> printerThread.busy);
        transaction("t4");
        System.out.println("tall image:        transaction committed while it renders");
        until(() -> !IminPrintUtils.commitTransPrint && IminPrintUtils.callbackList.isEmpty());
        String tallHex = PrinterStandIn.hex(Arrays.copyOfRange(printer.received(), start, printer.received().length));
        // The first 23 characters are the 8 header bytes. A width of 384 dots gives 48 bytes per
        // row, so the image is 8 + 48 × 3000 = 144008 bytes.
        System.out.println("tall image:        " + tallHex.substring(0, 23) + " (48 x 3000), then " + tallHex.indexOf("1B 40") / 3
                + " bytes before ticket t4's ESC @: the image's 8 + 144000 and t4's status query");

        // With no tickets left, the paper runs out during t3, whose callback reports code 3.
        printer.ticketsLeft = 0;
        System.out.println("stand-in:          the paper runs out during the next ticket");
        transaction("t3");
        until(() -> results.contains("t3: 3"));
        System.out.println("after paper out:   " + results);
        printer.ticketsLeft = Integer.MAX_VALUE;
        printer.status = PrinterStandIn.READY;
        System.out.println("stand-in:          paper loaded");
        until(() -> !IminPrintUtils.commitTransPrint && IminPrintUtils.callbackList.isEmpty());

        printerThread.running = false;
        readThread.isRunning = false;
        statusThread.running = false;
        System.out.println("callback results:  " + results);
        System.out.println("listener heard:    statuses " + heard);

        // Sets Build.MODEL, so that usesStatusManager and getPrinterStatus are read for that
        // model.
        ShadowBuild.setModel("D1-Pro");
        System.out.println("model D1-Pro:      reads the status pins: " + PrintTaskManager.getInstance().usesStatusManager()
                + ", status " + PrinterStatusThread.getPrinterStatus() + " (the pin files are the device's, missing here)");
    }

    // Notes the offset, queues the command and waits for the queue to drain. Output longer than 48
    // bytes is cut to its first 48 bytes (144 hex characters) plus a byte count.
    private void run(String name, PrintCommand command) throws InterruptedException {
        int start = printer.received().length;
        IminPrintUtils.printQueueListNor.add(command);
        until(IminPrintUtils.printQueueListNor::isEmpty);
        byte[] bytes = Arrays.copyOfRange(printer.received(), start, printer.received().length);
        String hex = PrinterStandIn.hex(bytes);
        System.out.printf("@%5d %-13s%s%n", start, name + ":", bytes.length > 48 ? hex.substring(0, 144)
                + " ... (" + bytes.length + " bytes)" : hex);
    }

    // Each ticket is a text line, a QR code and a CODE128 barcode (type 6), filed under its id.
    // The commit flags are set only after the map, the id list and the callbacks are filled.
    private void transaction(String... ids) {
        for (String id : ids) {
            PrintCommand line = new PrintCommand(16);
            line.xPos = "Ticket " + id;
            PrintCommand qr = new PrintCommand(18);
            qr.columnIndex = id;
            PrintCommand barcode = new PrintCommand(6);
            barcode.barcodeData = id;
            IminPrintUtils.transPrintMap.put(id, List.of(line, qr, barcode));
            IminPrintUtils.transIdList.add(id);
            IminPrintUtils.callbackList.add(code -> results.add(id + ": " + code));
        }
        IminPrintUtils.exitTransPrint = true;
        IminPrintUtils.commitTransPrint = true;
    }

    // Polls up to 600 times at 50 ms, about 30 s, and returns without error on timeout. Each pass
    // idles the main looper so that posted callbacks run, and a last idle runs those posted by the
    // final step.
    private void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
