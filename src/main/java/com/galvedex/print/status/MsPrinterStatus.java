/*
 * Decodes one printer status byte into the int codes used by the print layer, mostly by testing
 * groups of bits with masks. The main decoder tests the masks in a fixed order, so the first group
 * whose bits are all set decides the code. Helper methods split the same tests by area, and others
 * return three-byte status commands. getPrinterStatus ignores its request and returns
 * PrintTaskManager's current status.
 */
package com.galvedex.print.status;

import android.os.Build;
import android.util.Log;

import com.galvedex.print.request.PrintRequest;
import com.galvedex.print.thread.PrintTaskManager;

/**
 * Status reader for the MsPrinter model.
 */
public class MsPrinterStatus implements StatusReader {
    public static final String TAG = "MsPrinter";

    /**
     * Earlier tests take precedence over later ones. For example, 0x08 passes every exclusion and
     * hits the mask 8, giving 4; 0x60 passes the exclusions and matches 96 in full, giving 7.
     * Negative bytes keep their high bits, so (byte)0xFF matches 0x56 and gives 3.
     */
    public int parseStatusByte(byte statusByte) {
        if ((statusByte & 0x56) == 86) {
            Log.d(TAG, "CheckStatus2= //// 222  " + statusByte);
            return 3;
        } else {
            Log.d(TAG, "CheckStatus2= //// 111  " + statusByte);
            // Any byte with bit 4 set, or fully matching 86, 145 or 118, goes to the final else
            // branch and yields 3.
            if ((statusByte & 4) != 4 && (statusByte & (86)) != 86
                    && (statusByte & 145) != 145 && (statusByte & (118)) != 118) {
                if ((statusByte & 8) == 8) {
                    return 4;
                } else if ((statusByte & 96) == 96 || (statusByte & (114)) == 114) {
                    return 7;
                } else if ((statusByte & (64)) == 64 || (statusByte & (82)) == 82) {
                    return 5;
                } else if ((statusByte & 22) == 22) {
                    Log.d(TAG, "CheckStatus2= //// 222 111 " + (statusByte & 22));
                    return 0;
                } else if ((statusByte & 32) == 32) {
                    return 6;
                } else {
                    Log.d(TAG, "CheckStatus2= //// 222  " + statusByte);
                    if ((statusByte & 12) == 12) {
                        return 8;
                    }
                    return 0;
                }
            } else {
                return 3;
            }
        }
    }

    /**
     * Keeps 0, 1, 3, 7 and 8 as they are and maps every other code to 99.
     */
    private int mapStatusCode(int statusCode) {
        int code;
        switch (statusCode) {
            case 0:
                code = 0;
                break;
            case 1:
                code = 1;
                break;
            case 3:
                code = 3;
                break;
            case 7:
                code = 7;
                break;
            case 8:
                code = 8;
                break;
            default:
                code = 99;
                break;
        }
        return code;
    }

    @Override
    public int getPrinterStatus(PrintRequest request) {
        Log.d(TAG, " 获取打印状态 getPrinterStatus=   " + Build.MODEL);
        return PrintTaskManager.getInstance().getPrinterStatus();
    }

    /**
     * Each call returns a new array, so callers can change it freely; the four builders differ
     * only in the last byte, 1 to 4.
     */
    private byte[] buildStatusCmd1() {
        return new byte[]{0x10, 0x04, 0x01};
    }

    private byte[] buildStatusCmd2() {
        return new byte[]{0x10, 0x04, 0x02};
    }

    private byte[] buildStatusCmd3() {
        return new byte[]{0x10, 0x04, 0x03};
    }

    private byte[] buildStatusCmd4() {
        return new byte[]{0x10, 0x04, 0x04};
    }

    /**
     * Returns 0 only when all three bits of 0x16 are set; for example, 0x14 gives 2.
     */
    private int checkPaperBit(byte statusByte) {
        if ((statusByte & 0x16) != 22) {
            return 2;
        }
        return 0;
    }

    /**
     * Tests bit 4 or the full mask 86 before 114, so a byte matching both gives 3.
     */
    private int checkCoverBit(byte statusByte) {
        if ((statusByte & 4) == 4 || (statusByte & (86)) == 86) {
            return 3;
        }
        if ((statusByte & 114) == 114) {
            return 7;
        }
        return 0;
    }

    private int checkHeadBit(byte statusByte) {
        if ((statusByte & 8) == 8) {
            return 4;
        }
        if ((statusByte & (64)) == 64) {
            return 5;
        }
        if ((statusByte & 32) == 32) {
            return 6;
        }
        return 0;
    }

    private int checkErrorBit(byte statusByte) {
        if ((statusByte & 96) == 96) {
            return 7;
        }
        if ((statusByte & 12) == 12) {
            return 8;
        }
        return 0;
    }

    
}
