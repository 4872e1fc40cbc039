/*
 * Worker loop that drains printer work from shared static state in IminPrintUtils, in one of two
 * modes chosen on each pass by IminPrintUtils.commitTransPrint. In normal mode it takes the head
 * of printQueueListNor, turns it into printer bytes by command type and sends it through
 * PrintTaskManager, with busy keeping one command in flight. In transaction mode it works on the
 * first id in transIdList by registering a TransStatusListener with PrinterStatusThread. That
 * listener and the callbacks it creates come back into finishTransItem, processTransQueue and
 * notifyResult through the static bridge methods at the end. Results reach the first entry of
 * callbackList on the main thread.
 */
package com.galvedex.print.thread;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;

import com.galvedex.print.command.PrintCommand;
import com.galvedex.print.convert.BitmapConverter;
import com.galvedex.print.dither.BitmapDither;
import com.galvedex.print.poll.MainThreadExecutor;
import com.galvedex.print.poll.PrinterStatusThread;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.util.BmpUtils;
import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.LogUtils;

import java.util.Iterator;
import java.util.List;

/**
 * 打印队列线程
 */
@SuppressLint({"NewApi", "LongLogTag"})
public class PrinterThread implements Runnable {

    public static final String TAG = "IminPrintUtils_PrinterThread";
    
    // Only exit condition of the run loop, checked once per pass.
    public boolean running = true;
    // Bytes produced by the command being handled; printCommand empties it first, so types that
    // only change settings leave it empty.
    public byte[] currentBytes = new byte[0];
    // Last bitmap built or converted by a bitmap command; it is overwritten, never cleared.
    public Bitmap lastBitmap;

    // Set while a transaction item is being worked on; processTransBuffer starts nothing new while
    // it is true. Volatile so a write made on another thread is seen by this loop.
    public static volatile boolean  isPrinting = false;
    // Bytes of the transaction item being sent, assembled by TransStatusListener and emptied again
    // when the item succeeds.
    public static volatile byte[] transBytes ;
    // Set while a normal-queue command runs so processNormalQueue starts no other; printCommand
    // clears it after the catch, so an exception cannot leave it stuck.
    public boolean busy = false;

    public PrinterThread() {
        running = true;
    }

    @Override
    public void run() {
        // Looper.loop() is reached only after running becomes false, because the while loop has no
        // other exit. The looper is quit first, so loop() returns and the thread ends.
        Looper.prepare();
        while (running) {
            try {
                // Read again on every pass, so a mode switch takes effect on the next pass.
                if (IminPrintUtils.commitTransPrint) {
                    processTransBuffer();
                } else {
                    processNormalQueue();
                }
            } catch (Exception e) {
                // An exception ends only the current pass; the loop goes on.
                e.printStackTrace();
            }
            // The 10 ms pause keeps an idle loop from spinning.
            SystemClock.sleep(10);
        }
        Looper.myLooper().quitSafely();
        Looper.loop();
    }


    // Starts transaction work when no item is in progress. Entries of transPrintMap whose key is
    // no longer in transIdList are dropped first, and processTransQueue then takes the head id.
    // When either collection is empty it waits 100 ms. It then leaves transaction mode only if
    // exitTransPrint is set and the map is empty.
    public void processTransBuffer() {
        if (IminPrintUtils.isOpenLog == 1) {
            LogUtils.d(TAG, "printTrans() == 事务开始打印==> " + IminPrintUtils.transIdList.size() + "  isPrinting ==  " + isPrinting + "      " + IminPrintUtils.commitTransPrint+ "     "+
                    IminPrintUtils.transPrintMap.size()  + "    "+ IminPrintUtils.callbackList.size());
        }
        try {
            if (isPrinting == false && IminPrintUtils.commitTransPrint) {
                if (IminPrintUtils.transPrintMap != null && IminPrintUtils.transPrintMap.size() > 0
                        && IminPrintUtils.transIdList != null && IminPrintUtils.transIdList.size() > 0) {

                    // Removing through the iterator avoids the ConcurrentModificationException
                    // that a map.remove inside this loop would raise for the usual map types.
                    // Example: ids ["a"] with map keys "a" and "b" leaves only "a".
                    Iterator<String> iterator = IminPrintUtils.transPrintMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();

                        if (!IminPrintUtils.transIdList.contains(key)) {
                            iterator.remove();
                        }
                    }
                    processTransQueue();
                } else {
                    SystemClock.sleep(100);

                    if (IminPrintUtils.exitTransPrint && IminPrintUtils.transPrintMap.size() == 0) {
                        IminPrintUtils.exitTransPrintGetByte = false;
                        IminPrintUtils.commitTransPrint = false;
                    }
                }
                SystemClock.sleep(10);
            }
        } catch (Exception e) {
            LogUtils.d("IminPrintUtils_Buffer", " printTransBuffer ==>    " + e.getMessage());
        }
    }

    // Starts the head transaction item. With no commands for the head id, the item is finished at
    // once. Otherwise it waits 1 s and registers a TransStatusListener, so the next polled status
    // decides whether to send. It returns without waiting; the item later ends through
    // finishTransItem or comes back here from a callback for a retry.
    private void processTransQueue() {
        try {
            LogUtils.d("IminPrintUtils_Buffer", "printTrans() == 事务打印 isPrinting ==>    " + isPrinting+"  "+ IminPrintUtils.transIdList.size() + "   "
            + IminPrintUtils.callbackList.size());
            if (IminPrintUtils.transIdList != null && IminPrintUtils.transIdList.size() > 0) {
                // Set before the lookup so the next processTransBuffer pass cannot start the same
                // item again while the listener is pending.
                isPrinting = true;
                LogUtils.d("IminPrintUtils_Buffer", "开始转换byte数据 ==>    " + IminPrintUtils.transPrintMap.size());

                List<PrintCommand> commands = IminPrintUtils.transPrintMap.get(IminPrintUtils.transIdList.get(0));
                if (commands == null || commands.size() <= 0) {
                    // finishTransItem calls back into processTransQueue while items remain, so a
                    // run of empty items is consumed on this call stack.
                    finishTransItem();
                } else {
                    SystemClock.sleep(1000);
                    PrinterStatusThread.addCallback(new TransStatusListener(this, commands));
                }

            } else {
                // With no ids left, only the in-progress flag is released.
                isPrinting = false;
            }
            SystemClock.sleep(50);
        } catch (Exception e) {
            LogUtils.d("IminPrintUtils_Buffer", "printTrans ==>    " + e.getMessage());
        }
    }

    private void finishTransItem() {
        // Success is reported before the head is removed, so notifyResult still targets this
        // item's callback.
        notifyResult(0, "Print successful");
        if (IminPrintUtils.transPrintMap.size() > 0) {
            // Must come before the list removal below, because the map key is read from the
            // current list head.
            IminPrintUtils.transPrintMap.remove(IminPrintUtils.transIdList.get(0));
        }
        if (IminPrintUtils.transIdList.size() > 0) {
            IminPrintUtils.transIdList.remove(IminPrintUtils.transIdList.get(0));
        }
        LogUtils.d("IminPrintUtils_Buffer", "printTrans() == 事务打印完成  开始打印缓存的内容==> " + IminPrintUtils.commitTransPrint+" ,transPrintMap.size()===>  "+IminPrintUtils.transPrintMap.size()  + "   exitTransPrint ==>"+ IminPrintUtils.exitTransPrint  );
        // Example: with two ids queued, the map still holds one entry after the first finishes, so
        // the else branch starts the second; after that the map is empty and the batch ends.
        if (IminPrintUtils.commitTransPrint && IminPrintUtils.transPrintMap.size() == 0) {

            isPrinting = false;
            busy = false;
            // Clearing the ids and releasing isPrinting lets processTransBuffer start a later
            // batch from an empty list.
            IminPrintUtils.transIdList.clear();
            // Transaction mode is left only when exitTransPrint was requested; otherwise the loop
            // keeps polling in transaction mode.
            if (IminPrintUtils.exitTransPrint) {
                IminPrintUtils.commitTransPrint = false;
                IminPrintUtils.exitTransPrintGetByte = false;
            }
            LogUtils.d("IminPrintUtils_Buffer", "printTrans() == 事务打印完成  开始打印缓存的内容==> " + IminPrintUtils.commitTransPrint+" ,transPrintMap.size()===>  "+IminPrintUtils.transPrintMap.size() +"   exitTransPrint ==>"+ IminPrintUtils.exitTransPrint + "  ,exitTransPrintGetByte==> "+IminPrintUtils.exitTransPrintGetByte );
        } else {
            processTransQueue();
        }
    }
    // Delivers code to the first callback in callbackList on the main thread; a null head is
    // removed at once without posting. In the posted runnable the head is removed only on code 0,
    // so a failure report leaves it in place for the retry of the same item. Once all transaction
    // items are gone, the whole list is cleared.
    private void notifyResult(int code, String msg) {
        LogUtils.d("IminPrintUtils_Buffer", "printTrans() == 111 callbackList.size()==> " + IminPrintUtils.callbackList.size());
        if (IminPrintUtils.callbackList != null && IminPrintUtils.callbackList.size() > 0) {
            LogUtils.d("IminPrintUtils_Buffer", "printTrans() == 111 ==> "+IminPrintUtils.callbackList.size()+"   " + (IminPrintUtils.callbackList.get(0) != null));
            if (IminPrintUtils.callbackList.get(0) != null) {

                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.d("IminPrintUtils_Buffer", "printTrans() == 222 33==>  " + code+ "  ,callbackList.size()  "+IminPrintUtils.callbackList.size() );
                        // Size and head are checked again because the list can change between
                        // posting and running.
                        if (IminPrintUtils.callbackList.size()>0 && IminPrintUtils.callbackList.get(0) != null) {
                            IminPrintUtils.callbackList.get(0).printResult(code);
                        }
                        if (code == 0 && IminPrintUtils.callbackList.size() > 0) {
                            LogUtils.d("IminPrintUtils_Buffer", "printTrans() == 移除 ==> ");
                            IminPrintUtils.callbackList.remove(0);
                        }
                        // Once no transaction items remain, callbacks still queued are discarded.
                        if (IminPrintUtils.commitTransPrint && IminPrintUtils.transPrintMap.size() == 0 ) {
                            IminPrintUtils.callbackList.clear();
                        }
                    }
                });
            } else {
                IminPrintUtils.callbackList.remove(0);
            }
        }
    }
    // Runs at most one command per pass, and only outside transaction mode and while no command is
    // in flight. The command is only peeked; printCommand removes it after handling, so it stays
    // at the head while it runs.
    private void processNormalQueue() {
        try {
            if (!IminPrintUtils.commitTransPrint) {
                if (!busy) {
                    if (IminPrintUtils.printQueueListNor != null && IminPrintUtils.printQueueListNor.size() > 0) {
                        PrintCommand printCommand = IminPrintUtils.printQueueListNor.peek();
                        if (printCommand != null) {
                            busy = true;
                            printCommand(printCommand);
                        }
                    } else {
                        // Idle backoff when the queue is empty, on top of the 2 ms below and the
                        // 10 ms in run.
                        SystemClock.sleep(50);
                    }
                    SystemClock.sleep(2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // Converts one command into printer bytes by type and sends them through PrintTaskManager;
    // setting types only change PrintTaskManager state and return empty bytes. Types 80 to 82 send
    // a query whose reply arrives later through CommandResultCallback or SerialNumberCallback. The
    // returned bytes are what TransStatusListener collects for a transaction.
    private byte[] printCommand(PrintCommand printCommand) {
        try {
            // Reset so a type that makes no bytes returns an empty array, not the previous
            // command's bytes.
            currentBytes = new byte[0];
            if (IminPrintUtils.isOpenLog == 1) {
                LogUtils.d(TAG, "position:111   " + printCommand.toString());
            }
            switch (printCommand.getType()) {
                case 1: //初始化打印机
                    currentBytes = PrintTaskManager.getInstance().getResetBytes();
                    PrintTaskManager.getInstance().sendBytes(currentBytes);
                    break;
                case 3: //写原始字节
                    currentBytes = printCommand.getBytes();
                    PrintTaskManager.getInstance().sendBytes(currentBytes);
                    break;
                case 4: //对齐设置
                    PrintTaskManager.getInstance().setAlignment(printCommand.getValue());
                    break;
                case 5: //字体大小
                    PrintTaskManager.getInstance().setFontSize(printCommand.getIntParam());
                    break;
                case 6: //打印条形码
                    // Barcode bytes are returned and stored but not passed to sendBytes here.
                    currentBytes = PrintTaskManager.getInstance().printBarcode(printCommand.getBarcodeData());
                    break;
                case 7: //字体样式
                    PrintTaskManager.getInstance().setFontStyle(printCommand.getIntParam());
                    break;
                case 8: //行距
                    PrintTaskManager.getInstance().setLineSpacing(printCommand.getSpacing());
                    break;
                case 9: //缩进
                    PrintTaskManager.getInstance().setIndent(printCommand.getWidthParam());
                    break;
                case 10: //字体缩放
                    PrintTaskManager.getInstance().setFontScale(printCommand.getWidthParam());
                    break;
                case 11: //字符间距
                    PrintTaskManager.getInstance().setCharSpacing(printCommand.getSpacing());
                    break;
                case 12: //下划线
                    PrintTaskManager.getInstance().setUnderline(printCommand.getIntParam());
                    break;
                case 13: //反色
                    PrintTaskManager.getInstance().setInverse(printCommand.getIntParam());
                    break;
                case 14: //双倍宽度
                    PrintTaskManager.getInstance().setDoubleWidth(printCommand.getIntParam());
                    break;

                case 15:   // 添加位图到列中
                    // This case and types 16, 17 and 29 to 32 let PrintTaskManager render a
                    // bitmap, then send it error-diffused at paper width.
                    lastBitmap = PrintTaskManager.getInstance().createColumnsBitmap( printCommand.getColumnIndex(),  printCommand.getColumnWidth(), printCommand.getColumnAlign(), printCommand.getColumnText());
                    LogUtils.d(TAG, "------> printColumnsText 3      " + (lastBitmap == null));
                    currentBytes = getErrorDiffusionBytes(lastBitmap);
                    PrintTaskManager.getInstance().sendBytes(currentBytes);
                    break;

                case 16:
                    lastBitmap = PrintTaskManager.getInstance().createTextBitmap(
                            printCommand.getXPos(),
                            printCommand.getIntParam()
                    );
                    currentBytes = getErrorDiffusionBytes(lastBitmap);
                    PrintTaskManager.getInstance().sendBytes(currentBytes);
                    break;

                case 17:
                    lastBitmap = PrintTaskManager.getInstance().createImageBitmap(
                            printCommand.getXPos(),
                            printCommand.getIntParam()
                    );
                    currentBytes = getErrorDiffusionBytes(lastBitmap);
                    PrintTaskManager.getInstance().sendBytes(currentBytes);
                    break;

                case 18:
                    currentBytes = PrintTaskManager.getInstance().getQrCodeBytes(printCommand.getColumnIndex());
                    PrintTaskManager.getInstance().sendBytes(currentBytes);
                    break;

                case 21:
                case 23:
                case 254:
                    // Compressed, converted, then dithered at paper width with mode 0.
                    lastBitmap = BmpUtils.compressImage(printCommand.getBitmap(), 200); // 压缩
                    lastBitmap = BitmapConverter.convert(lastBitmap); // 转换
                    currentBytes = getDitheredBytesWithWidth(lastBitmap, 0);
                    PrintTaskManager.getInstance().sendBytes(currentBytes);
                    break;

                case 22:
                case 24:
                    // Each bitmap is compressed, converted and dithered on its own and merged into
                    // currentBytes, so the whole list goes out in one send.
                    for (int index = 0; index < printCommand.getBitmapList().size(); index++) {
                        Bitmap tempBitmap = printCommand.getBitmapList().get(index);

                        Bitmap compressedImage = BmpUtils.compressImage(tempBitmap, 200);
                        byte[] bytes = PrinterThread.getDitheredBytesWithWidth(BitmapConverter.convert(compressedImage), 0);
                        currentBytes =  BytesUtil.byteMerger(currentBytes, bytes);
                    }
                    PrintTaskManager.getInstance().sendBytes(currentBytes);
                    break;

                case 26:
                    // Sent as BMP-encoded bytes without dithering; see getBmpBytes for the
                    // scaling.
                    currentBytes = getBmpBytes(printCommand.getBitmap());
                    PrintTaskManager.getInstance().sendBytes(currentBytes);
                    break;
                case 27:
                case 28:
                    lastBitmap = printCommand.getBitmap();
                    lastBitmap = BitmapConverter.convert(lastBitmap);
                    currentBytes = getDitheredBytesWithWidth(lastBitmap, 0);
                    PrintTaskManager.getInstance().sendBytes(currentBytes);
                    break;
                case 29:
                    lastBitmap = PrintTaskManager.getInstance().createScaledBitmap(
                            printCommand.getXPos(),
                            printCommand.getYPos(),
                            printCommand.getHeightParam());
                    currentBytes = getErrorDiffusionBytes(lastBitmap);
                    PrintTaskManager.getInstance().sendBytes(currentBytes);
                    break;
                case 30:
                    lastBitmap = PrintTaskManager.getInstance().createScaledBitmapWithAlign(
                            printCommand.getXPos(),
                            printCommand.getYPos(),
                            printCommand.getHeightParam(),
                            printCommand.getValue());

                    currentBytes = getErrorDiffusionBytes(lastBitmap);
                    PrintTaskManager.getInstance().sendBytes(currentBytes);
                    break;
                case 31:
                    lastBitmap = PrintTaskManager.getInstance().createScaledBitmapFull(
                            printCommand.getXPos(),
                            printCommand.getYPos(),
                            printCommand.getHeightParam(),
                            printCommand.getValue(),
                            printCommand.getDensity());
                    currentBytes = getErrorDiffusionBytes(lastBitmap);
                    PrintTaskManager.getInstance().sendBytes(currentBytes);
                    break;
                case 32:
                    lastBitmap = PrintTaskManager.getInstance().createScaledBitmapDensity(
                            printCommand.getXPos(),
                            printCommand.getYPos(),
                            printCommand.getHeightParam(),
                            printCommand.getDensity());
                    currentBytes = getErrorDiffusionBytes(lastBitmap);
                    PrintTaskManager.getInstance().sendBytes(currentBytes);
                    break;
                case 33:
                    // Only this type uses the three-argument dither and sendRawBytes instead of
                    // sendBytes.
                    lastBitmap = BitmapConverter.convert(printCommand.getBitmap());
                    currentBytes = getDitheredBytes(lastBitmap);
                    PrintTaskManager.getInstance().sendRawBytes(currentBytes);
                    break;
                case 34:
                    lastBitmap = BmpUtils.compressImage(printCommand.getBitmap(), 200);
                    currentBytes = getErrorDiffusionBytesWithWidth(lastBitmap, 0);
                    PrintTaskManager.getInstance().sendBytes(currentBytes);
                    break;
                case 35:
                    lastBitmap = BmpUtils.compressImage(printCommand.getBitmap(), 200);
                    // Types 35 and 36 forward the command's int parameter as the mode where 34 and
                    // 21 pass 0.
                    currentBytes = getErrorDiffusionBytesWithWidth(lastBitmap, printCommand.getIntParam());
                    PrintTaskManager.getInstance().sendBytes(currentBytes);
                    break;
                case 36:
                    lastBitmap = BitmapConverter.convert(BmpUtils.compressImage(printCommand.getBitmap(), 200));
                    currentBytes = getDitheredBytesWithWidth(lastBitmap, printCommand.getIntParam());
                    PrintTaskManager.getInstance().sendBytes(currentBytes);
                    break;
                case 80:
                case 81:
                    // This method does not wait for the reply, so the command is removed and busy
                    // cleared before the result is known.
                    PrintTaskManager.getInstance().sendCommand(new byte[5], printCommand.getBytes(), true, new CommandResultCallback( this, printCommand));
                    break;
                case 82:
                    // Same asynchronous pattern with a 19-byte array in place of the 5-byte one,
                    // false as the third argument and SerialNumberCallback for the reply.
                    PrintTaskManager.getInstance().sendCommand(new byte[19], printCommand.getBytes(), false, new SerialNumberCallback( this, printCommand));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the catch, so a failing command is dropped instead of being peeked again on
        // every pass.
        IminPrintUtils.printQueueListNor.remove(printCommand);
        busy= false;
        return currentBytes;
    }

    // The output width is always the paper width; paperWidth is only logged. The raster mode is
    // passed through unchanged as the last dither argument.
    public static byte[] getDitheredBytesWithWidth(Bitmap bitmap, int mode) {
        // Used only in the log lines below.
        int paperWidth = PrintTaskManager.getPaperWidth();
        LogUtils.d(TAG, "------>返回值 getBitmapByte newWidth " + paperWidth + "     " + bitmap.getWidth());
        LogUtils.d(TAG, "------>返回值 getBitmapByte newWidth 3 " + paperWidth + "     " + bitmap.getWidth());
        return BitmapDither.dither(bitmap, PrintTaskManager.getPaperWidth(), 118, true, mode);
    }
    // Bitmaps wider than the paper are scaled to the paper width rounded up to a multiple of 8,
    // keeping the aspect ratio, then encoded as BMP bytes. Example: paper 570 and a 1000x400
    // bitmap give width (577/8)*8 = 576 and height 400*576/1000 = 230, truncated from 230.4.
    // Narrower bitmaps are encoded unchanged.
    public static byte[] getBmpBytes(Bitmap bitmap) {
        LogUtils.d(TAG, "------>返回值 getBitmapByte1 3      " + bitmap.getWidth());

        int printerWidth = PrintTaskManager.getPaperWidth();
        if (bitmap.getWidth() > printerWidth) {
            int scaledWidth = ((printerWidth + 7) / 8) * 8;
            // Multiplying before dividing keeps the ratio from truncating to zero for bitmaps
            // wider than they are tall.
            int scaledHeight = bitmap.getHeight() * scaledWidth / bitmap.getWidth();
            LogUtils.d(TAG, "------>返回值 getBitmapByte newWidth 2  " + printerWidth + "     " + bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        }
        return BmpUtils.getBMPByte(bitmap);
    }
    
    /**
     * 获取抖动位图字节数据（普通抖动）
     */
    public static byte[] getDitheredBytes(Bitmap bitmap) {
        LogUtils.d(TAG, "------>返回值 getBitmapByte2 3      " + bitmap.getWidth());
        // No mode is chosen here, unlike getDitheredBytesWithWidth.
        return BitmapDither.dither(bitmap, PrintTaskManager.getPaperWidth(), 118);
    }
    
    /**
     * 获取误差扩散位图字节数据
     */
    public static byte[] getErrorDiffusionBytes(Bitmap bitmap) {
        LogUtils.d(TAG, "------>返回值 getBitmapByte2 3      " + bitmap.getWidth());
        // Error diffusion at paper width passes 98 where the dither calls pass 118.
        return BitmapDither.errorDiffusion(bitmap, PrintTaskManager.getPaperWidth(), 98, true);
    }

    // Same as getErrorDiffusionBytes but forwards mode; type 34 passes 0 and type 35 the command's
    // int parameter.
    public static byte[] getErrorDiffusionBytesWithWidth(Bitmap bitmap, int mode) {
        LogUtils.d(TAG, "------>返回值 getBitmapByte2 3      " + bitmap.getWidth());
        return BitmapDither.errorDiffusion(bitmap, PrintTaskManager.getPaperWidth(), 98, true, mode);
    }

    // These static bridges let callback classes in this package reach the private transaction
    // steps; each forwards to the given instance.
    public static byte[] runCommand(PrinterThread thread, PrintCommand printCommand) {
        return thread.printCommand(printCommand);
    }

    public static void finishItem(PrinterThread thread) {
        thread.finishTransItem();
    }

    public static void processTrans(PrinterThread thread) {
        thread.processTransQueue();
    }

    public static void notifyResultOf(PrinterThread thread, int code, String msg) {
        thread.notifyResult(code, msg);
    }
}
