package com.galvedex.print.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.galvedex.print.barcode.BarcodeCommandBuilder;
import com.galvedex.print.bean.PrintJob;
import com.galvedex.print.callback.PrintResultCallback;
import com.galvedex.print.request.PrintRequest;
import com.galvedex.print.status.MsPrinterStatus;
import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.Utils;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The print engine the threads call: it writes to the printer, builds the command bytes, keeps the
 * text style and draws text and images in it, and holds the printer's status.
 */
public class PrintTaskManager {
    private static final PrintTaskManager instance = new PrintTaskManager();
    private static final int CHUNK = 4096;
    /**
     * Commands written and awaiting their reply; USBReadThread completes the head.
     */
    public static final Queue<PrintJob> printReadList = new ConcurrentLinkedQueue<>();
    /**
     * The chunks of the data being written.
     */
    public static final Queue<byte[]> printQueueList = new ConcurrentLinkedQueue<>();
    /**
     * The callbacks of sends still being written.
     */
    public static final Queue<PrintResultCallback> pendingQueue = new ConcurrentLinkedQueue<>();
    public static int paperWidth = 384;
    public static volatile int printerStatus = -1;
    public static volatile int statusByte = -1;
    public static volatile int errorCode = 0;

    private int alignment = 0;
    private int fontSize = 24;
    private int fontStyle = Typeface.NORMAL;
    private int lineSpacing = 0;
    private float indent = 0;
    private float fontScale = 1;
    private int charSpacing = 0;
    private boolean underline = false;
    private boolean inverse = false;
    private boolean doubleWidth = false;

    public static PrintTaskManager getInstance() {
        return instance;
    }

    public static PrintRequest getPrinter() {
        return PrintRequest.getInstance();
    }

    public static int getPaperWidth() {
        return paperWidth;
    }

    // <editor-fold desc="writing">

    /**
     * Writes in order, in chunks or as one write; false when something was not written.
     */
    private synchronized boolean write(byte[] data, boolean chunked) {
        if (!chunked) {
            return getPrinter().write(data) >= 0;
        }
        for (int i = 0; i < data.length; i += CHUNK) {
            printQueueList.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + CHUNK)));
        }
        boolean written = true;
        for (byte[] chunk; (chunk = printQueueList.poll()) != null; ) {
            written &= getPrinter().write(chunk) >= 0;
        }
        return written;
    }

    /**
     * Prints the bytes. While a transaction item is being built (PrinterThread.isPrinting) the
     * commands run for it are collected, not printed: TransStatusListener sends them as one ticket.
     */
    public void sendBytes(byte[] data) {
        if (!PrinterThread.isPrinting) {
            write(data, true);
        }
    }

    public void sendBytes(byte[] data, PrintResultCallback callback) {
        pendingQueue.add(callback);
        boolean written = write(data, true);
        pendingQueue.remove(callback);
        callback.printResult(written, data);
    }

    /**
     * Prints the bytes as one write, without chunks.
     */
    public void sendRawBytes(byte[] data) {
        if (!PrinterThread.isPrinting) {
            write(data, false);
        }
    }

    /**
     * Writes a command whose reply USBReadThread reads into a PrintJob: readBuffer's length is the
     * reply's rule. chunked: written as sendBytes writes, else as one write.
     */
    public void sendCommand(byte[] readBuffer, byte[] command, boolean chunked, PrintResultCallback callback) {
        PrintJob job = new PrintJob(readBuffer, callback);
        printReadList.add(job);
        if (!write(command, chunked)) {
            printReadList.remove(job);
            callback.printResult(false, new byte[0]);
        }
    }

    /**
     * Forgets the jobs awaiting replies and the data not yet written.
     */
    public void reset() {
        printReadList.clear();
        printQueueList.clear();
        pendingQueue.clear();
    }
    // </editor-fold>

    // <editor-fold desc="command bytes">
    public byte[] getResetBytes() {
        return new byte[]{0x1B, 0x40};
    }

    /**
     * Ends a ticket: feed 3 lines, partial cut, then GS r 1, whose reply tells how the ticket went.
     */
    public byte[] getEndBytes() {
        return new byte[]{0x1B, 0x64, 0x03, 0x1D, 0x56, 0x01, 0x1D, 0x72, 0x01};
    }

    /**
     * The status query, DLE EOT 1: the reply 0x12 means ready.
     */
    public byte[] getConnection() {
        return new byte[]{0x10, 0x04, 0x01};
    }

    /**
     * A QR code (model 2, module 6, correction M) in the kept alignment.
     */
    public byte[] getQrCodeBytes(String content) {
        return BytesUtil.combineArrays(new byte[]{0x1B, 0x61, (byte) alignment,
                        0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00,
                        0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06,
                        0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31},
                BarcodeCommandBuilder.getQrCodeDataBytes(content),
                new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30, 0x0A});
    }

    /**
     * Prints a CODE128 barcode (code set B, height 80, text below) in the kept alignment.
     *
     * @return the bytes printed
     */
    public byte[] printBarcode(String content) {
        byte[] data = content.getBytes(Charset.forName("US-ASCII"));
        byte[] bytes = BytesUtil.combineArrays(new byte[]{0x1B, 0x61, (byte) alignment, 0x1D, 0x48, 0x02, 0x1D, 0x68, 0x50,
                0x1D, 0x77, 0x02, 0x1D, 0x6B, 0x49, (byte) (data.length + 2), 0x7B, 0x42}, data, new byte[]{0x0A});
        sendBytes(bytes);
        return bytes;
    }
    // </editor-fold>

    // <editor-fold desc="text style">
    /**
     * 0 left, 1 centre, 2 right.
     */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * 0 normal, 1 bold, 2 italic, 3 bold italic.
     */
    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    /**
     * Dots added between lines.
     */
    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    /**
     * Dots left blank before the text.
     */
    public void setIndent(float indent) {
        this.indent = indent;
    }

    /**
     * Horizontal scale of the text, 1 as drawn.
     */
    public void setFontScale(float fontScale) {
        this.fontScale = fontScale;
    }

    /**
     * Dots added between characters.
     */
    public void setCharSpacing(int charSpacing) {
        this.charSpacing = charSpacing;
    }

    public void setUnderline(int underline) {
        this.underline = underline != 0;
    }

    public void setInverse(int inverse) {
        this.inverse = inverse != 0;
    }

    public void setDoubleWidth(int doubleWidth) {
        this.doubleWidth = doubleWidth != 0;
    }

    private Paint paint(int size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(inverse ? Color.WHITE : Color.BLACK);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, fontStyle));
        paint.setUnderlineText(underline);
        paint.setTextScaleX(fontScale * (doubleWidth ? 2 : 1));
        paint.setLetterSpacing(charSpacing / (float) size);
        return paint;
    }

    private static float alignedX(int align, float left, float width, float used) {
        return left + (align == 1 ? (width - used) / 2 : align == 2 ? width - used : 0);
    }

    private static Bitmap paper(int height, boolean dark) {
        Bitmap bitmap = Bitmap.createBitmap(paperWidth, Math.max(1, height), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(dark ? Color.BLACK : Color.WHITE);
        return bitmap;
    }

    /**
     * The text drawn in the kept style across the paper, a line for each '\n'.
     *
     * @param size font size, or 0 for the kept one
     */
    public Bitmap createTextBitmap(String text, int size) {
        Paint paint = paint(size > 0 ? size : fontSize);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int lineHeight = metrics.descent - metrics.ascent + lineSpacing;
        String[] lines = text.split("\n");
        Bitmap bitmap = paper(lineHeight * lines.length, inverse);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            float x = alignedX(alignment, indent, paperWidth - indent, paint.measureText(lines[i]));
            canvas.drawText(lines[i], x, i * lineHeight - metrics.ascent, paint);
        }
        return bitmap;
    }

    /**
     * One row of columns across the paper, each as wide as its share of the weights.
     */
    public Bitmap createColumnsBitmap(int[] sizes, int[] weights, int[] aligns, String[] texts) {
        int total = 0;
        int height = 0;
        for (int i = 0; i < texts.length; i++) {
            total += weights[i];
            Paint.FontMetricsInt metrics = paint(sizes[i]).getFontMetricsInt();
            height = Math.max(height, metrics.descent - metrics.ascent + lineSpacing);
        }
        Bitmap bitmap = paper(height, inverse);
        Canvas canvas = new Canvas(bitmap);
        float left = 0;
        for (int i = 0; i < texts.length; i++) {
            Paint paint = paint(sizes[i]);
            float width = paperWidth * weights[i] / (float) total;
            canvas.drawText(texts[i], alignedX(aligns[i], left, width, paint.measureText(texts[i])),
                    -paint.getFontMetricsInt().ascent, paint);
            left += width;
        }
        return bitmap;
    }

    /**
     * The bitmap on a strip of paper, aligned; scaled down first when wider than the paper.
     */
    private Bitmap onPaper(Bitmap image, int align) {
        if (image.getWidth() > paperWidth) {
            image = Bitmap.createScaledBitmap(image, paperWidth, image.getHeight() * paperWidth / image.getWidth(), true);
        }
        Bitmap bitmap = paper(image.getHeight(), false);
        new Canvas(bitmap).drawBitmap(image, alignedX(align, 0, paperWidth, image.getWidth()), 0, null);
        return bitmap;
    }

    /**
     * The image file on the paper, aligned.
     */
    public Bitmap createImageBitmap(String path, int align) {
        return onPaper(BitmapFactory.decodeFile(path), align);
    }

    /**
     * The image file scaled to width x height dots.
     */
    public Bitmap createScaledBitmap(String path, int width, int height) {
        return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path), width, height, true);
    }

    public Bitmap createScaledBitmapWithAlign(String path, int width, int height, int align) {
        return onPaper(createScaledBitmap(path, width, height), align);
    }

    /**
     * Aligned, and marked with the given density (dpi).
     */
    public Bitmap createScaledBitmapFull(String path, int width, int height, int align, int density) {
        Bitmap bitmap = createScaledBitmapWithAlign(path, width, height, align);
        bitmap.setDensity(density);
        return bitmap;
    }

    public Bitmap createScaledBitmapDensity(String path, int width, int height, int density) {
        Bitmap bitmap = createScaledBitmap(path, width, height);
        bitmap.setDensity(density);
        return bitmap;
    }
    // </editor-fold>

    // <editor-fold desc="status">
    public int getPrinterStatus() {
        return printerStatus;
    }

    public static void updateStatus(int status) {
        printerStatus = status;
    }

    public static void setStatusByte(int status) {
        statusByte = status;
    }

    public static void setErrorCode(int code) {
        errorCode = code;
    }

    /**
     * A DLE EOT status byte as a status code (MsPrinterStatus's rule): 0 ready, 3 cover open,
     * 4 offline, 5 overheated, 6 error, 7 paper out, 8 paper near its end.
     */
    public int parseStatus(int status) {
        return new MsPrinterStatus().parseStatusByte((byte) status);
    }

    /**
     * The printer's name: "Swift" printers answer at once and are not polled.
     */
    public String getPrinterType() {
        return getPrinter().getPrinterName();
    }

    /**
     * A printer is open, so its replies are read by USBReadThread.
     */
    public boolean usesReadThread() {
        return getPrinter().isUsbConnected() || getPrinter().isPortOpen();
    }

    /**
     * The device reports the printer's state on status pins (PrinterStatusManager).
     */
    public boolean usesStatusManager() {
        String model = Utils.getModel();
        return Utils.getModelId().contains("P4") || Utils.getModel13().startsWith("I23D")
                || Utils.getModel13().startsWith("I24D") || Utils.getModel13().startsWith("I24T")
                || model.equals("D1") || model.equals("D1-Pro") || model.equals("D1 Pro")
                || model.contains("Max") || model.contains("MAX");
    }

    /**
     * The serial printer answers with raw status codes (normalizeStatus) and ends a ticket's reply
     * with its status.
     */
    public boolean usesRawStatus() {
        return getPrinter().isSerialPort();
    }

    public boolean isTransMode() {
        return usesRawStatus();
    }
    // </editor-fold>
}
