/*
 * Encrypts and decrypts text with AES in CBC mode in two ways: by running the openssl command line
 * over temporary files, and in-process through javax.crypto with hex-encoded ciphertext. The
 * openssl path works in a fixed order. It saves the password and the input under a temp directory
 * with UUID-based names, then hands an openssl command string with an /exec/ prefix to
 * VFS.FileGet. It scans the returned text with CheckNoErrorsInCLI, reads the output file back and
 * deletes the three files. The two-argument EncryptWithSSL builds a token of password hash, IV and
 * ciphertext, which the three-argument DecryptWithSSL splits and checks before decrypting.
 */
package encryption;

import gbase.GString;
import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.VFS;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import localutils.tmp.Tmp;

import testing.TestingInterface;

public class AES implements TestingInterface {

    /**
     * Tag passed as the class name in each error result and returned by ModuleName.
     */
    private final String ClassName = "AES";

    public AES() {
    }//Constructor

    /**
     * Builds a token of the password hash, then the 32-character random hex IV, then the base64
     * ciphertext, so DecryptWithSSL(txt, pwd, phpCompatibility) can split it by fixed lengths. A
     * hashing or encryption fault is wrapped and returned instead of a partial token.
     */
    public InfoRetString EncryptWithSSL(String txt, String pwd) {

        GString iv = new GString();

        iv.initRandomHexadecimal(32);

        SHA512 sha = new SHA512();

        // The hash lets decryption reject a wrong password before openssl runs; DecryptWithSSL
        // cuts exactly 106 characters off the front as this hash.
        InfoRetString hash = sha.HashUnixLixe(pwd, true);

        if (hash.noFault()) {

            StringBuilder sb = new StringBuilder();

            // The same IV string goes both to openssl and into the token, so the reader can
            // recover it from the token.
            InfoRetString enc = this.EncryptWithSSL(txt, pwd, iv.toString());

            if (enc.noFault()) {

                sb.append(hash.retVar);

                sb.append(iv.toString());

                sb.append(enc.retVar);

                return new InfoRetString(sb.toString());

            } else {
                return new InfoRetString(this.ClassName, "EncryptWithSSL", enc);
            }

        } else {
            return new InfoRetString(this.ClassName, "EncryptWithSSL", hash);
        }

    }//EncryptWithSSL

    /**
     * Inverse of the two-argument EncryptWithSSL: characters 0-105 are read as the stored hash,
     * 106-137 as the IV and the rest as ciphertext.
     */
    public InfoRetString DecryptWithSSL(String txt, String pwd, boolean phpCompatibility) {

        // 138 is 106 hash characters plus 32 IV characters, so at least one ciphertext character
        // must remain; shorter input fails before any hash check.
        if (txt.length() > 138) {

            String oldhash = txt.substring(0, 106);

            SHA512 sha = new SHA512();

            // A fault from the check itself is wrapped and returned, while a clean check that does
            // not match leads to the password error below.
            InfoRetBool check = sha.MatchHashUnixLike(pwd, oldhash);

            if (check.noFault()) {

                if (check.retVar) {

                    txt = txt.substring(106);

                    String iv = txt.substring(0, 32);

                    // phpCompatibility is passed through; with true the password must also be hex,
                    // because it is then used as the raw key.
                    InfoRetString dec = this.DecryptWithSSL(txt.substring(32), pwd, iv, phpCompatibility);

                    if (dec.noFault()) {
                        return dec;
                    } else {
                        return new InfoRetString(this.ClassName, "DecryptWithSSL", dec);
                    }

                } else {
                    return new InfoRetString(this.ClassName, "DecryptWithSSL", "The password don't match", false);
                }

            } else {
                return new InfoRetString(this.ClassName, "DecryptWithSSL", check);
            }

        } else {
            return new InfoRetString(this.ClassName, "DecryptWithSSL", "String to decrypt is too short", false);
        }

    }//Decrypt

    /**
     * Encrypts txt with openssl, deriving the key from pwd through PBKDF2 with a salt and using
     * the given hex IV, and returns the base64 output on one line. The password reaches openssl
     * through a file (-pass file:) rather than on the command line. Each of the three files gets
     * its own name from GenerateUUID.
     */
    public InfoRetString EncryptWithSSL(String txt, String pwd, String iv) {

        // Rejects a null, empty or non-hex IV before anything is written, since the IV is pasted
        // straight into the command line.
        if (!isHex(iv)) {
            return new InfoRetString(this.ClassName, "EncryptWithSSL", "The IV must be hexadecimal", false);
        }

        MAC mac = new MAC("gbase.encryption");

        VFS vfs = new VFS();

        Tmp tmp = new Tmp();

        InfoRetString path = tmp.GetTmpPath(mac, "gbase.AES", 700);

        GString rndPwd = new GString();

        rndPwd.GenerateUUID(1);

        InfoRet savePwd = vfs.FileSet(mac, path.retVar + rndPwd.toString(), pwd);

        if (savePwd.noFault()) {

            GString rndTxt = new GString();

            rndTxt.GenerateUUID(1);

            InfoRet saveTxt = vfs.FileSet(mac, path.retVar + rndTxt.toString(), txt);

            if (saveTxt.noFault()) {

                GString rndOut = new GString();

                rndOut.GenerateUUID(1);

                // openssl writes the ciphertext to the output file, so the text returned here is
                // only scanned for error words.
                InfoRetString shell = vfs.FileGet(mac,
                        "/exec/openssl enc -aes-256-cbc -base64 -A -pbkdf2 -salt -iv "
                        + iv + " -in "
                        + path.retVar + rndTxt.toString()
                        + " -out "
                        + path.retVar + rndOut.toString()
                        + " -pass file:"
                        + path.retVar + rndPwd.toString()
                );

                if (shell.noFault()) {

                    InfoRet check;

                    // openssl can report failure only in its text output, so a string match
                    // decides success here.
                    if ((check = CheckNoErrorsInCLI(shell)).noFault()) {

                        InfoRetString read = vfs.FileGet(mac, path.retVar + rndOut.toString());

                        if (read.noFault()) {

                            //Removiamo dal disco tutte le cose che abbiamo salvato
                            vfs.FileKill(mac, path.retVar + rndPwd.toString());

                            vfs.FileKill(mac, path.retVar + rndTxt.toString());

                            vfs.FileKill(mac, path.retVar + rndOut.toString());

                            // trim removes surrounding whitespace, such as a final newline, from
                            // the base64 text.
                            return new InfoRetString(read.retVar.trim());

                        } else {
                            return new InfoRetString(this.ClassName, "EncryptWithSSL", read);
                        }

                    } else {

                        //Removiamo dal disco tutte le cose che abbiamo salvato
                        vfs.FileKill(mac, path.retVar + rndPwd.toString());

                        vfs.FileKill(mac, path.retVar + rndTxt.toString());

                        vfs.FileKill(mac, path.retVar + rndOut.toString());

                        return new InfoRetString(this.ClassName, "EncryptWithSSL", check);

                    }

                } else {
                    return new InfoRetString(this.ClassName, "EncryptWithSSL", shell);
                }

            } else {
                return new InfoRetString(this.ClassName, "EncryptWithSSL", saveTxt);
            }

        } else {

            return new InfoRetString(this.ClassName, "EncryptWithSSL", savePwd);

        }

    }//Encrypt

    /**
     * True only for a non-null, non-empty string of hex digits in either case; for example
     * "fedcba98" passes, while "" and "0x1f" fail.
     */
    private static boolean isHex(String value) {
        return value != null && !value.isEmpty() && value.matches("[0-9a-fA-F]+");
    }

    /**
     * Flags a fault if the openssl output contains any listed phrase anywhere, ignoring case; the
     * s flag lets . cross line breaks, so multi-line output still matches. For example "bad
     * decrypt" followed by more lines becomes a fault carrying the full output, and text without
     * those words returns a fresh InfoRet.
     */
    public InfoRet CheckNoErrorsInCLI(InfoRetString cli) {

        if (cli.retVar.matches("(?is).*(unknown cipher|bad decrypt|bad magic number|error|invalid).*")) {

            return new InfoRet(this.ClassName, "CheckNoErrorsInCLI", cli.retVar, true);

        } else {
            return new InfoRet();
        }

    }

    /**
     * Decrypts base64 ciphertext with openssl in one of two modes. With phpCompatibility, the
     * trimmed password is a hex key handed straight to -K, with no key derivation. Otherwise the
     * password goes through PBKDF2 with -md sha256 via a password file. Unlike encryption, the
     * output text is returned untrimmed.
     */
    public InfoRetString DecryptWithSSL(String txt, String pwd, String iv, boolean phpCompatibility) {

        if (!isHex(iv)) {
            return new InfoRetString(this.ClassName, "DecryptWithSSL", "The IV must be hexadecimal", false);
        }

        // Checked only in PHP mode, where the password is inserted into the command as the raw hex
        // key; a null password fails here.
        if (phpCompatibility && (pwd == null || !isHex(pwd.trim()))) {
            return new InfoRetString(this.ClassName, "DecryptWithSSL", "The key must be hexadecimal", false);
        }

        // Makes the saved ciphertext file always end with a newline before openssl reads it as
        // base64.
        if (!txt.endsWith("\n")) {
            txt = txt + "\n";
        }

        MAC mac = new MAC("gbase.encryption");

        VFS vfs = new VFS();

        Tmp tmp = new Tmp();

        InfoRetString path = tmp.GetTmpPath(mac, "gbase.AES", 700);

        GString rndPwd = new GString();

        rndPwd.GenerateUUID(1);

        InfoRet savePwd = vfs.FileSet(mac, path.retVar + rndPwd.toString(), pwd);

        if (savePwd.noFault()) {

            GString rndTxt = new GString();

            rndTxt.GenerateUUID(1);

            InfoRet saveTxt = vfs.FileSet(mac, path.retVar + rndTxt.toString(), txt);

            if (saveTxt.noFault()) {

                GString rndOut = new GString();

                rndOut.GenerateUUID(1);

                InfoRetString shell;

                if (phpCompatibility) {

                    // The key is read back from the password file just written and trimmed, so it
                    // is the same trimmed value checked as hex above.
                    shell = vfs.FileGet(mac,
                            "/exec/openssl aes-256-cbc -d -a -A -K \""
                            + vfs.FileGet(mac, path.retVar + rndPwd.toString()).retVar.trim()
                            + "\" -iv \"" + iv + "\" -in "
                            + path.retVar + rndTxt.toString()
                            + " -out "
                            + path.retVar + rndOut.toString()
                    );

                } else {

                    shell = vfs.FileGet(mac,
                            "/exec/openssl enc -base64 -A -d -pbkdf2 -aes-256-cbc -iv "
                            + iv + " -md sha256 -in "
                            + path.retVar + rndTxt.toString()
                            + " -out "
                            + path.retVar + rndOut.toString()
                            + " -pass file:"
                            + path.retVar + rndPwd.toString()
                    );

                }

                if (shell.noFault()) {

                    InfoRet check;

                    if ((check = CheckNoErrorsInCLI(shell)).noFault()) {

                        InfoRetString read = vfs.FileGet(mac, path.retVar + rndOut.toString());

                        if (read.noFault()) {

                            //Removiamo dal disco tutte le cose che abbiamo salvato
                            vfs.FileKill(mac, path.retVar + rndPwd.toString());

                            vfs.FileKill(mac, path.retVar + rndTxt.toString());

                            vfs.FileKill(mac, path.retVar + rndOut.toString());

                            return new InfoRetString(read.retVar);

                        } else {
                            return new InfoRetString(this.ClassName, "DecryptWithSSL", read);
                        }

                    } else {

                        //Removiamo dal disco tutte le cose che abbiamo salvato
                        vfs.FileKill(mac, path.retVar + rndPwd.toString());

                        vfs.FileKill(mac, path.retVar + rndTxt.toString());

                        vfs.FileKill(mac, path.retVar + rndOut.toString());

                        return new InfoRetString(this.ClassName, "DecryptWithSSL", check);

                    }

                } else {
                    return new InfoRetString(this.ClassName, "DecryptWithSSL", shell);
                }

            } else {
                return new InfoRetString(this.ClassName, "DecryptWithSSL", saveTxt);
            }

        } else {

            return new InfoRetString(this.ClassName, "DecryptWithSSL", savePwd);

        }

    }//Decrypt

    /**
     * Decrypts hex ciphertext in-process with AES/CBC/PKCS5Padding. Key and IV are the raw bytes
     * of pwd and iv in the platform default charset, so the key must be 16, 24 or 32 bytes and the
     * IV exactly 16. Otherwise init throws and the message is returned as a fault. A non-hex pair
     * makes Integer.parseInt throw NumberFormatException, an IllegalArgumentException, which is
     * caught as well.
     */
    public InfoRetString DecryptNativeJava(String txt, String pwd, String iv) {

        try {

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            SecretKeySpec keySpec = new SecretKeySpec(pwd.getBytes(), "AES");

            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());

            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            byte[] outText = cipher.doFinal(hexToBytes(txt));

            return new InfoRetString(new String(outText));

        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidKeyException
                | InvalidAlgorithmParameterException
                | IllegalBlockSizeException
                | BadPaddingException
                | IllegalArgumentException e) {

            return new InfoRetString(this.ClassName, "DecryptNativeJava", e.getMessage(), false);
        }

    }

    /**
     * Encrypts the decimal text of an int; for example 42 is encrypted as the string "42".
     */
    public InfoRetString EncryptionNativeJava(int txt, String pwd, String iv) {
        return EncryptionNativeJava("" + txt, pwd, iv);
    }//EncryptionNativeJava

    /**
     * Mirror of DecryptNativeJava with the same key and IV rules; the ciphertext comes back as
     * lowercase hex from bytesToHex, so the two methods round-trip when given the same pwd and iv.
     */
    public InfoRetString EncryptionNativeJava(String txt, String pwd, String iv) {

        try {

            SecretKeySpec keyspec = new SecretKeySpec(pwd.getBytes(), "AES");

            IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

            byte[] encrypted = cipher.doFinal(txt.getBytes());

            return new InfoRetString(bytesToHex(encrypted));

        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidKeyException
                | InvalidAlgorithmParameterException
                | IllegalBlockSizeException
                | BadPaddingException
                | IllegalArgumentException e) {

            return new InfoRetString(this.ClassName, "EncryptionNativeJava", e.getMessage(), false);
        }

    }//EncryptionNativeJava

    /**
     * Writes two lowercase hex digits per byte; & 0xFF turns signed bytes into 0-255, and values
     * under 16 get a leading zero. For example {10, -1} gives "0aff". An empty array yields "" and
     * null yields null.
     */
    public String bytesToHex(byte[] data) {

        if (data == null) {
            return null;
        }

        int len = data.length;
        String str = "";

        for (int i = 0; i < len; i++) {

            if ((data[i] & 0xFF) < 16) {
                str = str + "0" + java.lang.Integer.toHexString(data[i] & 0xFF);
            } else {
                str = str + java.lang.Integer.toHexString(data[i] & 0xFF);
            }

        }
        return str;
    }//bytesToHex

    /**
     * Reads two hex characters per byte, dropping an odd final character; for example "abc" gives
     * the single byte 0xab. Null or fewer than two characters gives null, and a non-hex pair
     * throws NumberFormatException.
     */
    public byte[] hexToBytes(String str) {

        if (str == null) {
            return null;
        }

        if (str.length() < 2) {
            return null;
        } else {

            int len = str.length() / 2;

            byte[] buffer = new byte[len];

            for (int i = 0; i < len; i++) {
                buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
            }

            return buffer;
        }//else
    }//hexToBytes

    /**
     * Runs three round trips on "test" and returns a fault naming the first that fails: native
     * Java with a fixed key and IV, openssl with an explicit IV, and openssl through the
     * hash-and-IV token format.
     */
    @Override
    public InfoRet Test(MAC mac) {

        String test = "test";

        //==AES
        String check = this.DecryptNativeJava(this.EncryptionNativeJava(test, "01234567890abcde", "fedcba9876543210").retVar, "01234567890abcde", "fedcba9876543210").toString();

        if (test.compareTo(check) == 0) {
        } else {
            return new InfoRet(this.ClassName, "Test", "Error on Encrpy/Decrypt 1", true);
        }

        InfoRetString check2 = this.DecryptWithSSL(this.EncryptWithSSL(test, "01234567890abcde", "fedcba9876543210").retVar, "01234567890abcde", "fedcba9876543210", false);

        if (test.compareTo(check2.retVar) == 0) {
        } else {
            return new InfoRet(this.ClassName, "Test", "Error on Encrpy/Decrypt 2", true);
        }

        // Uses the two-argument encrypt, so the IV is random and is recovered from the token
        // rather than passed in.
        InfoRetString check3 = this.DecryptWithSSL(this.EncryptWithSSL(test, "01234567890abcde").retVar, "01234567890abcde", false);

        if (test.compareTo(check3.retVar) == 0) {
            return new InfoRet();

        } else {
            return new InfoRet(this.ClassName, "Test", "Error on Encrpy/Decrypt 3", true);
        }

    }//Test

    /**
     * Prints sample encryptions and decryptions of a long test string for manual checking.
     */
    public static void main(String[] args) {

        AES aes = new AES();

        String test = "ciaokjndafkjadfjkdfaslkjdfsaljkdsfjkldfjkldfslkjdsflkjdsflkòdflkfdlkdflkdflkfdslkfoipwerjfwopijowefwjfwopfwoefnjowefjwopf";

        System.out.println("cifrato SSL  [" + aes.EncryptWithSSL(test, "01234567890abcde", "fedcba9876543210").retVar + "]");

        System.out.println("decifrato SSL [" + aes.DecryptWithSSL(aes.EncryptWithSSL(test, "01234567890abcde", "fedcba9876543210").retVar, "01234567890abcde", "fedcba9876543210", false) + "]");

        System.out.println("cifrato Java [" + (aes.EncryptionNativeJava(test, "01234567890abcde", "fedcba9876543210")) + "]");

        System.out.println("decifrato SSL [" + aes.DecryptWithSSL(aes.EncryptWithSSL(test, "01234567890abcde").retVar, "01234567890abcde", false) + "]");

    }//main

    @Override
    public String ModuleName() {
        return this.ClassName;
    }

    /**
     * Tells the test runner that Test can run without root privileges.
     */
    @Override
    public boolean TestRequireRoot() {
        return false;
    }

}//AES
