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

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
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
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final Set<Integer> heard = new CopyOnWriteArraySet<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(ShadowPrinterConnection.device("T80", 0x0416, 0x5012, 7, true), true);
        System.out.println("USB printer open:  " + PrintRequest.getInstance().openUsb(app)
                + " (" + PrintRequest.getInstance().getPrinterName() + ")");

        PrinterStatusThread.setCallback(heard::add);
        PrinterThread printerThread = new PrinterThread();
        USBReadThread readThread = new USBReadThread();
        PrinterStatusThread statusThread = new PrinterStatusThread();
        new Thread(printerThread).start();
        new Thread(readThread).start();
        new Thread(statusThread).start();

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
        until(() -> !IminPrintUtils.serialNumber.isEmpty());
        System.out.println("serial number:     " + IminPrintUtils.serialNumber);

        transaction("t1", "t2");
        until(() -> !IminPrintUtils.commitTransPrint && IminPrintUtils.callbackList.isEmpty());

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
    }

    private void run(String name, PrintCommand command) throws InterruptedException {
        int start = printer.received().length;
        IminPrintUtils.printQueueListNor.add(command);
        until(IminPrintUtils.printQueueListNor::isEmpty);
        byte[] bytes = Arrays.copyOfRange(printer.received(), start, printer.received().length);
        String hex = PrinterStandIn.hex(bytes);
        System.out.printf("@%5d %-13s%s%n", start, name + ":", bytes.length > 48 ? hex.substring(0, 144)
                + " ... (" + bytes.length + " bytes)" : hex);
    }

    private void transaction(String... ids) {
        for (String id : ids) {
            PrintCommand line = new PrintCommand(16);
            line.xPos = "Ticket " + id;
            IminPrintUtils.transPrintMap.put(id, List.of(line));
            IminPrintUtils.transIdList.add(id);
            IminPrintUtils.callbackList.add(code -> results.add(id + ": " + code));
        }
        IminPrintUtils.exitTransPrint = true;
        IminPrintUtils.commitTransPrint = true;
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
