package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the serial printer: socat links two pseudo-terminals; the app opens {@link #port},
 * and a {@link PrinterStandIn} reads the far end and writes its replies back.
 */
public class PtyPrinter implements AutoCloseable {
    public final PrinterStandIn printer = new PrinterStandIn();
    public final String port;
    private final Process socat;

    public PtyPrinter() throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("pty").toFile();
        port = new File(dir, "app").getPath();
        File far = new File(dir, "printer");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + far)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100 && !(far.exists() && new File(port).exists()); i++) {
            Thread.sleep(50);
        }
        FileInputStream in = new FileInputStream(far);
        FileOutputStream out = new FileOutputStream(far);
        Thread answering = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    printer.receive(buffer, 0, n);
                    for (int r; (r = printer.reply(buffer, 0, buffer.length)) > 0; ) {
                        out.write(buffer, 0, r);
                    }
                }
            } catch (IOException closed) {
                // socat has gone: the printer is unplugged
            }
        });
        answering.setDaemon(true);
        answering.start();
    }

    @Override
    public void close() {
        socat.destroy();
    }
}
