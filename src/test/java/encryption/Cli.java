/*
 * Runs an external command directly as a child process and returns what it printed. runBytes
 * passes raw bytes both ways, for binary output such as RSA blocks, while run sends no input and
 * returns trimmed text.
 */
package encryption;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Test helper: runs a program straight (no shell, no VFS), feeding stdin, and answers stdout+stderr. */
public final class Cli {
    private Cli() {
    }

    public static byte[] runBytes(byte[] stdin, String... cmd) throws IOException, InterruptedException {
        // Merging stderr into stdout lets one read collect both, so a command's error text lands
        // in the caller's assertion message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getOutputStream().write(stdin);
        p.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        p.waitFor();
        return out.toByteArray();
    }

    public static String run(String... cmd) throws IOException, InterruptedException {
        return new String(runBytes(new byte[0], cmd)).trim();
    }
}
