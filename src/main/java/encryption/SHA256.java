package encryption;

import gbase.InfoRetString;
import gbase.MAC;

/**
 * Unix password hashes "$5$salt$hash" (SHA-256 crypt) made by `openssl passwd -5`.
 */
public class SHA256 {

    private final String ClassName = "SHA256";

    public InfoRetString HashUnixLixe(MAC mac, String pwd, String salt, boolean fullReturn) {
        return SHA512.OpensslPasswd(mac, ClassName, "-5", pwd, salt, fullReturn);
    }//HashUnixLixe

}//SHA256
