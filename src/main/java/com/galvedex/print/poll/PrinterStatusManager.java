/*
 * Reads the printer's hardware status from device and sysfs files and turns it into a short status
 * string, which statusToIndex can then turn into a slot number. getPrinterStatus picks one reader
 * from the device model. Most readers either join three single-digit pin lines or map one line to
 * a three-character code. readDS2PrinterStatus returns its line unchanged, and readTF2PrintStatus
 * passes its line through parseTF2IOStatus, which reads two more files through isConnectTF2Printer
 * when the line is "error". All readers share the static readEnabled flag, which a failed open, a
 * "111" reading or a model match in statusToIndex turns off, and the static lastStatus, which is
 * used only to log changes.
 */
package com.galvedex.print.poll;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galvedex.print.request.PrintRequest;
import com.galvedex.printerlib.util.LogUtils;
import com.galvedex.printerlib.util.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every reader is static and works only on static state, so no status read needs the object from
 * getInstance.
 */
public class PrinterStatusManager {
    public static final String TAG = "IminPrintUtils_PrinterStatusManager";
    public static final String EXTCON_PRINTER_IO1_STATE_PATH = "/sys/extcon-usb-gpio/printerIO1_state";
    public static final String EXTCON_PRINTER_IO2_STATE_PATH = "/sys/extcon-usb-gpio/printerIO2_state";
    public static final String EXTCON_PRINTER_IO3_STATE_PATH = "/sys/extcon-usb-gpio/printerIO3_state";
    public static final String PRINTER_STATUS_DEV_PATH = "/dev/imin/printer_status";
    public static final String PLATFORM_PRINTER_IO1_STATE_PATH = "/sys/devices/platform/112b1000.usb/printerIO1_state";
    public static final String PLATFORM_PRINTER_IO2_STATE_PATH = "/sys/devices/platform/112b1000.usb/printerIO2_state";
    public static final String PLATFORM_PRINTER_IO3_STATE_PATH = "/sys/devices/platform/112b1000.usb/printerIO3_state";
    public static final String HUB_CONTROL_PRINTER_IO_STATUS_PATH = "/sys/devices/platform/soc@3000000/soc@3000000:hub_control/printer_io_status";
    public static final String PRINTER_IO_STATUS_PATH = "/sys/devices/platform/printer/printer_io_status";
    public static final int TIMEOUT_MS = 1000;
    public static PrinterStatusManager instance;
    public List<PrinterStatusListener> statusListeners = new ArrayList<>();
    public int statusCode;
    /**
     * Starts as "", so readD4StatusValue and readV3IOStatus log the first reading only when it is
     * not empty. No return value depends on this field.
     */
    public static String lastStatus = "";
    public static final String CONNECTED_FLAG_VALUE = "1";
    public static final String POGOPIN_DET_STATUS_PATH = "/sys/devices/platform/iMin/pogopin_det_status";
    public static final String USB_SW_PATH = "/sys/devices/platform/iMin/usb_sw";
    /**
     * Once a reader sees an "open failed" error, or readV3IOStatus reads "111", or statusToIndex
     * matches a D1 or Max model, every reader that checks this flag returns "" from then on.
     * Nothing in this class sets it back to true.
     */
    public static volatile boolean readEnabled = true;

    /**
     * Three-character strings of '0' and '1', one character per pin, in the order the readers join
     * them. "101" has no constant and is written inline where it is needed.
     */
    public static final String STATUS_CODE_000 = "000";
    public static final String STATUS_CODE_001 = "001";
    public static final String STATUS_CODE_010 = "010";
    public static final String STATUS_CODE_011 = "011";
    public static final String STATUS_CODE_100 = "100";
    public static final String STATUS_CODE_110 = "110";
    public static final String STATUS_CODE_111 = "111";

    /**
     * Slot numbers returned by statusToIndex. SLOT_0 and SLOT_4 are also provisional values in its
     * second switch, where SLOT_0 becomes SLOT_6 or -1.
     */
    public static final int SLOT_0 = 0;
    public static final int SLOT_3 = 3;
    public static final int SLOT_5 = 5;
    public static final int SLOT_7 = 7;
    public static final int SLOT_4 = 4;
    public static final int SLOT_6 = 6;

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static PrinterStatusManager getInstance() {
        if (instance == null) {
            instance = new PrinterStatusManager();
        }
        return instance;
    }

    public PrinterStatusManager() {
    }

    /**
     * 获取打印机状态
     */
    public static String getPrinterStatus() {
        // The checks run in this order and the first match wins: first the model id from Utils,
        // then Build.MODEL prefixes. A device that matches none of them falls to the three-pin
        // reader readV3IOStatus. The result is a reader's string, or "" when reading is disabled
        // or fails.
        if (Utils.getModelId().contains("P4")) {
            return readD4StatusValue();
        } else if (Build.MODEL.startsWith("I23D")) {
            return readW27ProIOStatus();
        } else if (Build.MODEL.startsWith("I24D")) {
            return readDS2PrinterStatus();
        } else if (Build.MODEL.startsWith("I24T")) {
            return readTF2PrintStatus();
        } else {
            return readV3IOStatus();
        }
    }

    @SuppressLint("LongLogTag")
    public static String readD4StatusValue() {
        // A disabled flag skips the file entirely. Each call opens the status node again and reads
        // only its first line.
        if (!readEnabled) {
            return "";
        }
        BufferedReader bufferedReader = null;
        String value = "";
        try {
            bufferedReader = new BufferedReader(new FileReader(PRINTER_STATUS_DEV_PATH));
            value = bufferedReader.readLine();
        } catch (Exception e) {
            Log.d(TAG, " readD4StatusValue Exception=====》  " + e.getMessage());
            // Only an exception whose message contains "open failed" disables later reads. Any
            // other exception returns "" for this call alone.
            if (!Utils.isEmpty(e.getMessage()) && e.getMessage().contains("open failed")) {
                readEnabled = false;
            }
            return "";
        } finally {
            // When close throws, this return in finally replaces the method's result with "", even
            // though a value was already read.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    Log.d(TAG, " readD4StatusValue Exception1=====》  " + e.getMessage());
                    return "";
                }
            }
        }
        String status = "";
        if (!Utils.isEmpty(value)) {
            // Maps the single digit 0–6 to its three-bit binary form, for example "3" gives "011".
            // Any other value, such as "7", leaves status as "".
            switch (value) {
                case "0":
                    status = STATUS_CODE_000;
                    break;
                case "1":
                    status = STATUS_CODE_001;
                    break;
                case "2":
                    status = STATUS_CODE_010;
                    break;
                case "3":
                    status = STATUS_CODE_011;
                    break;
                case "4":
                    status = STATUS_CODE_100;
                    break;
                case "5":
                    status = "101";
                    break;
                case "6":
                    status = STATUS_CODE_110;
                    break;
            }
        }
        // lastStatus is shared by all readers and is compared only so the log is written when the
        // value changes.
        if (!lastStatus.equals(status)) {
            lastStatus = status;
            LogUtils.d(TAG, " readD4StatusValue value=====》  " + status + "  ");
        }
        return status;
    }

    public static String readW27ProIOStatus() {
        // Reads the three pin files one after another. If any open or read throws, the rest are
        // skipped and "" is returned, and an "open failed" message also disables later reads.
        if (!readEnabled) {
            return "";
        }
        String IO1 = "";
        String IO2 = "";
        String IO3 = "";
        BufferedReader bufferedReader1 = null;
        BufferedReader bufferedReader2 = null;
        BufferedReader bufferedReader3 = null;
        try {
            // Each reader is created just before its read. If the second open fails,
            // bufferedReader3 stays null and the finally block skips it.
            bufferedReader1 = new BufferedReader(new FileReader(PLATFORM_PRINTER_IO1_STATE_PATH));
            IO1 = bufferedReader1.readLine();
            bufferedReader2 = new BufferedReader(new FileReader(PLATFORM_PRINTER_IO2_STATE_PATH));
            IO2 = bufferedReader2.readLine();
            bufferedReader3 = new BufferedReader(new FileReader(PLATFORM_PRINTER_IO3_STATE_PATH));
            IO3 = bufferedReader3.readLine();
        } catch (Exception e) {
            e.printStackTrace();
            if (!Utils.isEmpty(e.getMessage()) && e.getMessage().contains("open failed")) {
                readEnabled = false;
            }
            return "";
        } finally {
            if (bufferedReader1 != null) {
                try {
                    bufferedReader1.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            if (bufferedReader2 != null) {
                try {
                    bufferedReader2.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            if (bufferedReader3 != null) {
                try {
                    bufferedReader3.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
        }
        // The three pin values are joined in IO1, IO2, IO3 order, for example "0" + "1" + "1"
        // gives "011".
        String status = IO1 + "" + IO2 + "" + IO3;
        // Unlike readD4StatusValue, lastStatus is assigned on every call rather than only on a
        // change. The logging works the same way.
        if (!TextUtils.equals(lastStatus, status)) {
            LogUtils.d(TAG, "readW27ProIOStatus value=====》  " + status);
        }
        lastStatus = status;
        return status;
    }

    public static String readDS2PrinterStatus() {
        if (!readEnabled) {
            return "";
        }
        BufferedReader bufferedReader1 = null;
        String IO = "";
        try {
            // The line is returned exactly as read, with no trimming and no mapping to a
            // three-character code.
            bufferedReader1 = new BufferedReader(new FileReader(HUB_CONTROL_PRINTER_IO_STATUS_PATH));
            IO = bufferedReader1.readLine();
            // A null line, as from an empty file, gives "" and leaves lastStatus as it was.
            if (IO != null) {
                if (!TextUtils.equals(lastStatus, IO)) {
                    LogUtils.d(TAG, " readDS2PrinterStatus value=====》  " + IO);
                }
                lastStatus = IO;
                return IO;
            } else {
                return "";
            }
        } catch (Exception e) {
            // After logging, control runs the finally block and then reaches the final return "".
            e.printStackTrace();
            if (!Utils.isEmpty(e.getMessage()) && e.getMessage().contains("open failed")) {
                readEnabled = false;
            }
        } finally {
            // Java lets a return in finally override one from the try block. A close failure
            // therefore turns an IO value that was already read into "".
            if (bufferedReader1 != null) {
                try {
                    bufferedReader1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }
            }
        }
        return "";
    }

    public static String readTF2PrintStatus() {
        if (!readEnabled) {
            return "";
        }
        BufferedReader bufferedReader1 = null;
        String IO = "";
        try {
            // The raw line goes through parseTF2IOStatus. The result is "", "disconnect", "000" or
            // a three-digit binary string.
            bufferedReader1 = new BufferedReader(new FileReader(PRINTER_IO_STATUS_PATH));
            IO = bufferedReader1.readLine();
            // This reader never updates lastStatus, so it logs every line it reads.
            if (IO != null) {
                LogUtils.d(TAG, " readTF2PrintStatus readLine value=====》  " + IO);
                IO = parseTF2IOStatus(IO);
                return IO;
            } else {
                return "";
            }
        } catch (Exception e) {
            LogUtils.d(TAG, " readTF2PrintStatus BufferedReader e.printStackTrace()");
            e.printStackTrace();
            if (!Utils.isEmpty(e.getMessage()) && e.getMessage().contains("open failed")) {
                readEnabled = false;
            }
        } finally {
            if (bufferedReader1 != null) {
                try {
                    bufferedReader1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }
            }
        }
        return "";
    }

    public static String parseTF2IOStatus(String IO) {
        // IO must not be null. readTF2PrintStatus calls this only with a line that readLine
        // returned as non-null.
        if (IO.isEmpty()) {
            return "";
        }
        // "disconnect" is matched after trimming, but "error" is matched only as the exact
        // untrimmed line.
        if ("disconnect".equals(IO.trim())) {
            return IO.trim();
        } else if ("error".equals(IO) && isConnectTF2Printer()) {
            return "000";
        } else if ("error".equals(IO) && !isConnectTF2Printer()) {
            return "";
        }

        // The split is on a single space. A leading space makes array[0] empty, and the hex parse
        // below then throws.
        String[] array = IO.split(" ");
        // Only the low three bits of the first space-separated token, read as hex, are kept and
        // printed as a zero-padded binary string. For example, "1d" gives 29 & 7 = 5, then "101";
        // "2" gives "010". A first token that is not hex throws NumberFormatException, which
        // readTF2PrintStatus catches and turns into "".
        int lowThreeBits = Integer.parseInt(array[0], 16) & 0x7;
        // toBinaryString gives at most three digits for a value from 0 to 7. Parsing those digits
        // as decimal and formatting with %03d pads them on the left with zeros, so 1 becomes "1"
        // and then "001".
        IO = String.format("%03d", Integer.parseInt(Integer.toBinaryString(lowThreeBits)));
        LogUtils.d(TAG, "parseTF2IOStatus lowThreeBitsStr = " + IO);

        return IO;
    }

    public static boolean isConnectTF2Printer() {
        try {
            // Both files are read before any check, so each call reads two files even when the
            // first result is empty.
            String pogoPinDetStatus = checkTF2PrinterStatus();
            String usbSW = getTF2USBStatus();
            if (Utils.isEmpty(pogoPinDetStatus)) {
                return false;
            }
            // The length check runs before spaces are removed. "1 " passes it, becomes "1", and
            // charAt(1) then throws, which the catch turns into false.
            if (pogoPinDetStatus.length() <= 1) {
                return false;
            }
            if (Utils.isEmpty(usbSW)) {
                return false;
            }
            // Spaces are removed only after the length check. charAt(1) therefore indexes the
            // string without spaces, not the raw line.
            String status = pogoPinDetStatus.replace(" ", "");
            LogUtils.d(TAG, " isConnectTF2Printer  ==> " + status);
            // Connected only when the second non-space character is '0' and usb_sw reads exactly
            // "1". For example, "1 0" becomes "10", which gives '0'.
            char secondChar = status.charAt(1);
            LogUtils.d(TAG, " isConnectTF2Printer secondChar ==> " + secondChar);
            return secondChar == '0' && usbSW.equals(CONNECTED_FLAG_VALUE);
        } catch (Exception e) {
            LogUtils.d(TAG, "isConnectTF2Printer error " + e.getMessage());
            return false;
        }
    }

    public static String checkTF2PrinterStatus() {
        // Unlike the status readers, this neither checks readEnabled nor clears it on failure. Any
        // error gives "".
        BufferedReader bufferedReader1 = null;
        try {
            // The line is returned untrimmed, and isConnectTF2Printer removes the spaces itself.
            bufferedReader1 = new BufferedReader(new FileReader(POGOPIN_DET_STATUS_PATH));
            String status = bufferedReader1.readLine();
            if (status != null) {
                LogUtils.d(TAG, " checkTF2PrinterStatus readLine value=====》  " + status);
                return status;
            } else {
                return "";
            }
        } catch (Exception e) {
            LogUtils.d(TAG, " checkTF2PrinterStatus  e.printStackTrace()" + e.getMessage());
        } finally {
            if (bufferedReader1 != null) {
                try {
                    bufferedReader1.close();
                } catch (IOException e) {
                    LogUtils.d(TAG, " checkTF2PrinterStatus  1 e.printStackTrace()" + e.getMessage());
                }
            }
        }
        return "";
    }

    /**
     * Same rules as checkTF2PrinterStatus: "" on a missing line or any error, and readEnabled is
     * untouched.
     */
    public static String getTF2USBStatus() {
        BufferedReader bufferedReader1 = null;

        try {
            // The line is returned untrimmed. isConnectTF2Printer needs it to be exactly
            // CONNECTED_FLAG_VALUE, so a line with extra spaces counts as not connected.
            bufferedReader1 = new BufferedReader(new FileReader(USB_SW_PATH));
            String status = bufferedReader1.readLine();
            if (status != null) {
                LogUtils.d(TAG, " getTF2USBStatus readLine value=====》  " + status);
                return status;
            } else {
                return "";
            }
        } catch (Exception e) {
            LogUtils.d(TAG, " getTF2USBStatus  e.printStackTrace()" + e.getMessage());
        } finally {
            if (bufferedReader1 != null) {
                try {
                    bufferedReader1.close();
                } catch (IOException e) {
                    LogUtils.d(TAG, " getTF2USBStatus  1 e.printStackTrace()" + e.getMessage());
                }
            }
        }

        return "";
    }

    @SuppressLint("LongLogTag")
    public static String readV3IOStatus() {
        // Follows the same read-and-close pattern as readW27ProIOStatus, but on another set of pin
        // files, with the optional order flip and the "111" cutoff below.
        if (!readEnabled) {
            return "";
        }
        String IO1 = "";
        String IO2 = "";
        String IO3 = "";
        BufferedReader bufferedReader1 = null;
        BufferedReader bufferedReader2 = null;
        BufferedReader bufferedReader3 = null;
        try {
            // The three files are read in pin order whatever PrintRequest.isReversed() returns.
            // Only the order in which they are joined changes later.
            bufferedReader1 = new BufferedReader(new FileReader(EXTCON_PRINTER_IO1_STATE_PATH));
            IO1 = bufferedReader1.readLine();
            bufferedReader2 = new BufferedReader(new FileReader(EXTCON_PRINTER_IO2_STATE_PATH));
            IO2 = bufferedReader2.readLine();
            bufferedReader3 = new BufferedReader(new FileReader(EXTCON_PRINTER_IO3_STATE_PATH));
            IO3 = bufferedReader3.readLine();
        } catch (Exception e) {
            Log.d(TAG, " readV3IOStatus Exception=====》  " + e.getMessage());
            if (!Utils.isEmpty(e.getMessage()) && e.getMessage().contains("open failed")) {
                readEnabled = false;
            }
            return "";
        } finally {
            // As in the other readers, a close failure here returns "" from finally and discards
            // the pins already read.
            if (bufferedReader1 != null) {
                try {
                    bufferedReader1.close();
                } catch (Exception e) {
                    Log.d(TAG, " readV3IOStatus Exception=====》  " + e.getMessage());
                    return "";
                }
            }
            if (bufferedReader2 != null) {
                try {
                    bufferedReader2.close();
                } catch (Exception e) {
                    Log.d(TAG, " readV3IOStatus Exception=====》  " + e.getMessage());
                    return "";
                }
            }
            if (bufferedReader3 != null) {
                try {
                    bufferedReader3.close();
                } catch (Exception e) {
                    Log.d(TAG, " readV3IOStatus Exception=====》  " + e.getMessage());
                    return "";
                }
            }
        }
        String value;
        // When PrintRequest.isReversed() is true, the pin order is flipped. Pins 1, 0, 0 then give
        // "001" instead of "100".
        if (PrintRequest.isReversed()) {
            value = IO3 + "" + IO2 + "" + IO1;
        } else {
            value = IO1 + "" + IO2 + "" + IO3;
        }
        if (!lastStatus.equals(value)) {
            lastStatus = value;
            LogUtils.d(TAG, " readV3IOStatus 11111 value=====》  " + value + "  ");
        }
        // "111" turns off every later read and reports "". lastStatus was already set above, so
        // the log still shows "111" once.
        if (value.equals("111")) {
            readEnabled = false;
            return "";
        }
        return value;
    }

    /**
     * Maps a three-character status to a slot index. "001" gives 7, "010" gives 5 and "011" gives
     * 3. Null or empty input gives -1, and any other string, including "101", gives 99.
     */
    public static int statusToIndex(String value) {
        // The -1 for missing input is the same value the second stage gives for "111" and for
        // disabled models, so a caller cannot tell these cases apart by the result.
        if (Utils.isEmpty(value)) {
            return -1;
        }
        int status;
        // The first stage maps each code to a provisional slot. Only "000" returns at once. Every
        // other code, known or not, goes on to the second switch.
        switch (value) {
            case "110":
                status = PrinterStatusManager.SLOT_0;
                break;
            case "100":
                status = PrinterStatusManager.SLOT_4;
                break;
            case "001":
                status = PrinterStatusManager.SLOT_7;
                break;
            case "010":
                status = PrinterStatusManager.SLOT_5;
                break;
            case "011":
                status = PrinterStatusManager.SLOT_3;
                break;
            case "000":
                return PrinterStatusManager.SLOT_0;
            case "111":
                status = PrinterStatusManager.SLOT_6;
                break;
            default:
                status = 99;
                break;
        }
        // Second stage of the mapping. "000" returned SLOT_0 directly and skips this stage, but
        // "110" also lands in SLOT_0 and is remapped to SLOT_6. For example, "110" gives 6 on most
        // models, while on "D1" it gives -1 and stops all later reads.
        switch (status) {
            case SLOT_0:
                status = PrinterStatusManager.SLOT_6;
                // The condition is true for an exact match on one of three model names, or for any
                // model containing the listed substring in either capitalisation. It calls
                // Utils.getModel() once per comparison until one matches.
                if (Utils.getModel().equals("D1") || (Utils.getModel().equals("D1-Pro") ||
                        (Utils.getModel().equals("D1 Pro") || (Utils.getModel().contains("Max") ||
                                (Utils.getModel().contains("MAX")))))) {
                    readEnabled = false;
                    status = -1;
                }
                break;
            // "100" keeps SLOT_4 unless the same model check matches, in which case it gives -1
            // and turns off every later read.
            case SLOT_4:
                status = SLOT_4;
                if (Utils.getModel().equals("D1") || (Utils.getModel().equals("D1-Pro") ||
                        (Utils.getModel().equals("D1 Pro") || (Utils.getModel().contains("Max") ||
                                (Utils.getModel().contains("MAX")))))) {
                    readEnabled = false;
                    status = -1;
                }
                break;
            case SLOT_6:
                // "111" always ends as -1 here, whatever the model.
                status = -1;
                if (Utils.getModel().equals("D1") || (Utils.getModel().equals("D1-Pro") ||
                        (Utils.getModel().equals("D1 Pro") || (Utils.getModel().contains("Max") ||
                                (Utils.getModel().contains("MAX")))))) {
                    readEnabled = false;
                    status = -1;
                }
                break;
        }
        // A first-stage value other than SLOT_0, SLOT_4 or SLOT_6 passes through unchanged. So 7,
        // 5, 3 and the fallback 99 reach the caller as they are, and readEnabled is not touched.
        return status;
    }
}
