/*
 * Checks AES in several ways. It round-trips with a given IV and with the "$6$" header form. It
 * compares the hex-key and native AES-128 paths against openssl output produced through
 * Cli.runBytes. It runs the self-check and counts the decrypted lines that main prints.
 */
package encryption;

import static org.junit.jupiter.api.Assertions.*;

import gbase.InfoRetString;
import gbase.MAC;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class AESTest {
    private final AES aes = new AES();
    /**
     * TEXT holds a non-ASCII letter, a newline, "$", single quotes and 80 'x', so a round trip
     * must keep UTF-8 bytes and line breaks and must span several cipher blocks.
     */
    private static final String TEXT = "first line, perché\nsecond line with $ and 'quotes' " + "x".repeat(80);
    /**
     * 32 hex digits make 16 bytes, one AES block.
     */
    private static final String IV = "00112233445566778899aabbccddeeff";

    @Test
    void encryptDecryptWithIv() {
        InfoRetString enc = aes.EncryptWithSSL(TEXT, "pass word", IV);
        assertTrue(enc.noFault(), enc.getFault());
        assertFalse(enc.retVar.contains("\n"), "one base64 line");
        InfoRetString dec = aes.DecryptWithSSL(enc.retVar, "pass word", IV, false);
        assertEquals(TEXT, dec.toString());
        // A wrong password, an IV that is not hex, and a two-digit IV must each come back as a
        // fault rather than as text.
        assertFalse(aes.DecryptWithSSL(enc.retVar, "wrong", IV, false).noFault());
        assertFalse(aes.EncryptWithSSL(TEXT, "pw", "not-hex").noFault());
        assertFalse(aes.DecryptWithSSL(enc.retVar, "pass word", "zz", false).noFault());
    }

    @Test
    void headerFormRefusesWrongPassword() {
        InfoRetString enc = aes.EncryptWithSSL(TEXT, "s3cret");
        assertTrue(enc.noFault(), enc.getFault());
        assertTrue(enc.retVar.startsWith("$6$"));
        // the header is the 106-char hash, then the 32-hex IV
        assertTrue(enc.retVar.substring(106, 138).matches("[0-9a-f]{32}"));
        assertEquals(TEXT, aes.DecryptWithSSL(enc.retVar, "s3cret", false).toString());
        InfoRetString bad = aes.DecryptWithSSL(enc.retVar, "s3creT", false);
        assertFalse(bad.noFault());
        assertTrue(bad.getFault().contains("don't match"), bad.getFault());
        // The header ends at 106 + 32 = 138 characters, so 136 cuts the IV two digits short and
        // decryption must fault.
        assertFalse(aes.DecryptWithSSL(enc.retVar.substring(0, 136), "s3cret", false).noFault());
    }

    @Test
    void phpCompatibleDecryptWithHexKey() throws Exception {
        // 8 repeats of 8 hex digits give 64 hex digits, a 32-byte key as aes-256-cbc takes it.
        String key = "6369616f".repeat(8);
        String cipher = new String(Cli.runBytes(TEXT.getBytes("UTF-8"),
                "openssl", "aes-256-cbc", "-e", "-a", "-A", "-K", key, "-iv", IV)).trim();
        assertEquals(TEXT, aes.DecryptWithSSL(cipher, key, IV, true).toString());
        assertFalse(aes.DecryptWithSSL(cipher, "not a hex key", IV, true).noFault());
        assertFalse(aes.DecryptWithSSL(cipher, "ab".repeat(32), IV, true).noFault());
    }

    @Test
    void nativeJavaMatchesOpensslAes128() throws Exception {
        // Each string is 16 characters, and its bytes are the key and IV themselves, so this is
        // AES-128; openssl gets the same bytes in hex, and the 5-byte "short" key must fault.
        String key = "01234567890abcde", iv = "fedcba9876543210";
        String hex = aes.EncryptionNativeJava(TEXT, key, iv).retVar;
        HexFormat h = HexFormat.of();
        byte[] ref = Cli.runBytes(TEXT.getBytes(), "openssl", "enc", "-aes-128-cbc",
                "-K", h.formatHex(key.getBytes()), "-iv", h.formatHex(iv.getBytes()));
        assertEquals(h.formatHex(ref), hex);
        assertEquals(TEXT, aes.DecryptNativeJava(hex, key, iv).toString());
        assertFalse(aes.EncryptionNativeJava(TEXT, "short", iv).noFault());
    }

    @Test
    void selfCheckAndMain() {
        assertTrue(aes.Test(new MAC("test")).noFault());
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            AES.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String out = buf.toString();
        String plain = "ciaokjndafkjadfjkdfaslkjdfsaljkdsfjkldfjkldfslkjdsflkjdsflk";
        // Splitting counts occurrences as pieces minus one: with two matches "a X b X c" splits
        // into 3 pieces, so main must print that decrypted line exactly twice.
        assertEquals(2, out.split("decifrato SSL \\[" + plain, -1).length - 1, out);
    }
}
