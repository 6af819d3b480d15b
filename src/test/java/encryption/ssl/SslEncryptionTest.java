/*
 * Exercises SslEncryption's hybrid scheme with key pairs made once by SslSign.SecretKeysMake.
 * EncryptString returns three strings, which DecryptString takes back as cipher text (index 2) and
 * two sealed values (indexes 0 and 1). The first test checks a round trip, a wrong private key,
 * bad cipher text and an unknown public key. The second test builds the three parts with the
 * openssl command and decrypts them through the branch selected by the final true.
 */
package encryption.ssl;

import static org.junit.jupiter.api.Assertions.*;

import encryption.Cli;

import gbase.ArrayString;
import gbase.InfoRetString;
import gbase.MAC;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslEncryptionTest {
    private static final MAC MAC = new MAC("test");
    private static final String TEXT = "line one\nline two " + "y".repeat(120);
    private static SslKeyInfo key, other;
    private final SslEncryption enc = new SslEncryption();

    @BeforeAll
    static void keys() {
        key = new SslSign().SecretKeysMake(MAC, "a", "", "", 1024);
        other = new SslSign().SecretKeysMake(MAC, "b", "", "", 1024);
        assertTrue(key.noFault() && other.noFault(), key.getFault() + other.getFault());
    }

    @Test
    void encryptThenDecrypt() {
        ArrayString e = enc.EncryptString(MAC, TEXT, key.publicKey);
        assertTrue(e.noFault(), e.getFault());
        assertEquals(3, e.Size());
        InfoRetString d = enc.DecryptString(MAC, e.Get(2), key.privateKey, e.Get(0), e.Get(1), false);
        assertEquals(TEXT, d.toString());

        // Decrypting with the other pair's private key must give a fault rather than some wrong
        // text, so a mismatched key is not taken for a result.
        InfoRetString bad = enc.DecryptString(MAC, e.Get(2), other.privateKey, e.Get(0), e.Get(1), false);
        assertFalse(bad.noFault(), "wrong private key gave [" + bad.retVar + "]");
        assertFalse(enc.DecryptString(MAC, "@", key.privateKey, e.Get(0), e.Get(1), false).noFault());
        String none = "no key " + System.nanoTime();
        assertFalse(enc.EncryptString(MAC, TEXT, none).noFault());
        assertTrue(enc.Test(MAC).noFault());
    }

    @Test
    void phpBranchUsesHexPinAsKey(@TempDir Path dir) throws Exception {
        // The pin is 64 hex digits, which openssl's -K reads as a 32-byte AES-256 key, and the IV
        // is 32 hex digits, 16 bytes, one AES block.
        String pin = "0123456789abcdef".repeat(4), iv = "fedcba9876543210fedcba9876543210";
        Path pub = Files.writeString(dir.resolve("pub.pem"), key.publicKey);
        String[] sealed = new String[2];
        for (int i = 0; i < 2; i++) {
            // Round 0 seals the pin and round 1 the IV with the public key, matching the order in
            // which DecryptString takes the two sealed values.
            byte[] rsa = Cli.runBytes((i == 0 ? pin : iv).getBytes(), "openssl", "pkeyutl", "-encrypt", "-pubin", "-inkey", pub.toString());
            sealed[i] = Base64.getEncoder().encodeToString(rsa);
        }
        // -a -A makes openssl write the AES-CBC output as a single base64 line, the form
        // DecryptString receives as cipher text.
        String cipher = new String(Cli.runBytes(TEXT.getBytes(), "openssl", "aes-256-cbc", "-e", "-a", "-A", "-K", pin, "-iv", iv)).trim();
        assertEquals(TEXT, enc.DecryptString(MAC, cipher, key.privateKey, sealed[0], sealed[1], true).toString());
    }
}
