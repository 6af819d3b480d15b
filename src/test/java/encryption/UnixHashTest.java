/*
 * Checks the Unix crypt-style hashers against the openssl passwd command. Each SHA-512, SHA-256
 * and MD5 result must equal openssl's line for the same password and salt, and the boolean chooses
 * between the full "$id$salt$hash" string and only the part after the last '$'. Yescrypt is
 * compared with a fixed expected string, and random-salt SHA-512 hashes are checked for length, a
 * fresh salt per call and matching in both directions.
 */
package encryption;

import static org.junit.jupiter.api.Assertions.*;

import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.MAC;

import org.junit.jupiter.api.Test;

class UnixHashTest {
    private static final MAC MAC = new MAC("test");
    /**
     * The password holds a space, a dollar sign and both quote kinds, and Cli passes it to openssl
     * as one argument without a shell, so any mangling of these characters by a hasher would show
     * as a mismatch.
     */
    private static final String PWD = "pa ss$w'rd\"x";
    private static final String SALT = "Ab3./xYz9";

    private static void assertLikeOpenssl(String flag, InfoRetString full, InfoRetString part) throws Exception {
        String ref = Cli.run("openssl", "passwd", flag, "-salt", SALT, PWD);
        assertTrue(ref.startsWith("$"), ref);
        assertEquals(ref, full.toString());
        // With the flag off, only the text after the last '$' is expected, so "$6$Ab3./xYz9$H"
        // would give "H".
        assertEquals(ref.substring(ref.lastIndexOf('$') + 1), part.toString());
    }

    @Test
    void hashesMatchOpensslPasswd() throws Exception {
        assertLikeOpenssl("-6", new SHA512().HashUnixLixe(PWD, SALT, true), new SHA512().HashUnixLixe(PWD, SALT, false));
        assertLikeOpenssl("-5", new SHA256().HashUnixLixe(MAC, PWD, SALT, true), new SHA256().HashUnixLixe(MAC, PWD, SALT, false));
        assertLikeOpenssl("-1", new MD5().HashUnixLixe(MAC, PWD, SALT, true), new MD5().HashUnixLixe(MAC, PWD, SALT, false));
        String yes = "I8d.WPXrwoE8NSDZqKfHEorOTQQoG8QVzMaZ1OYqPFA";
        assertEquals("$y$j9T$Ab3./xYz$" + yes, new Yescrypt().HashUnixLixe(MAC, PWD, "j9T$Ab3./xYz", true).toString());
        assertEquals(yes, new Yescrypt().HashUnixLixe(MAC, PWD, "j9T$Ab3./xYz", false).toString());
        assertFalse(new Yescrypt().HashUnixLixe(MAC, PWD, "bad salt;", true).noFault());
    }

    @Test
    void randomSaltHashAndMatch() throws Exception {
        SHA512 sha = new SHA512();
        InfoRetString a = sha.HashUnixLixe(PWD, true), b = sha.HashUnixLixe(PWD, true);
        assertTrue(a.noFault(), a.getFault());
        // 106 is "$6$" (3) plus a 16-character salt, one '$' and 86 hash characters: 3 + 16 + 1 +
        // 86.
        assertEquals(106, a.retVar.length(), a.retVar);
        assertNotEquals(a.retVar, b.retVar, "fresh salt each call");
        // Splitting on '$' gives "", "6", salt and hash, so index 2 is the salt.
        String salt = a.retVar.split("\\$")[2];
        assertEquals(16, salt.length());
        assertEquals(Cli.run("openssl", "passwd", "-6", "-salt", salt, PWD), a.retVar);

        InfoRetBool ok = sha.MatchHashUnixLike(PWD, a.retVar);
        assertTrue(ok.noFault() && ok.retVar, ok.getFault());
        InfoRetBool wrong = sha.MatchHashUnixLike(PWD + "!", a.retVar);
        assertTrue(wrong.noFault() && !wrong.retVar, wrong.getFault());
        String shadow = Cli.run("openssl", "passwd", "-6", "-salt", SALT, "other");
        assertTrue(sha.MatchHashUnixLike("other", shadow).retVar);
        assertFalse(sha.MatchHashUnixLike(PWD, shadow).retVar);
    }
}
