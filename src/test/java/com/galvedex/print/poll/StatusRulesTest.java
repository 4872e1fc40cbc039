/*
 * Checks the rules that turn printer replies and status pin strings into status codes: two
 * byte-to-code tables, the callback sequence from PrinterStatusThread.statusCallback, the
 * pin-string-to-slot table by device model, and parsing of TF2 pin text. The tests share static
 * state: PrintTaskManager.statusByte and printReadList, the PrinterStatusThread callback, and
 * PrinterStatusManager.readEnabled, which one test leaves false.
 */
package com.galvedex.print.poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvedex.print.bean.PrintJob;
import com.galvedex.print.thread.PrintTaskManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StatusRulesTest {

    @After
    public void tearDown() {
        // statusPinsMapToSlotsByModel leaves readEnabled false, so it is set back to true here to
        // keep it from leaking into later tests.
        PrinterStatusManager.readEnabled = true;
    }

    @Test
    public void statusRepliesMapToStatusCodes() {
        // Each pair is {input, expected}. For example, 18 (0x12) gives 0, both 22 and 50 give 99,
        // 0x1A gives 5, 0 gives -1, and 7 and -1 come back unchanged.
        int[][] normalized = {{0, -1}, {18, 0}, {22, 99}, {50, 99}, {0x1A, 5}, {7, 7}, {-1, -1}};
        for (int[] pair : normalized) assertEquals(pair[1], PrinterStatusThread.normalizeStatus(pair[0]));
        // Here the raw status byte is decoded instead: 0x72 gives 7, 0x16 and 0x1E give 3, 0x52
        // gives 5 and 0x32 gives 6.
        int[][] parsed = {{0, 0}, {0x12, 0}, {0x72, 7}, {0x16, 3}, {0x1A, 4}, {0x52, 5}, {0x32, 6}, {0x1E, 3}};
        for (int[] pair : parsed) assertEquals(pair[1], PrintTaskManager.getInstance().parseStatus(pair[0]));

        List<Integer> heard = new CopyOnWriteArrayList<>();
        PrinterStatusThread.setCallback(heard::add);
        PrinterStatusThread thread = new PrinterStatusThread();
        // The six replies produce 5, 0, 7, 0, 3 and 0 in order. The three-byte reply ending in
        // 0x41 is the one whose byte is still in statusByte after all six.
        byte[][] replies = {{0x72, 0x34}, {0x72, 0x30}, {0x01, 0x72, 0x41}, {0x12}, {0x16}, {0x00, 0x31}};
        for (byte[] reply : replies) thread.statusCallback(true, reply, null);
        assertEquals(List.of(5, 0, 7, 0, 3, 0), heard);
        assertEquals(0x41, PrintTaskManager.statusByte);

        // A queued job is left in printReadList so the run of 0xFF replies can be seen to clear
        // it.
        PrintTaskManager.printReadList.add(new PrintJob(new byte[4], (succ, data) -> { }));
        for (int i = 0; i < 51; i++) thread.statusCallback(true, new byte[]{(byte) 0xFF}, null);
        // 50 idle replies keep the status; the 51st reports -1 (twice: the reset, then the reply)
        assertEquals(heard.toString(), 6 + 52, heard.size());
        // Idle replies 1 to 50 fill indexes 6 to 55 with the kept status 0. The 51st reply adds
        // the two -1 entries at indexes 56 and 57.
        assertEquals(List.of(0, -1, -1), heard.subList(55, 58));
        assertTrue(PrintTaskManager.printReadList.isEmpty());
    }

    @Test
    public void statusPinsMapToSlotsByModel() {
        // Each row is a pin string and its slot index. "111", "" and null all give -1, and "101"
        // gives 99.
        String[][] slots = {{"110", "6"}, {"100", "4"}, {"001", "7"}, {"010", "5"}, {"011", "3"}, {"000", "0"},
                {"111", "-1"}, {"101", "99"}, {"", "-1"}, {null, "-1"}};
        for (String[] slot : slots) assertEquals(slot[1], String.valueOf(PrinterStatusManager.statusToIndex(slot[0])));
        PrinterStatusThread.setStatus(0);
        ShadowBuild.setModel("D1-Pro");
        assertEquals(-1, PrinterStatusThread.getPrinterStatus()); // the engine reads its pins: missing here
        // After the D1-Pro read, on model D1 a pin string that would give 6 gives -1, reading is
        // switched off and the status reads as an empty string.
        ShadowBuild.setModel("D1");
        assertEquals(-1, PrinterStatusManager.statusToIndex("110"));
        assertFalse(PrinterStatusManager.readEnabled);
        assertEquals("", PrinterStatusManager.getPrinterStatus());
    }

    @Test
    public void tf2PinsParseAndMissingPinFilesReadAsNoStatus() {
        // 0x1d is 11101 in binary, and its three low bits give "101". "2" gives "010".
        // "disconnect" is passed through without its spaces, and unparseable or empty text gives
        // "".
        assertEquals("101", PrinterStatusManager.parseTF2IOStatus("1d 00"));
        assertEquals("010", PrinterStatusManager.parseTF2IOStatus("2"));
        assertEquals("disconnect", PrinterStatusManager.parseTF2IOStatus(" disconnect "));
        assertEquals("", PrinterStatusManager.parseTF2IOStatus("error"));
        assertEquals("", PrinterStatusManager.parseTF2IOStatus(""));
        assertFalse(PrinterStatusManager.isConnectTF2Printer());

        // Product P4 and each of the four models read an empty status, since the pin files do not
        // exist here.
        ShadowBuild.setProduct("P4");
        assertEquals("", PrinterStatusManager.getPrinterStatus());
        ShadowBuild.setProduct("robolectric");
        for (String model : new String[]{"I23D01", "I24D01", "I24T01", "V3"}) {
            ShadowBuild.setModel(model);
            assertEquals("", PrinterStatusManager.getPrinterStatus());
        }
    }
}
