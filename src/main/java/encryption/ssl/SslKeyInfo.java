/*
 * Carries one RSA key pair as PEM text, with its bit size and owner name, e-mail and comment. The
 * first constructor leaves it without fault, and the others give it a fault through ReturnInit.
 * toString prints either that fault or the public fields.
 */
package encryption.ssl;

import gbase.InfoRetClass;
import gbase.InfoRetInterface;
import gbase.MAC;

/**
 * An RSA key pair in PEM text, with the owner data it was made for.
 */
public class SslKeyInfo extends InfoRetClass implements InfoRetInterface {

    private final String ClassName = "SslKeyInfo";

    /**
     * These stay 0 and empty until the caller fills them; a faulted instance keeps the defaults.
     */
    public int bits = 0;
    public String publicKey = "";
    public String privateKey = "";
    public String name = "";
    public String email = "";
    public String comment = "";

    public SslKeyInfo() {
        ReturnInit();
    }

    public SslKeyInfo(String ClassName, String method, String err, boolean bug) {
        ReturnInit(ClassName, method, err, bug);
    }

    public SslKeyInfo(String ClassName, String method, String err, InfoRetInterface other) {
        ReturnInit(ClassName, method, err, other);
    }

    public SslKeyInfo(String ClassName, String method, MAC other, String path) {
        ReturnInit(ClassName, method, other, path);
    }

    public SslKeyInfo(String ClassName, String method, InfoRetInterface other) {
        ReturnInit(ClassName, method, other);
    }

    /**
     * Owner, size and public key; the private key is not shown.
     */
    @Override
    public String toString() {
        // A faulted instance prints only its fault, not the empty key fields.
        if (!noFault()) {
            return getFault();
        }
        // privateKey is left out, so printing or logging the object shows only the public part.
        return "name: " + name + "\n"
                + "email: " + email + "\n"
                + "comment: " + comment + "\n"
                + "bits: " + bits + "\n"
                + publicKey;
    }

}//SslKeyInfo
