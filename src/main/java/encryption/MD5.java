package encryption;

import gbase.InfoRetString;
import gbase.MAC;

/**
 * Unix password hashes "$1$salt$hash" (MD5 crypt) made by `openssl passwd -1`.
 */
public class MD5 {

    private final String ClassName = "MD5";

    public InfoRetString HashUnixLixe(MAC mac, String pwd, String salt, boolean fullReturn) {
        return SHA512.OpensslPasswd(mac, ClassName, "-1", pwd, salt, fullReturn);
    }//HashUnixLixe

}//MD5
