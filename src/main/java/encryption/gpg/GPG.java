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
 * Clear-signs and checks texts with gnupg (the keyring of the running user), through VFS /exec/.
 */
public class GPG
{
	private final String ClassName = "GPG";
	private final VFS vfs = new VFS();

	/**
	 * True only when the text is one clear-signed message whose single signature is good and made
	 * by the key with that fingerprint (primary key or its signing subkey), as gpg's status says.
	 * Another key, a changed text, or text before the signed block give false.
	 */
	public InfoRetBool SignCheckString(MAC mac, String signed, String fingerprint)
	{
		String header = "-----BEGIN PGP SIGNED MESSAGE-----";
		// the caller reads the fields at fixed lines from the top: nothing unsigned may come first
		int headers = 0;
		for (String line : signed.split("\n"))
		{
			if (line.trim().equals(header)) headers++;
		}
		if (!signed.trim().startsWith(header) || headers != 1)
		{
			return new InfoRetBool(false);
		}
		InfoRetString tmp = new Tmp().GetTmpPath(mac, "gpg", 700);
		if (!tmp.noFault())
		{
			return new InfoRetBool(ClassName, "SignCheckString", tmp);
		}
		String file = tmp.retVar + new GString().GenerateUUID(1);
		InfoRet job = vfs.FileSet(mac, file + ".asc", signed);
		if (!job.noFault())
		{
			return new InfoRetBool(ClassName, "SignCheckString", job);
		}
		InfoRetString shell = vfs.FileGet(mac, "/exec/gpg --batch --no-tty --status-fd 3 --verify " + file + ".asc 3>" + file + ".status");
		InfoRetString status = vfs.FileGet(mac, file + ".status");
		vfs.FileKillIfExist(mac, file + ".asc");
		vfs.FileKillIfExist(mac, file + ".status");
		if (!shell.noFault())
		{
			return new InfoRetBool(ClassName, "SignCheckString", shell);
		}
		if (!status.noFault() || status.retVar.indexOf("[GNUPG:] ") == -1)
		{
			return new InfoRetBool(ClassName, "SignCheckString", "gpg gave no status [" + shell.retVar + "]", false);
		}
		int results = 0;
		boolean good = false;
		boolean valid = false;
		boolean failed = false;
		for (String line : status.retVar.split("\n"))
		{
			if (!line.startsWith("[GNUPG:] ")) continue;
			String[] f = line.substring(9).trim().split(" ");
			switch (f[0])
			{
				case "GOODSIG":
					good = true;
					// a result of a signature, as the next ones: counted below
				case "BADSIG": case "EXPSIG": case "EXPKEYSIG": case "REVKEYSIG": case "ERRSIG":
					results++;
					break;
				case "VALIDSIG":
					valid = f.length > 1 && (f[1].equalsIgnoreCase(fingerprint)
							|| (f.length > 10 && f[f.length - 1].equalsIgnoreCase(fingerprint)));
					break;
				case "ERROR": case "FAILURE": case "NODATA":
					failed = true;
					break;
				default:
			}
		}
		return new InfoRetBool(results == 1 && good && valid && !failed);
	}

	/**
	 * Clear-signs the text with the named key (name, e-mail or fingerprint) of the keyring.
	 */
	public InfoRetString SignMakeString(MAC mac, String text, String key)
	{
		InfoRetString tmp = new Tmp().GetTmpPath(mac, "gpg", 700);
		if (!tmp.noFault())
		{
			return new InfoRetString(ClassName, "SignMakeString", tmp);
		}
		String file = tmp.retVar + new GString().GenerateUUID(1);
		InfoRet job = vfs.FileSet(mac, file + ".txt", text);
		if (!job.noFault())
		{
			return new InfoRetString(ClassName, "SignMakeString", job);
		}
		InfoRetString shell = vfs.FileGet(mac, "/exec/gpg --batch --no-tty --yes --pinentry-mode loopback --local-user "
				+ FileTask.Quote(key) + " --clearsign --output " + file + ".asc " + file + ".txt");
		vfs.FileKillIfExist(mac, file + ".txt");
		if (!shell.noFault())
		{
			return new InfoRetString(ClassName, "SignMakeString", shell);
		}
		InfoRetBool exist = vfs.FileExist(mac, file + ".asc");
		if (!exist.noFault() || !exist.retVar)
		{
			return new InfoRetString(ClassName, "SignMakeString", "gpg did not sign with [" + key + "] [" + shell.retVar + "]", false);
		}
		InfoRetString read = vfs.FileGet(mac, file + ".asc");
		vfs.FileKillIfExist(mac, file + ".asc");
		if (!read.noFault())
		{
			return new InfoRetString(ClassName, "SignMakeString", read);
		}
		return new InfoRetString(read.retVar);
	}
}
