package com.galvedex.printerlib;

import com.galvedex.print.command.PrintCommand;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state the print threads share with the caller.
 */
public class IminPrintUtils {
    /**
     * Commands PrinterThread runs in order, outside transaction mode.
     */
    public static final Queue<PrintCommand> printQueueListNor = new ConcurrentLinkedQueue<>();
    /**
     * Transaction mode: set by the caller once transIdList and transPrintMap hold a transaction;
     * exitTransPrint asks PrinterThread to leave the mode when every transaction is printed.
     */
    public static volatile boolean commitTransPrint = false;
    public static volatile boolean exitTransPrint = false;
    public static volatile boolean exitTransPrintGetByte = false;
    public static final List<String> transIdList = new CopyOnWriteArrayList<>();
    public static final Map<String, List<PrintCommand>> transPrintMap = new ConcurrentHashMap<>();
    /**
     * One callback a transaction, in transIdList's order.
     */
    public static final List<TransCallback> callbackList = new CopyOnWriteArrayList<>();
    public static int isOpenLog = 0;
    public static volatile String serialNumber = "";
    public static volatile int printerStatus = -1;

    public interface TransCallback {
        /**
         * @param code 0 printed; 1 overheating; 2 or 3 out of paper, cover open or another error;
         *             -1 the printer did not answer
         */
        void printResult(int code);
    }

    /**
     * The bytes that open a ticket: ESC @.
     */
    public static byte[] startPrintTicket() {
        return new byte[]{0x1B, 0x40};
    }

    public static void setPrinterStatus(int status) {
        printerStatus = status;
    }
}
