/*
 * Adds a public key to the running user's gpg keyring, through VFS /exec/ commands, only when its
 * fingerprint is missing. AddPublicKeyIfNotExist asks Exist first, writes the key text to a temp
 * .asc file, runs gpg --import on it, deletes the file, then asks Exist again. Every call uses the
 * instance's one MAC.
 */
package encryption.gpg;

import gbase.FileTask;
import gbase.GString;
import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.VFS;

import localutils.tmp.Tmp;

/**
 * Puts public keys into gpg's keyring (the one of the running user).
 */
public class GPGPublic
{
	private final String ClassName = "GPGPublic";
	private final VFS vfs = new VFS();
	/**
	 * AddPublicKeyIfNotExist takes no MAC, so every tmp, file and /exec/ call runs under this one.
	 */
	private final MAC mac = new MAC("GPGPublic");

	/**
	 * Imports the key unless its fingerprint is in the keyring already; after an import the
	 * fingerprint must be there, else the key text was not the key named.
	 */
	public InfoRet AddPublicKeyIfNotExist(GPGPublicInterface key)
	{
		String fingerprint = key.GpgPublicFingerprint();
		InfoRetBool exist = Exist(fingerprint);
		if (!exist.noFault())
		{
			return new InfoRet(ClassName, "AddPublicKeyIfNotExist", exist);
		}
		if (exist.retVar)
		{
			return new InfoRet();
		}
		InfoRetString tmp = new Tmp().GetTmpPath(mac, "gpg", 700);
		if (!tmp.noFault())
		{
			return new InfoRet(ClassName, "AddPublicKeyIfNotExist", tmp);
		}
		String file = tmp.retVar + new GString().GenerateUUID(1) + ".asc";
		InfoRet job = vfs.FileSet(mac, file, key.GpgPublicKey());
		if (!job.noFault())
		{
			return new InfoRet(ClassName, "AddPublicKeyIfNotExist", job);
		}
		InfoRetString shell = vfs.FileGet(mac, "/exec/gpg --batch --no-tty --import " + file);
		// The temp file is removed before the import result is checked, so a failed import leaves
		// no copy of the key text behind.
		vfs.FileKillIfExist(mac, file);
		if (!shell.noFault())
		{
			return new InfoRet(ClassName, "AddPublicKeyIfNotExist", shell);
		}
		// A clean import proves only that gpg read some key; this second check makes sure it was
		// the key with this fingerprint.
		exist = Exist(fingerprint);
		if (!exist.noFault())
		{
			return new InfoRet(ClassName, "AddPublicKeyIfNotExist", exist);
		}
		if (!exist.retVar)
		{
			return new InfoRet(ClassName, "AddPublicKeyIfNotExist", "key [" + fingerprint + "] not imported [" + shell.retVar + "]", false);
		}
		return new InfoRet();
	}

	/**
	 * True when gpg lists a key whose full fingerprint equals the given one, ignoring case.
	 */
	private InfoRetBool Exist(String fingerprint)
	{
		InfoRetString shell = vfs.FileGet(mac, "/exec/gpg --batch --no-tty --with-colons --fingerprint " + FileTask.Quote(fingerprint));
		if (!shell.noFault())
		{
			return new InfoRetBool(ClassName, "Exist", shell);
		}
		for (String line : shell.retVar.split("\n"))
		{
			String[] f = line.split(":");
			// In --with-colons output an "fpr" record holds the fingerprint in its tenth field
			// (index 9), so shorter lines are skipped and a short key id never matches.
			if (f.length > 9 && f[0].equals("fpr") && f[9].equalsIgnoreCase(fingerprint))
			{
				return new InfoRetBool(true);
			}
		}
		return new InfoRetBool(false);
	}
}
