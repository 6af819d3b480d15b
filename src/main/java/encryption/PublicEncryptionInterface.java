package encryption;

import gbase.InfoRetBool;
import gbase.MAC;

/**
 * A public-key signature scheme: the message inside a signed text, and whether a signed text was
 * signed by the key given.
 */
public interface PublicEncryptionInterface {

    public String ExtractMessage(String Message);

    public InfoRetBool SignCheckString(MAC Login, String Message, String PublicKey);

}//PublicEncryptionInterface
