/*
 * Checks that GPGPublic.AddPublicKeyIfNotExist imports an armored public key only when its
 * fingerprint is absent from the user's default keyring. The test makes a throwaway key, exports
 * its public part and deletes the key. It then asks for the import, asks again with text that
 * cannot be parsed, and finally gives a fingerprint that the text does not carry. The finally
 * block removes the key again.
 */
package encryption.gpg;

import static org.junit.jupiter.api.Assertions.*;

import gbase.GString;
import gbase.InfoRet;
import gbase.MAC;
import gbase.VFS;
import org.junit.jupiter.api.Test;

/** Uses the default keyring of the running user, as GPGPublic does; the test's own key is removed after. */
class GPGPublicTest
{
	static final MAC mac = new MAC("test");
	static final VFS vfs = new VFS();

	static String gpg(String args)
	{
		// gpg runs through the VFS "/exec/" path, and --batch --yes keep it from stopping to ask.
		return vfs.FileGet(mac, "/exec/gpg --batch --yes " + args).GetVar();
	}

	static GPGPublicInterface key(String fpr, String text)
	{
		return new GPGPublicInterface()
		{
			public String GpgPublicFingerprint() { return fpr; }
			public String GpgPublicKey() { return text; }
		};
	}

	@Test
	void importsOnlyWhenMissing()
	{
		String uid = "gpgpublic-test-" + new GString().GenerateUUID(1);
		gpg("--passphrase '' --quick-gen-key '" + uid + "' future-default sign never");
		// awk prints field 10 of the first "fpr" record of the colon listing, and the next line
		// requires it to be 40 characters long.
		String fpr = vfs.FileGet(mac, "/exec/gpg --batch --with-colons --list-keys '" + uid + "' 2>/dev/null | awk -F: '/^fpr/{print $10; exit}'").GetVar();
		assertEquals(40, fpr.length(), fpr);
		String armored = gpg("--armor --export " + fpr);
		gpg("--delete-secret-and-public-key " + fpr);
		try
		{
			// Right after the deletion the key must be gone, or the first AddPublicKeyIfNotExist
			// below would prove nothing about importing.
			assertFalse(gpg("--with-colons --fingerprint " + fpr).contains(fpr));
			GPGPublic pub = new GPGPublic();
			InfoRet job = pub.AddPublicKeyIfNotExist(key(fpr, armored));
			assertTrue(job.noFault(), job.getFault());
			assertTrue(gpg("--with-colons --fingerprint " + fpr).contains(":" + fpr + ":"));
			assertTrue(pub.AddPublicKeyIfNotExist(key(fpr, "not read: the key is there")).noFault());
			// a key text that does not hold the fingerprint named
			String other = "0123456789ABCDEF0123456789ABCDEF01234567";
			assertFalse(pub.AddPublicKeyIfNotExist(key(other, armored)).noFault());
			assertFalse(pub.AddPublicKeyIfNotExist(key(other, "no key")).noFault());
		}
		finally
		{
			gpg("--delete-keys " + fpr);
		}
	}
}
