package app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Assembles a test program with ACME (as the build does for the stand-in ROMs).
 */
public final class Acme {
    private Acme() {
    }

    /**
     * Assembles source into out: a ".prg" gets its load address in front, anything else is a
     * plain binary ("*=" and "!word" lines decide the bytes).
     */
    public static Path assemble(Path out, String source) throws IOException, InterruptedException {
        Path src = out.resolveSibling(out.getFileName() + ".a");
        Files.writeString(src, source, StandardCharsets.ISO_8859_1);
        Process p = new ProcessBuilder("acme", "-f", out.toString().endsWith(".prg") ? "cbm" : "plain", "-o", out.toString(), src.toString())
                .redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (p.waitFor() != 0) throw new IOException("acme: " + log);
        return out;
    }
}
