package com.galvedex.print.barcode;

import android.text.TextUtils;

import com.galvedex.printerlib.util.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * @description: Barcode command construction utility class
 */
public class BarcodeCommandBuilder {

    /**
     * This one tag is shared by every builder in this class, not only the QR one.
     */
    public static final String LOG_TAG = "IminPrintUtils_QRCodeByte";


    /**
     * Constructing a PDF417 2D barcode command
     *
     * @param content          PDF417 2D barcode text
     * @param columns          PDF417 number of symbol columns [0,30]
     * @param rows             PDF417 number of symbol rows [3,90]
     * @param size             PDF417 module width (unit dot) [1,8], recommended value: 2
     * @param heightMultiplier PDF417 Symbol height multiplier (relative to module width) ,
     *                         the default value is the proportion of module width [1,8], recommended value: 2
     * @param correctRate      PDF417 error correction level [1,40] [48,56]
     * @param option           0 Basic code  1  Truncated code
     * @return PDF417 2-dimensional code command
     */
    public static byte[] buildPdf417Command(String content, int columns, int rows, int size,
                                            int heightMultiplier, int correctRate, int option) {
        // The number of PDF417 symbol columns
        byte[] bSymbolCol = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x41, 0x00};
        // Out-of-range values are not rejected. The command keeps its default byte, so bad input
        // still yields a complete buffer.
        if (columns >= 0 && columns <= 30) {
            bSymbolCol = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x41, (byte) columns};
        }

        // The number of PDF417 symbol rows
        byte[] bSymbolRows = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x42, 0x00};
        if (rows >= 3 && rows <= 90) {
            bSymbolRows = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x42, (byte) rows};
        }

        // PDF417 module width (recommended value: 2)
        byte[] bModWidth = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x43, 0x02};
        if (size >= 1 && size <= 8) {
            bModWidth = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x43, (byte) size};
        }

        // PDF417 Symbol height multiplier (relative to module width)
        // The default value is the proportion of module width (recommended value: 2)
        byte[] bHeightFactor = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x44, 0x02};
        if (heightMultiplier >= 1 && heightMultiplier <= 8) {
            bHeightFactor = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x44, (byte) heightMultiplier};
        }

        // PDF417 size / error correction
        byte[] bSelectECC = new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x30, 0x45, 0x31, 0x01};
        // The byte before the level depends on the range: 0x31 for [1,40] and 0x30 for [48,56].
        // Any other value keeps 0x31 with level 1.
        if (correctRate >= 1 && correctRate <= 40) {
            bSelectECC = new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x30, 0x45, 0x31, (byte) correctRate};
        } else if (correctRate >= 48 && correctRate <= 56) {
            // Values 41 to 47 and above 56 match neither branch and fall back to the default
            // above.
            bSelectECC = new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x30, 0x45, 0x30, (byte) correctRate};
        }

        // PDF417 Basic code and truncation code selection
        byte[] bOptionNonPrint = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x46, 0x00};
        // Any option other than 1, including negatives, selects 0x00.
        if (option == 1) {
            bOptionNonPrint = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x46, 0x01};
        }

        // Set the data of the PDF417
        byte[] data = getPdf417DataBytes(content);

        // Print PDF417
        byte bCmd[] = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x51, 0x30};

        // The trailing 8 is bCmd.length, written as a literal. If the print command changes size,
        // this must change with it, or the last arraycopy overruns the buffer.
        byte[] buffer = new byte[bSymbolCol.length + bSymbolRows.length + bModWidth.length + bHeightFactor.length
                + bSelectECC.length + bOptionNonPrint.length + data.length + 8];

        // Blocks are laid out as settings first, then stored data, then the print command. Each
        // offset is the running sum of the lengths before it. Print must come last so it acts on
        // the data just stored.
        System.arraycopy(bSymbolCol, 0, buffer, 0, bSymbolCol.length);
        System.arraycopy(bSymbolRows, 0, buffer, bSymbolCol.length, bSymbolRows.length);
        System.arraycopy(bModWidth, 0, buffer, bSymbolCol.length + bSymbolRows.length, bModWidth.length);
        System.arraycopy(bHeightFactor, 0, buffer, bSymbolCol.length + bSymbolRows.length + bModWidth.length, bHeightFactor.length);
        System.arraycopy(bSelectECC, 0, buffer, bSymbolCol.length + bSymbolRows.length + bModWidth.length + bHeightFactor.length, bSelectECC.length);
        System.arraycopy(bOptionNonPrint, 0, buffer, bSymbolCol.length + bSymbolRows.length + bModWidth.length + bHeightFactor.length + bSelectECC.length, bOptionNonPrint.length);
        System.arraycopy(data, 0, buffer, bSymbolCol.length + bSymbolRows.length + bModWidth.length + bHeightFactor.length + bSelectECC.length + bOptionNonPrint.length, data.length);
        System.arraycopy(bCmd, 0, buffer, bSymbolCol.length + bSymbolRows.length + bModWidth.length + bHeightFactor.length + bSelectECC.length + bOptionNonPrint.length + data.length, bCmd.length);
        // The whole command, including the encoded content, is written to the debug log.
        LogUtils.d(LOG_TAG, "printPDF417 bCmd = " + Arrays.toString(buffer));
        return buffer;
    }

    /**
     * Construct max code 2D code command
     *
     * @param content Max Code 2D Code Text
     * @param mode    Max Code 2D Code Encoding Mode [50,54] The default value is 50
     * @return max code 2D code commands
     */
    public static byte[] buildMaxiCodeCommand(String content, int mode) {
        // Maximum Code 2D Code Encoding Mode
        byte[] bCharEncodingMode = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x32, 0x41, 0x32};
        // Modes outside [50,54] keep 0x32.
        if (mode >= 50 && mode <= 54) {
            bCharEncodingMode = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x32, 0x41, (byte) mode};
        }

        // Set the data for the max code 2D code
        byte[] data = getMaxiCodeDataBytes(content);

        // Print max code 2D code
        byte bCmd[] = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x32, 0x51, 0x30};

        // Both MaxiCode and Aztec size the buffer from the arrays' own lengths, so their blocks
        // can change size without edits here.
        byte[] buffer = new byte[bCharEncodingMode.length + data.length + bCmd.length];

        System.arraycopy(bCharEncodingMode, 0, buffer, 0, bCharEncodingMode.length);
        System.arraycopy(data, 0, buffer, bCharEncodingMode.length, data.length);
        System.arraycopy(bCmd, 0, buffer, bCharEncodingMode.length + data.length, bCmd.length);
        LogUtils.d(LOG_TAG, "printMaxiCode bCmd = " + Arrays.toString(buffer));
        return buffer;
    }

    /**
     * Constructing an Aztec Code command
     *
     * @param content     Aztec code text
     * @param symbolType  The symbol type of Aztec code [0,1], [48,49].The default value is [48]
     * @param symbolSize  Aztec code size [0,4]/[4,32].The default value is [0]
     * @param layerNum    Number of layers [2,16].The default value is [3]
     * @param correctRate Error correction percentage [5,95].The default value is [23]
     * @return Aztec code command
     */
    public static byte[] buildAztecCommand(String content, int symbolType, int symbolSize, int layerNum, int correctRate) {
        // Symbol type, size
        byte[] bSymbolTypeSize = new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x35, 0x42, 0x00, 0x00};
        // symbolType values other than 0, 1, 48 and 49 leave both type and size at 0x00.
        if (symbolType == 0 || symbolType == 48) {
            // The allowed size depends on the type. Types 0/48 accept 0 or [4,32]; types 1/49
            // accept [0,4]. Sizes that do not fit become 0 while the type is kept.
            if (symbolSize == 0 || (symbolSize >= 4 && symbolSize <= 32)) {
                bSymbolTypeSize = new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x35, 0x42, (byte) symbolType, (byte) symbolSize};
            } else {
                bSymbolTypeSize = new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x35, 0x42, (byte) symbolType, 0x00};
            }
        } else if (symbolType == 1 || symbolType == 49) {
            if (symbolSize >= 0 && symbolSize <= 4) {
                bSymbolTypeSize = new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x35, 0x42, (byte) symbolType, (byte) symbolSize};
            } else {
                bSymbolTypeSize = new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x35, 0x42, (byte) symbolType, 0x00};
            }
        }

        // Aztec code number of layers
        byte[] bNumberOfLayers = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x35, 0x43, 0x03};
        if (layerNum >= 2 && layerNum <= 16) {
            bNumberOfLayers = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x35, 0x43, (byte) layerNum};
        }

        // Aztec code error correction percentage
        byte[] bCorrectionPercentage = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x35, 0x45, 0x17};
        // Values outside [5,95] keep 0x17, which is 23 and matches the documented default.
        if (correctRate >= 5 && correctRate <= 95) {
            bCorrectionPercentage = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x35, 0x45, (byte) correctRate};
        }

        // Set Aztec code data
        byte[] data = getAztecCodeDataBytes(content);

        // Instructions for printing Aztec codes
        byte bCmd[] = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x35, 0x51, 0x30};

        byte[] buffer = new byte[bSymbolTypeSize.length + bNumberOfLayers.length + bCorrectionPercentage.length +
                data.length + bCmd.length];

        System.arraycopy(bSymbolTypeSize, 0, buffer, 0, bSymbolTypeSize.length);
        System.arraycopy(bNumberOfLayers, 0, buffer, bSymbolTypeSize.length, bNumberOfLayers.length);
        System.arraycopy(bCorrectionPercentage, 0, buffer,
                bSymbolTypeSize.length + bNumberOfLayers.length, bCorrectionPercentage.length);
        System.arraycopy(data, 0, buffer,
                bSymbolTypeSize.length + bNumberOfLayers.length + bCorrectionPercentage.length, data.length);
        System.arraycopy(bCmd, 0, buffer,
                bSymbolTypeSize.length + bNumberOfLayers.length + bCorrectionPercentage.length +
                        data.length, bCmd.length);
        LogUtils.d(LOG_TAG, "printAztecCode bCmd = " + Arrays.toString(buffer));
        return buffer;
    }

    /**
     * Constructing the DataMatrix code command
     *
     * @param content             DataMatrix code text
     * @param symbolShape         symbol shape 0:Square shape, automatically select the DataMatrix size  1:Rectangular shape
     * @param symbolWidthHeight   height                                                               width
     * @param dataMatrixSymbolSize data size                                                           size
     *                             symbolShape                                                         symbolWidthHeight                                                   dataMatrixSymbolSize     value
     *                             Square code                                                              0、10、12、14、16、18、20、22、24、26、32、36、40、44、48      0、10、12、14、16、18、20、22、24、26、32、36、40、44、48
     *                             Rectangular code                                                         8                                                        0、18、32
     *                             Rectangular code                                                         12                                                       0、26、36
     *                             Rectangular code                                                         16                                                       0、36、48
     * @param blockLen data block length [2,16] The default value is [3].
     * @return DataMatrix code command
     */
    public static byte[] buildDataMatrixCommand(String content, int symbolShape, int symbolWidthHeight,
                                                int dataMatrixSymbolSize, int blockLen) {
        // Symbol shape, height, width, data size
        byte[] bSymbolWidthHeight = new byte[]{0x1D, 0x28, 0x6B, 0x05, 0x00, 0x36, 0x42,
                0x00, 0x00, 0x00};
        // This accepted list runs past the 48 given in the method doc, up to 144. The (byte) cast
        // still holds these values because all of them are at most 255.
        String[] squareSymbolWidthHeight = ("0,10,12,14,16,18,20,22,24,26,32,36,40,44,48,"
                + "52,64,72,80,88,96,104,120,132,144").split(",");
        // symbolShape values other than 0, 1, 48 and 49 leave the whole block at its all-zero
        // default.
        if (symbolShape == 0 || symbolShape == 48) {
            // A square is accepted only when both size parameters are equal and in the list. For
            // example, (10,10) passes, while (10,12) falls back to (0,0). Both 0 also passes.
            if (dataMatrixSymbolSize == symbolWidthHeight
                    && Arrays.asList(squareSymbolWidthHeight).contains(String.valueOf(symbolWidthHeight))) {
                bSymbolWidthHeight = new byte[]{0x1D, 0x28, 0x6B, 0x05, 0x00, 0x36, 0x42,
                        (byte) symbolShape, (byte) symbolWidthHeight, (byte) dataMatrixSymbolSize};
            } else {
                bSymbolWidthHeight = new byte[]{0x1D, 0x28, 0x6B, 0x05, 0x00, 0x36, 0x42,
                        (byte) symbolShape, 0x00, 0x00};
            }
        } else if (symbolShape == 1 || symbolShape == 49) {
            // Rectangles accept only these height/size pairs, with 0 allowed as the size for each
            // height. Any other pair keeps the shape and zeroes both values.
            if ((symbolWidthHeight == 8 && (dataMatrixSymbolSize == 0 || dataMatrixSymbolSize == 18
                    || dataMatrixSymbolSize == 32)) || (symbolWidthHeight == 12
                    && (dataMatrixSymbolSize == 0 || dataMatrixSymbolSize == 26
                    || dataMatrixSymbolSize == 36)) || (symbolWidthHeight == 16 && (dataMatrixSymbolSize
                    == 0 || dataMatrixSymbolSize == 36 || dataMatrixSymbolSize == 48))) {
                bSymbolWidthHeight = new byte[]{0x1D, 0x28, 0x6B, 0x05, 0x00, 0x36, 0x42,
                        (byte) symbolShape, (byte) symbolWidthHeight, (byte) dataMatrixSymbolSize};
            } else {
                bSymbolWidthHeight = new byte[]{0x1D, 0x28, 0x6B, 0x05, 0x00, 0x36, 0x42, (byte) symbolShape, 0x00, 0x00};
            }
        }

        // DataMatrix code block length
        // The default value is [3]
        byte[] bBlockLength = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x36, 0x43, 0x03};
        // Values outside [2,16] keep 0x03.
        if (blockLen >= 2 && blockLen <= 16) {
            bBlockLength = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x36, 0x43, (byte) blockLen};
        }

        // Set the DataMatrix code data
        byte[] data = getDataMatrixDataBytes(content);

        // Instructions for printing the DataMatrix code
        byte bCmd[] = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x36, 0x51, 0x30};

        byte[] buffer = new byte[bSymbolWidthHeight.length + bBlockLength.length + data.length + bCmd.length];

        System.arraycopy(bSymbolWidthHeight, 0, buffer, 0, bSymbolWidthHeight.length);
        System.arraycopy(bBlockLength, 0, buffer, bSymbolWidthHeight.length, bBlockLength.length);
        System.arraycopy(data, 0, buffer, bSymbolWidthHeight.length + bBlockLength.length, data.length);
        System.arraycopy(bCmd, 0, buffer,
                bSymbolWidthHeight.length + bBlockLength.length + data.length, bCmd.length);
        LogUtils.d(LOG_TAG, "printDataMatrix bCmd = " + Arrays.toString(buffer));
        return buffer;
    }

    /**
     * Builds the GS ( k store-data block for QR: 0x1D 0x28 0x6B, pL, pH, then 0x31 0x50 0x30 and
     * the UTF-8 payload. The length counts encoded bytes, not chars, so "é" adds 2.
     */
    public static byte[] getQrCodeDataBytes(String content) {
        if (!TextUtils.isEmpty(content)) {
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            // Only the QR path caps the payload at 255 bytes. The other data builders accept any
            // length and split it across pL/pH.
            if (bytes.length > 0xFF) {
                throw new IllegalArgumentException("The length of the qr code data exceeds 255");
            }
            // pL/pH hold the parameter length (cn, fn, m plus the payload) as a little-endian
            // 16-bit value. For example, 10 bytes gives 13, so l=13 and h=0; 300 bytes gives 303,
            // so h=1 and l=47.
            int h = (bytes.length + 3) >> 8;
            int l = (bytes.length + 3) & 0x000000ff;
            byte[] mCommand = new byte[bytes.length + 8];
            mCommand[0] = 0x1D;
            mCommand[1] = 0x28;
            mCommand[2] = 0x6B;
            mCommand[3] = (byte) l;
            mCommand[4] = (byte) h;
            mCommand[5] = 0x31;
            mCommand[6] = 0x50;
            mCommand[7] = 0x30;
            System.arraycopy(bytes, 0, mCommand, 8, bytes.length);
            LogUtils.d(LOG_TAG, "getQrCodeDataBytes mCommand = " + Arrays.toString(mCommand));
            return mCommand;
        } else {
            // TextUtils.isEmpty is true for both null and "", so either one ends here with a
            // NullPointerException rather than an empty command.
            throw new NullPointerException("Qr code data cannot be empty");
        }
    }

    /**
     * Same layout as getQrCodeDataBytes, with 0x30 in byte 5 and no length cap.
     */
    public static byte[] getPdf417DataBytes(String content) {
        if (!TextUtils.isEmpty(content)) {
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            int h = (bytes.length + 3) >> 8;
            int l = (bytes.length + 3) & 0x000000ff;
            byte[] mCommand = new byte[bytes.length + 8];
            mCommand[0] = 0x1D;
            mCommand[1] = 0x28;
            mCommand[2] = 0x6B;
            mCommand[3] = (byte) l;
            mCommand[4] = (byte) h;
            mCommand[5] = 0x30;
            mCommand[6] = 0x50;
            mCommand[7] = 0x30;
            System.arraycopy(bytes, 0, mCommand, 8, bytes.length);
            LogUtils.d(LOG_TAG, "getPDF417DataBytes mCommand = " + Arrays.toString(mCommand));
            return mCommand;
        } else {
            throw new NullPointerException("PDF417  data cannot be empty");
        }
    }

    /**
     * Same layout as getQrCodeDataBytes, with 0x32 in byte 5 and no length cap.
     */
    public static byte[] getMaxiCodeDataBytes(String content) {
        if (!TextUtils.isEmpty(content)) {
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            int h = (bytes.length + 3) >> 8;
            int l = (bytes.length + 3) & 0x000000ff;
            byte[] mCommand = new byte[bytes.length + 8];
            mCommand[0] = 0x1D;
            mCommand[1] = 0x28;
            mCommand[2] = 0x6B;
            mCommand[3] = (byte) l;
            mCommand[4] = (byte) h;
            mCommand[5] = 0x32;
            mCommand[6] = 0x50;
            mCommand[7] = 0x30;
            System.arraycopy(bytes, 0, mCommand, 8, bytes.length);
            LogUtils.d(LOG_TAG, "getMaxiCodeDataBytes mCommand = " + Arrays.toString(mCommand));
            return mCommand;
        } else {
            throw new NullPointerException("MaxiCode  data cannot be empty");
        }
    }

    /**
     * Same layout as getQrCodeDataBytes, with 0x35 in byte 5 and no length cap.
     */
    public static byte[] getAztecCodeDataBytes(String content) {
        if (!TextUtils.isEmpty(content)) {
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            int h = (bytes.length + 3) >> 8;
            int l = (bytes.length + 3) & 0x000000ff;
            byte[] mCommand = new byte[bytes.length + 8];
            mCommand[0] = 0x1D;
            mCommand[1] = 0x28;
            mCommand[2] = 0x6B;
            mCommand[3] = (byte) l;
            mCommand[4] = (byte) h;
            mCommand[5] = 0x35;
            mCommand[6] = 0x50;
            mCommand[7] = 0x30;
            System.arraycopy(bytes, 0, mCommand, 8, bytes.length);
            LogUtils.d(LOG_TAG, "getAztecCodeDataBytes mCommand = " + Arrays.toString(mCommand));
            return mCommand;
        } else {
            throw new NullPointerException("AztecCode  data cannot be empty");
        }
    }

    /**
     * Same layout as getQrCodeDataBytes, with 0x36 in byte 5 and no length cap.
     */
    public static byte[] getDataMatrixDataBytes(String content) {
        if (!TextUtils.isEmpty(content)) {
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            int h = (bytes.length + 3) >> 8;
            int l = (bytes.length + 3) & 0x000000ff;
            byte[] mCommand = new byte[bytes.length + 8];
            mCommand[0] = 0x1D;
            mCommand[1] = 0x28;
            mCommand[2] = 0x6B;
            mCommand[3] = (byte) l;
            mCommand[4] = (byte) h;
            mCommand[5] = 0x36;
            mCommand[6] = 0x50;
            mCommand[7] = 0x30;
            System.arraycopy(bytes, 0, mCommand, 8, bytes.length);
            LogUtils.d(LOG_TAG, "getDataMatrixDataBytes mCommand = " + Arrays.toString(mCommand));
            return mCommand;
        } else {
            throw new NullPointerException("DataMatrix  data cannot be empty");
        }
    }
}
