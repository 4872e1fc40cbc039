package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a thermal printer (a device, not rebuilt here). It keeps every byte it is sent and
 * answers the queries it recognises: DLE EOT n (10 04 n) with its status byte, GS I n (1D 49 n)
 * with a line of its info table, and GS r n (1D 72 n), which closes a ticket, with 'r' and '0'
 * when ready, '4' when overheated, '1' otherwise (the paper may run out during a ticket). The USB shadow and the pty printer both use it.
 */
public class PrinterStandIn {
    public static final int READY = 0x12, PAPER_OUT = 0x72, COVER_OPEN = 0x16, OVERHEATED = 0x1A, IDLE = 0xFF;

    public volatile int status = READY;
    /** Tickets (GS r) the paper lasts for; the paper runs out during the next one. */
    public volatile int ticketsLeft = Integer.MAX_VALUE;
    public final Map<Integer, String> info = new HashMap<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    /** Control transfers as {requestType, request, value, index}. */
    public final List<int[]> controls = new ArrayList<>();
    public volatile int controlResult = 0;
    private final byte[] window = new byte[8];
    private long skip;

    public PrinterStandIn() {
        info.put(0x41, "FW 1.0.2");
        info.put(0x43, "T80");
        info.put(0x44, "SN2026121600042");
    }

    public synchronized void receive(byte[] data, int offset, int length) {
        received.write(data, offset, length);
        for (int i = offset; i < offset + length; i++) {
            if (skip > 0) {
                skip--; // raster image data is not read as commands
                continue;
            }
            System.arraycopy(window, 1, window, 0, 7);
            window[7] = data[i];
            int a = window[5], b = window[6], n = window[7];
            byte[] answer = null;
            if (a == 0x10 && b == 0x04) {
                answer = new byte[]{(byte) status};
            } else if (a == 0x1D && b == 0x49 && info.containsKey(n)) {
                answer = info.get(n).getBytes(StandardCharsets.US_ASCII);
            } else if (a == 0x1D && b == 0x72) {
                if (ticketsLeft-- <= 0) status = PAPER_OUT;
                answer = new byte[]{'r', (byte) (status == READY ? '0' : status == OVERHEATED ? '4' : '1')};
            } else if (window[0] == 0x1D && window[1] == 0x76 && window[2] == 0x30) { // GS v 0 m xL xH yL yH
                skip = (long) ((window[4] & 0xFF) | (window[5] & 0xFF) << 8) * ((window[6] & 0xFF) | (window[7] & 0xFF) << 8);
                answer = new byte[0];
            }
            if (answer != null) {
                Arrays.fill(window, (byte) 0);
                if (answer.length > 0) replies.add(answer);
            }
        }
    }

    /** Copies the next reply into buffer; -1 at once when there is none, as a timed-out transfer. */
    public synchronized int reply(byte[] buffer, int offset, int length) {
        byte[] next = replies.poll();
        if (next == null) return -1;
        int n = Math.min(length, next.length);
        System.arraycopy(next, 0, buffer, offset, n);
        return n;
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }

    public synchronized void clear() {
        received.reset();
        replies.clear();
        skip = 0;
    }

    public static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) s.append(String.format("%02X ", b));
        return s.toString().trim();
    }
}
