package com.galvedex.print.command;

import android.graphics.Bitmap;

import java.util.List;

/**
 * A command queued for PrinterThread. The type says which fields it reads:
 * 1 init; 3 bytes (raw); 4 value (alignment 0 left, 1 centre, 2 right); 5 intParam (font size);
 * 6 barcodeData (CODE128); 7 intParam (0 normal, 1 bold, 2 italic, 3 both); 8 spacing (line);
 * 9 widthParam (indent, dots); 10 widthParam (horizontal text scale); 11 spacing (between
 * characters, dots); 12, 13, 14 intParam (underline, inverse, double width: 1 on, 0 off);
 * 15 columnIndex (int[] font sizes), columnWidth (int[] weights), columnAlign (int[]), columnText;
 * 16 xPos (text), intParam (font size); 17 xPos (image file), intParam (alignment);
 * 18 columnIndex (QR content); 21-36 bitmap or bitmapList, intParam (raster mode for 35, 36);
 * 29-32 xPos (image file), yPos and heightParam (width and height), value (alignment), density;
 * 80, 81, 82 bytes (a query), encoding of the reply, callback.
 */
public class PrintCommand {
    public final int type;
    public byte[] bytes = new byte[0];
    public int value;
    public int intParam;
    public String barcodeData;
    public int spacing;
    public float widthParam;
    public Object columnIndex;
    public int[] columnWidth;
    public int[] columnAlign;
    public String[] columnText;
    public String xPos;
    public int yPos;
    public int heightParam;
    public int density;
    public Bitmap bitmap;
    public List<Bitmap> bitmapList;
    public String encoding = "GB18030";
    public Callback callback;

    public interface Callback {
        /**
         * @param code   0 when the command was sent (its reply read, or waited for until the
         *               retries ran out), -1 when it could not be sent
         * @param result the reply as text
         */
        void printResult(boolean succ, int code, String result);
    }

    public PrintCommand(int type) {
        this.type = type;
    }

    public int getType() { return type; }

    public byte[] getBytes() { return bytes; }

    public int getValue() { return value; }

    public int getIntParam() { return intParam; }

    public String getBarcodeData() { return barcodeData; }

    public int getSpacing() { return spacing; }

    public float getWidthParam() { return widthParam; }

    /**
     * The QR content (String) or the columns' font sizes (int[]), as the type says.
     */
    @SuppressWarnings("unchecked")
    public <T> T getColumnIndex() { return (T) columnIndex; }

    public int[] getColumnWidth() { return columnWidth; }

    public int[] getColumnAlign() { return columnAlign; }

    public String[] getColumnText() { return columnText; }

    public String getXPos() { return xPos; }

    public int getYPos() { return yPos; }

    public int getHeightParam() { return heightParam; }

    public int getDensity() { return density; }

    public Bitmap getBitmap() { return bitmap; }

    public List<Bitmap> getBitmapList() { return bitmapList; }

    public String getEncoding() { return encoding; }

    public Callback getCallback() { return callback; }
}
