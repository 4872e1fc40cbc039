/*
 * Checks that the barcode builder turns PDF417, MaxiCode, Aztec and Data Matrix settings into GS (
 * k byte sequences, by comparing whole commands or their first bytes with hex text. A full command
 * is a run of setting blocks, then a data block, then a print block, and the tests show that a
 * setting outside its range falls back to a default. The data-block builders are also checked for
 * byte counts of UTF-8 text, a 300-character PDF417 payload, the QR length limit, and empty or
 * null input.
 */
package com.galvedex.print.barcode;

import static com.galvedex.print.serial.HexUtils.bytesToHex;
import static com.galvedex.print.serial.HexUtils.hexToBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCommandBuilderTest {
    /**
     * Data block for "AB": length 05 00 counts the symbol byte filled in by %s (30 PDF417, 32
     * MaxiCode, 35 Aztec, 36 Data Matrix), the function byte 50, 30 and the two data bytes 41 42.
     */
    private static final String DATA_AB = "1D286B0500%s50304142";

    /**
     * The expected text passes through the same hex helpers as the actual bytes, so the spaces
     * used to group blocks in the expected strings do not affect the comparison.
     */
    private static void assertHex(String expected, byte[] actual) {
        assertEquals(bytesToHex(hexToBytes(expected)), bytesToHex(actual));
    }

    @Test
    public void pdf417SettingsThenDataThenPrint() {
        // Each argument lands in its own block: 5 becomes 41 05, 10 becomes 42 0A, 3 becomes 43 03
        // and 4 becomes 44 04. The ECC value 29 becomes mode 31 with level 1D, and the option 1
        // becomes 46 01.
        assertHex("1D286B0300304105 1D286B030030420A 1D286B0300304303 1D286B0300304404"
                        + " 1D286B0400304531 1D 1D286B0300304601" + String.format(DATA_AB, "30") + "1D286B0300305130",
                BarcodeCommandBuilder.buildPdf417Command("AB", 5, 10, 3, 4, 29, 1));
        // out of range: each setting keeps its default; 48..56 takes the other ECC mode
        assertHex("1D286B0300304100 1D286B0300304200 1D286B0300304302 1D286B0300304402"
                        + " 1D286B0400304530 30 1D286B0300304600" + String.format(DATA_AB, "30") + "1D286B0300305130",
                BarcodeCommandBuilder.buildPdf417Command("AB", 31, 2, 9, 0, 48, -1));
        // The four setting blocks ahead of it are 8 bytes each, so bytes 32 to 41 hold the 9-byte
        // ECC block. An ECC value of 45 comes out as mode 31 with level 01.
        assertHex("1D286B0400304531 01", Arrays.copyOfRange(
                BarcodeCommandBuilder.buildPdf417Command("AB", 0, 3, 1, 1, 45, 0), 32, 41));
    }

    @Test
    public void maxiAztecAndDataMatrixFallBackOutOfRange() {
        // MaxiCode mode 51 is kept as 33, while 60 is out of range and becomes mode 32.
        assertHex("1D286B0300324133" + String.format(DATA_AB, "32") + "1D286B0300325130",
                BarcodeCommandBuilder.buildMaxiCodeCommand("AB", 51));
        assertHex("1D286B0300324132", Arrays.copyOf(BarcodeCommandBuilder.buildMaxiCodeCommand("AB", 60), 8));

        // The Aztec arguments map to 42 01 03 (mode 1, 3 layers), 43 05 and 45 32 (50). In the
        // next call, size 20 falls back to 03, and 99 falls back to 17 (23).
        assertHex("1D286B040035420103 1D286B0300354305 1D286B0300354532" + String.format(DATA_AB, "35")
                + "1D286B0300355130", BarcodeCommandBuilder.buildAztecCommand("AB", 1, 3, 5, 50));
        assertHex("1D286B040035423000 1D286B0300354303 1D286B0300354517",
                Arrays.copyOf(BarcodeCommandBuilder.buildAztecCommand("AB", 48, 3, 20, 99), 25));
        // With mode 7, both the mode byte and the layer byte come out as 00.
        assertHex("1D286B040035420000", Arrays.copyOf(BarcodeCommandBuilder.buildAztecCommand("AB", 7, 3, 2, 5), 9));

        // In square mode 0, 10 by 10 is kept as 0A 0A. Below, 10 by 12 in mode 0 and 8 by 26 in
        // mode 1 both fall back to 00 00, while 8 by 18 in mode 1 is kept as 08 12. A module size
        // of 20 falls back to 03.
        assertHex("1D286B05003642000A0A 1D286B0300364304" + String.format(DATA_AB, "36") + "1D286B0300365130",
                BarcodeCommandBuilder.buildDataMatrixCommand("AB", 0, 10, 10, 4));
        assertHex("1D286B05003642000000 1D286B0300364303",
                Arrays.copyOf(BarcodeCommandBuilder.buildDataMatrixCommand("AB", 0, 10, 12, 20), 18));
        assertHex("1D286B05003642010812", Arrays.copyOf(BarcodeCommandBuilder.buildDataMatrixCommand("AB", 1, 8, 18, 3), 10));
        assertHex("1D286B05003642010000", Arrays.copyOf(BarcodeCommandBuilder.buildDataMatrixCommand("AB", 1, 8, 26, 3), 10));
    }

    @Test
    public void dataBlocksCountEncodedBytesAndRefuseEmptyOrLongQr() {
        // é encodes to two UTF-8 bytes, C3 A9, so the length is 05 00: the 3 bytes 31 50 30 plus
        // the 2 data bytes.
        assertHex("1D286B0500315030C3A9", BarcodeCommandBuilder.getQrCodeDataBytes("é"));
        char[] long300 = new char[300];
        Arrays.fill(long300, 'x');
        // 300 data bytes plus 3 gives 303, which is 0x012F, written low byte first as 2F 01.
        assertHex("1D286B2F01305030", Arrays.copyOf(BarcodeCommandBuilder.getPdf417DataBytes(new String(long300)), 8));
        assertThrows(IllegalArgumentException.class, () -> BarcodeCommandBuilder.getQrCodeDataBytes(new String(long300)));
        // 255 characters is accepted: the 8-byte header plus 255 data bytes gives 263.
        assertEquals(263, BarcodeCommandBuilder.getQrCodeDataBytes(new String(long300, 0, 255)).length);
        // Both an empty QR payload and a null Data Matrix payload end in NullPointerException, not
        // IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> BarcodeCommandBuilder.getQrCodeDataBytes(""));
        assertThrows(NullPointerException.class, () -> BarcodeCommandBuilder.getDataMatrixDataBytes(null));
    }
}
