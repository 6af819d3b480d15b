package encryption.gpg;

/**
 * A public key that GPGPublic puts into gpg's keyring: its fingerprint and its armored text.
 */
public interface GPGPublicInterface
{
	public String GpgPublicFingerprint();

	public String GpgPublicKey();
}
