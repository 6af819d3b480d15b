package encryption;

import gbase.ArrayString;
import gbase.GString;
import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.VFS;

import localutils.tmp.Tmp;

/**
 * Unix password hashes "$6$salt$hash" (SHA-512 crypt) made by `openssl passwd`.
 */
public class SHA512 {

    private final String ClassName = "SHA512";

    private static final String SALT_CHARS = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * With a random salt of 16 characters, so the full form is always 106 characters long.
     */
    public InfoRetString HashUnixLixe(String pwd, boolean fullReturn) {
        return HashUnixLixe(pwd, new GString().Random(SALT_CHARS, 16), fullReturn);
    }//HashUnixLixe

    public InfoRetString HashUnixLixe(String pwd, String salt, boolean fullReturn) {
        return OpensslPasswd(new MAC("gbase.encryption"), ClassName, "-6", pwd, salt, fullReturn);
    }//HashUnixLixe

    /**
     * True when pwd hashed with the salt of fullHash gives fullHash.
     */
    public InfoRetBool MatchHashUnixLike(String pwd, String fullHash) {
        ArrayString items = new ArrayString(fullHash.trim(), "$");
        if (items.Size() != 4 || items.Get(1).compareTo("6") != 0) {
            return new InfoRetBool(this.ClassName, "MatchHashUnixLike", "Not a $6$ hash [" + fullHash + "]", false);
        }
        InfoRetString hash = HashUnixLixe(pwd, items.Get(2), true);
        if (!hash.noFault()) {
            return new InfoRetBool(this.ClassName, "MatchHashUnixLike", hash);
        }
        return new InfoRetBool(hash.retVar.compareTo(fullHash.trim()) == 0);
    }//MatchHashUnixLike

    /**
     * `openssl passwd <algorithm> -salt <salt>` over a temp file holding pwd: the full "$id$salt$hash"
     * when fullReturn, else the hash part alone. Shared by SHA512, SHA256 and MD5.
     */
    static synchronized InfoRetString OpensslPasswd(MAC mac, String className, String algorithm, String pwd, String salt, boolean fullReturn) {

        if (salt == null || !salt.matches("[./0-9A-Za-z]+")) {
            return new InfoRetString(className, "HashUnixLixe", "Wrong salt format", true);
        }

        VFS vfs = new VFS();

        InfoRetString path = new Tmp().GetTmpPath(mac, className, 700);
        if (!path.noFault()) {
            return new InfoRetString(className, "HashUnixLixe", path);
        }

        String file = path.retVar + new GString().GenerateUUID(1);
        InfoRet job = vfs.FileSet(mac, file, pwd);
        if (!job.noFault()) {
            return new InfoRetString(className, "HashUnixLixe", job);
        }

        InfoRetString shell = vfs.FileGet(mac, "/exec/openssl passwd " + algorithm + " -salt " + salt + " -in " + file);
        vfs.FileKill(mac, file);
        if (!shell.noFault()) {
            return new InfoRetString(className, "HashUnixLixe", shell);
        }

        ArrayString items = new ArrayString(shell.retVar.trim(), "$");
        if (items.Size() != 4) {
            return new InfoRetString(className, "HashUnixLixe", "Wrong retrun format [" + shell.retVar + "]", true);
        }
        return new InfoRetString(fullReturn ? shell.retVar.trim() : items.Get(3));
    }//OpensslPasswd

}//SHA512
