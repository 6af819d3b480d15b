/*
 * Tests SslSign's RSA signatures against its own checks and against the openssl command. Two
 * 1024-bit key pairs are made once. signThenCheck signs a message into a text block and checks it
 * against the right key, the wrong key, an edited message, a too-short input and a key list.
 * fileSignaturesVerifyWithOpenssl signs 5000 random bytes through each file method and hands every
 * signature to "openssl dgst -sha256 -verify".
 */
package encryption.ssl;

import static org.junit.jupiter.api.Assertions.*;

import encryption.Base64;
import encryption.Cli;

import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.MAC;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslSignTest {
    private static final MAC MAC = new MAC("test");
    private static final String MSG = "Dear reader,\n\nsecond paragraph.\n";
    private static SslKeyInfo a, b;
    private final SslSign sign = new SslSign();

    @BeforeAll
    static void keys() {
        a = new SslSign().SecretKeysMake(MAC, "a", "a@example.org", "c", 1024);
        b = new SslSign().SecretKeysMake(MAC, "b", "", "", 1024);
        assertTrue(a.noFault() && b.noFault(), a.getFault() + b.getFault());
        // The public key must be a PEM block that ends on its END line, because the file test
        // writes it verbatim to pub.pem for openssl.
        assertTrue(a.publicKey.startsWith("-----BEGIN PUBLIC KEY-----") && a.publicKey.endsWith("-----END PUBLIC KEY-----"));
        assertTrue(a.privateKey.contains("PRIVATE KEY-----"));
    }

    /**
     * check fails the test on any fault, so a false answer from it means the signature was
     * examined and rejected, not that checking broke.
     */
    private static boolean check(InfoRetBool r) {
        assertTrue(r.noFault(), r.getFault());
        return r.retVar;
    }

    @Test
    void signThenCheck() {
        InfoRetString signed = sign.SignMakeString(MAC, MSG, a.privateKey, "", false);
        assertTrue(signed.noFault(), signed.getFault());
        assertTrue(check(sign.SignCheckString(MAC, signed.retVar, a.publicKey)));
        assertFalse(check(sign.SignCheckString(MAC, signed.retVar, b.publicKey)));
        // Changing a single letter of the body must break the check, which shows that the
        // signature covers the message text itself.
        assertFalse(check(sign.SignCheckString(MAC, signed.retVar.replace("second", "Second"), a.publicKey)));
        assertFalse(check(sign.SignCheckString(MAC, "too\nshort", a.publicKey)));
        assertEquals(MSG.trim(), sign.ExtractMessage(signed.retVar));

        ArraySslKey keys = new ArraySslKey();
        keys.Add(b);
        // With only b's key in the list the check fails, and adding a's key makes it pass, so a
        // list succeeds once one of its keys verifies.
        assertFalse(check(sign.SignCheckString(MAC, signed.retVar, keys)));
        keys.Add(a);
        assertTrue(check(sign.SignCheckString(MAC, signed.retVar, keys)));

        // The extra false returns only the signature, without the message, which the five-argument
        // check then takes separately along with the digest name.
        InfoRetString bare = sign.SignMakeString(MAC, MSG, a.privateKey, "", false, false);
        assertTrue(check(sign.SignCheckString(MAC, MSG, bare.retVar, a.publicKey, "sha256")));
        assertTrue(sign.Test(MAC).noFault());

        String bad = "no key " + System.nanoTime();
        assertFalse(sign.SignMakeString(MAC, MSG, bad, "", false).noFault());
    }

    private static void assertVerified(Path dir, Path data, byte[] sig) throws Exception {
        Path s = Files.write(dir.resolve("sig.bin"), sig);
        String out = Cli.run("openssl", "dgst", "-sha256", "-verify", dir.resolve("pub.pem").toString(),
                "-signature", s.toString(), data.toString());
        assertEquals("Verified OK", out);
    }

    private static byte[] fromBase64File(Path p) throws Exception {
        // This is the project's own Base64 class from the encryption package, decoding the whole
        // file text.
        return new Base64().decode(Files.readString(p));
    }

    @Test
    void fileSignaturesVerifyWithOpenssl(@TempDir Path dir) throws Exception {
        byte[] bytes = new byte[5000];
        // A fixed seed of 7 gives the same 5000 bytes on every run, so a failure can be repeated.
        new Random(7).nextBytes(bytes);
        Path data = Files.write(dir.resolve("data.bin"), bytes);
        Path keyFile = Files.writeString(dir.resolve("key.pem"), a.privateKey);
        Files.writeString(dir.resolve("pub.pem"), a.publicKey);

        InfoRetString block = sign.SignMakeFile(MAC, data.toString(), a.privateKey, "", false);
        assertTrue(block.noFault(), block.getFault());
        assertTrue(block.retVar.startsWith("-----BEGIN RSA SIGNATURE-----\n\n") && block.retVar.endsWith("\n\n-----END RSA SIGNATURE-----"));
        // Splitting the block on blank lines gives header, base64 body and footer, so index 1 is
        // the raw signature.
        assertVerified(dir, data, new Base64().decode(block.retVar.split("\n\n")[1]));

        Path out = dir.resolve("out.sig");
        InfoRet r = sign.SignMakeFile(MAC, data.toString(), out.toString(), a.privateKey, "", false);
        assertTrue(r.noFault(), r.getFault());
        // The output-file variant must write exactly the block the string variant returned, apart
        // from surrounding whitespace.
        assertEquals(block.retVar, Files.readString(out).strip(), "PKCS#1 v1.5 signatures are deterministic");

        r = sign.SignMakeOnFile(MAC, data.toString(), keyFile.toString(), out.toString(), "");
        assertTrue(r.noFault(), r.getFault());
        assertVerified(dir, data, fromBase64File(out));

        Path opt = dir.resolve("opt.sig");
        r = sign.SignMakeStringOptimezedForFile(MAC, data.toString(), keyFile.toString(), opt.toString());
        assertTrue(r.noFault(), r.getFault());
        assertVerified(dir, data, fromBase64File(opt));
        // The optimised method must leave no ".out" file next to its output once it is done.
        assertFalse(Files.exists(dir.resolve("opt.sig.out")));

        String none = dir.resolve("none").toString();
        // These calls cover a missing data file for each method and, in the third, an output path
        // under a folder that does not exist.
        assertFalse(sign.SignMakeFile(MAC, none, a.privateKey, "", false).noFault());
        assertFalse(sign.SignMakeOnFile(MAC, none, keyFile.toString(), out.toString(), "").noFault());
        assertFalse(sign.SignMakeOnFile(MAC, data.toString(), keyFile.toString(), none + "/out", "").noFault());
        assertFalse(sign.SignMakeStringOptimezedForFile(MAC, none, keyFile.toString(), opt.toString()).noFault());
    }
}
