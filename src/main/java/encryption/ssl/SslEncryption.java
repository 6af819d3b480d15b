/*
 * Encrypts and decrypts strings with a hybrid scheme driven through the openssl command-line tool.
 * A random hex pin and IV are each RSA-encrypted with a public key, and the text is AES-256-CBC
 * encrypted using the pin as a password. Each step writes its inputs to uniquely named files in a
 * temporary directory from Tmp, runs openssl through VFS paths starting with "/exec/", and reads
 * back output files or command output. EncryptString returns three base64 strings in a fixed order
 * (pin, IV, text), and DecryptString takes them back as separate arguments. Test checks a round
 * trip with a key pair made by SslSign, while main runs one fixed decryption and prints its
 * output.
 */
package encryption.ssl;

import encryption.Base64;

import gbase.ArrayString;
import gbase.GString;
import gbase.InfoRet;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.VFS;

import localutils.tmp.Tmp;

import testing.TestingInterface;

public class SslEncryption implements TestingInterface {
	/**
	 * Used as the module name and as the origin tag in every error result built by these methods.
	 */
	private final String ClassName = "SslEncryption";

	/**
	 * Writes fixed inputs under /dev/shm and, for each base64 entry in the list, writes it to
	 * /dev/shm/testenc and decrypts it with a hex key and IV. It prints a banner when the output
	 * contains the marker literal, and otherwise prints the output in brackets.
	 */
	public static void main(String[] args) {
		MAC mac = new MAC("nobody");

		SslEncryption self = new SslEncryption();


		ArrayString list = new ArrayString();

		list.Add("6WN1Gu8Ons51Ozo/wMLhy/BqoB/tMMSwrHafRYMD3Ok=");

		String iv = "7e9f3d72af72f2fbd3686b0eb1fb27e5";
		String pwd = "6369616f6369616f6369616f";

		VFS vfs = new VFS();

		vfs.FileSet(mac, "/dev/shm/testpwd", pwd);

		for (int i = 0; i < list.Size(); i++) {
			vfs.FileSet(mac, "/dev/shm/testenc", list.Get(i));

			ArrayString cmds = new ArrayString();
			// The -K option takes pwd itself as the raw hex key, so no password-based key
			// derivation happens; -a -A reads the input as single-line base64.
			cmds.Add("ret [" + vfs.FileGet(mac,"/exec/openssl aes-256-cbc -d -a -A -K \"" + pwd + "\" -iv \"" + iv + "\" -in /dev/shm/testenc") + "]");

			for (int j = 0; j < cmds.Size(); j++) {
				// Any output containing the literal counts as a match; an exact comparison is not
				// needed.
				if (cmds.Get(j).indexOf("ciao") != -1) {
					System.out.println ("\n\n\nVITTORIA !!!!!\n\n\n");
				} else {
					System.out.println (cmds.Get(j));
				}
			}
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------

	@Override
	public InfoRet Test(MAC mac) {
		// The generated key pair feeds both directions, so the test covers RSA key creation as
		// well as the AES layer.
		SslSign sign = new SslSign();

		SslKeyInfo key = sign.SecretKeysMake(mac, "testname", "", "", 1024);
		if (! key.noFault()) {
			return (new InfoRet (ClassName, "Test", key));
		}

		ArrayString enc = EncryptString (mac, "hello", key.publicKey);
		if (! enc.noFault()) {
			return (new InfoRet (ClassName, "Test", enc));
		}

		// Index 2 is the ciphertext, 0 the encrypted pin and 1 the encrypted IV, matching the
		// order in which EncryptString adds them. The flag is false so decryption uses the pbkdf2
		// password path that EncryptString used.
		InfoRetString dec = DecryptString (mac, enc.Get(2), key.privateKey, enc.Get(0), enc.Get(1), false);
		if (! dec.noFault()) {
			return (new InfoRet (ClassName, "Test", dec));
		}

		// A compareTo result of 0 means exact equality, so any extra whitespace or newline in the
		// decrypted text fails the test.
		if (dec.retVar.compareTo("hello") == 0) {
			return (new InfoRet());
		}

		return (new InfoRet(ClassName, "Test", "Encryption - Decryption get different string [" + dec.retVar + "] (shoud be hello)", true));
	}	

	
	@Override
	public String ModuleName () {
		return (ClassName);
	}

	@Override
	public boolean TestRequireRoot() {
		return false;
	}

	// --------------------------------------------------------------------------------------------------------------------------------

	/*
		This function allow you to encrypt a string using random AES pin/IV encrypted with a public RSA key.
		Returns the encrypted pin (base64), the encrypted IV (base64) and the encrypted text (base64)
	*/
	public ArrayString EncryptString (MAC mac, String toEncrypt, String keyPublic) {
		ArrayString ret = new ArrayString();

		// The pin is written to a file and later used both as RSA plaintext and as the AES
		// password file. The IV is passed to openssl -iv, which reads it as hex.
		GString pin = new GString(); pin.initRandomHexadecimal (64);
		GString iv = new GString(); iv.initRandomHexadecimal (32);

		VFS vfs = new VFS();
		Tmp tmp = new Tmp();

		// Every temporary file gets its own UUID name so files from separate calls in the same
		// directory do not overwrite each other.
		GString filePin = new GString(); filePin.initGenerateUUID();
		GString fileIv = new GString(); fileIv.initGenerateUUID();
		GString filePub = new GString(); filePub.initGenerateUUID();

		GString pathPinEnc = new GString(); pathPinEnc.initGenerateUUID();
		GString pathIvEnc = new GString(); pathIvEnc.initGenerateUUID();

		GString fileEncBase = new GString(); fileEncBase.initGenerateUUID();
		GString fileToEnc = new GString(); fileToEnc.initGenerateUUID();

		Base64 b64 = new Base64();

		InfoRet    job;
		// File names are appended directly to path.retVar, so the returned path must already end
		// with a separator.
		InfoRetString path = tmp.GetTmpPath(mac, ClassName, 700);
		InfoRetString shellEncrypt, shellEncryptedPin, shellEncryptedIV;
		InfoRetString EncryptedPinBase64, EncryptedIvBase64;
		if (! path.noFault()) {
			return (new ArrayString(ClassName, "EncryptString", path));
		}

		// Write the public key and the pin
		job = vfs.FileSet(mac, path.retVar + filePub.toString(), keyPublic);
		if (! job.noFault()) {
			return (new ArrayString(ClassName, "EncryptString", job));
		}

		job = vfs.FileSet(mac, path.retVar + filePin.toString(), pin);
		if (! job.noFault()) {
			return (new ArrayString(ClassName, "EncryptString", job));
		}

		// With -pubin, rsautl reads the file as a public key and writes the binary ciphertext of
		// the pin file to pathPinEnc.
		shellEncryptedPin = vfs.FileGet(mac,"/exec/openssl rsautl -encrypt -inkey " + path.retVar + filePub.toString() + " -pubin -in " + path.retVar + filePin.toString() + " -out " + path.retVar + pathPinEnc.toString());
		if (! shellEncryptedPin.noFault()) {
			return (new ArrayString(ClassName, "EncryptString", shellEncryptedPin));
		}

		EncryptedPinBase64 = b64.EncodeFile(mac, path.retVar + pathPinEnc.toString());
		// An empty base64 result means openssl wrote nothing even though the exec call reported no
		// fault, so the error carries openssl's captured output instead.
		if (! EncryptedPinBase64.noFault() || EncryptedPinBase64.retVar.isEmpty()) {
			return (new ArrayString(ClassName, "EncryptString", "openssl error: " + shellEncryptedPin.retVar, false));
		}
		// Index 0 of the result.
		ret.Add(EncryptedPinBase64); // Encrypted PIN password, base64 version

		job = vfs.FileSet(mac, path.retVar + fileIv.toString(), iv);
		if (! job.noFault()) {
			return (new ArrayString(ClassName, "EncryptString", job));
		}
		// Same RSA step as for the pin, reusing the public key file written earlier.
		shellEncryptedIV = vfs.FileGet(mac,"/exec/openssl rsautl -encrypt -inkey " + path.retVar + filePub.toString() + " -pubin -in " + path.retVar + fileIv.toString() + " -out " + path.retVar + pathIvEnc.toString());
		if (! shellEncryptedIV.noFault()) {
			return (new ArrayString(ClassName, "EncryptString", shellEncryptedIV));
		}

		EncryptedIvBase64 = b64.EncodeFile(mac, path.retVar + pathIvEnc.toString());
		if (! EncryptedIvBase64.noFault() || EncryptedIvBase64.retVar.isEmpty()) {
			return (new ArrayString(ClassName, "EncryptString", "openssl error: " + shellEncryptedIV.retVar, false));
		}
		// Index 1 of the result.
		ret.Add(EncryptedIvBase64); // Encrypted IV, base64 version

		job = vfs.FileSet(mac, path.retVar + fileToEnc.toString(), toEncrypt);
		if (! job.noFault()) {
			return (new ArrayString(ClassName, "EncryptString", job));
		}

		// Encrypt the file
		shellEncrypt = vfs.FileGet(mac,"/exec/openssl enc -aes-256-cbc -base64 -pbkdf2 -salt -iv " + iv.toString() + " -in " + path.retVar + fileToEnc.toString() + " -out " + path.retVar + fileEncBase.toString() + " -pass file:" + path.retVar + filePin.toString());
		if (! shellEncrypt.noFault()) {
			return (new ArrayString(ClassName, "EncryptString", shellEncrypt));
		}

		// Read the encrypted text
		InfoRetString read = vfs.FileGet(mac, path.retVar + fileEncBase.toString());
		if (! read.noFault()) {
			return (new ArrayString(ClassName, "EncryptString", read));
		}
		// Index 2 of the result. The trailing newline from openssl is trimmed here, and
		// DecryptString adds one back before decrypting.
		ret.Add(read.retVar.trim());

		// Cleanup removes all seven files, including the plaintext pin, IV and input.
		vfs.FileKillIfExist(mac, path.retVar + filePin.toString());
		vfs.FileKillIfExist(mac, path.retVar + fileIv.toString());
		vfs.FileKillIfExist(mac, path.retVar + filePub.toString());
		vfs.FileKillIfExist(mac, path.retVar + pathPinEnc.toString());
		vfs.FileKillIfExist(mac, path.retVar + pathIvEnc.toString());
		vfs.FileKillIfExist(mac, path.retVar + fileEncBase.toString());
		vfs.FileKillIfExist(mac, path.retVar + fileToEnc.toString());

		return (ret);
	}

	/**
	 * Reverses EncryptString: pwdEncrypted is its index 0, ivEncrypted index 1 and toDecrypt index
	 * 2. When php is true, the decrypted pin is used as a raw hex key with -K instead of as a
	 * pbkdf2 password, the same command form main uses.
	 */
	public InfoRetString DecryptString(MAC mac,String toDecrypt, String keyPrivate, String pwdEncrypted, String ivEncrypted, boolean php) {
		Base64 b64 = new Base64();
		VFS vfs = new VFS();
		Tmp tmp = new Tmp();
		InfoRetString path = tmp.GetTmpPath(mac, ClassName, 700);
		if (! path.noFault()) {
			return (new InfoRetString(ClassName, "DecryptString", path));
		}

		// Initialize file names
		GString filePinEncrypted = new GString();
		filePinEncrypted.initGenerateUUID();

		GString fileIvEncrypted = new GString();
		fileIvEncrypted.initGenerateUUID();

		GString fileTextEncrypted = new GString();
		fileTextEncrypted.initGenerateUUID();

		GString filePrivateKey = new GString();
		filePrivateKey.initGenerateUUID();

		GString fileTextDecrypted = new GString();
		fileTextDecrypted.initGenerateUUID();

		GString filePinDecrypted = new GString();
		filePinDecrypted.initGenerateUUID();

		GString fileIvDecrypted = new GString();
		fileIvDecrypted.initGenerateUUID();

		InfoRet job;
		InfoRetString shellDecodePin;
		InfoRetString shellDecodeIv;
		InfoRetString shellDecode;
		InfoRetString iv;
		InfoRetString ret;

		// Decode base64 pwd and IV encrypted into the corresponding text files
		job = b64.DecodeFile(mac, pwdEncrypted, path.retVar + filePinEncrypted.toString());
		if (! job.noFault()) {
			return (new InfoRetString(ClassName, "DecryptString", job));
		}

		job = b64.DecodeFile(mac, ivEncrypted, path.retVar + fileIvEncrypted.toString());
		if (! job.noFault()) {
			return (new InfoRetString(ClassName, "DecryptString", job));
		}

		// Restores the line ending that EncryptString trimmed from the base64 text.
		job = vfs.FileSet(mac, path.retVar + fileTextEncrypted.toString(), toDecrypt + "\n");
		if (! job.noFault()) {
			return (new InfoRetString(ClassName, "DecryptString", job));
		}

		job = vfs.FileSet(mac, path.retVar + filePrivateKey.toString(), keyPrivate);
		if (! job.noFault()) {
			return (new InfoRetString(ClassName, "DecryptString", job));
		}

		// The pin and IV are decrypted with the same private key file into separate output files.
		shellDecodePin = vfs.FileGet(mac,"/exec/openssl rsautl -decrypt -inkey " + path.retVar + filePrivateKey.toString() + " -in " + path.retVar + filePinEncrypted.toString() + " -out " + path.retVar + filePinDecrypted.toString());
		if (! shellDecodePin.noFault()) {
			return (new InfoRetString(ClassName, "DecryptString", shellDecodePin));
		}

		shellDecodeIv = vfs.FileGet(mac,"/exec/openssl rsautl -decrypt -inkey " + path.retVar + filePrivateKey.toString() + " -in " + path.retVar + fileIvEncrypted.toString() + " -out " + path.retVar + fileIvDecrypted.toString());
		if (! shellDecodeIv.noFault()) {
			return (new InfoRetString(ClassName, "DecryptString", shellDecodeIv));
		}

		// Read the IV, decoded
		iv = vfs.FileGet(mac, path.retVar + fileIvDecrypted.toString());
		if (! iv.noFault()) {
			return (new InfoRetString(ClassName, "DecryptString", iv));
		}

		// The IV is trimmed and checked before it is put into the shell command, so an empty or
		// non-hex IV fails here with a clear message rather than inside openssl.
		String ivHex = iv.retVar.trim();
		if (! isHexadecimal(ivHex)) {
			return (new InfoRetString(ClassName, "DecryptString", "openssl error: IV is not hexadecimal", false));
		}

		// decrypt the base64 encoded contents
		if (php) {
			// In the raw-key path the decrypted pin itself becomes the -K argument, so it gets the
			// same hex check as the IV.
			String pinHex = vfs.FileGet(mac, path.retVar + filePinDecrypted.toString()).retVar.trim();
			if (! isHexadecimal(pinHex)) {
				return (new InfoRetString(ClassName, "DecryptString", "openssl error: key is not hexadecimal", false));
			}
			shellDecode = vfs.FileGet(mac,"/exec/openssl aes-256-cbc -d -a -A -K \"" + pinHex + "\" -iv \"" + ivHex + "\" -in " + path.retVar + fileTextEncrypted.toString() + " -out " + path.retVar + fileTextDecrypted.toString());
		} else {
			// -md sha256 names the pbkdf2 digest explicitly, and EncryptString passes none, so the
			// digests on both sides must agree for the round trip in Test to succeed.
			shellDecode = vfs.FileGet(mac,"/exec/openssl enc -base64 -d -pbkdf2 -aes-256-cbc -iv " + ivHex + " -md sha256 -in " + path.retVar + fileTextEncrypted.toString() + " -out " + path.retVar + fileTextDecrypted.toString() + " -pass file:" + path.retVar + filePinDecrypted.toString());
		}
		if (! shellDecode.noFault()) {
			return (new InfoRetString(ClassName, "DecryptString", shellDecode));
		}

		// openssl failures can come back as normal command output rather than a fault. The method
		// therefore matches known texts: an exact "bad magic number" ignoring case, the substrings
		// "bad decrypt" and "error reading input file", or a leading "openssl error".
		if (shellDecode.retVar.compareToIgnoreCase ("bad magic number")  == 0 || shellDecode.retVar.indexOf("bad decrypt") != -1 || shellDecode.retVar.startsWith("openssl error") || shellDecode.retVar.indexOf("error reading input file") != -1) {
			return (new InfoRetString(ClassName, "DecryptString", "openssl error: " + shellDecode.retVar, false));
		}

		// The plaintext is returned as read from the file, without trimming.
		ret = vfs.FileGet(mac, path.retVar + fileTextDecrypted.toString());
		if (! ret.noFault()) {
			return (new InfoRetString(ClassName, "DecryptString", ret));
		}

		// delete temp files
		vfs.FileKillIfExist(mac, path.retVar + filePinEncrypted.toString());
		vfs.FileKillIfExist(mac, path.retVar + fileIvEncrypted.toString());
		vfs.FileKillIfExist(mac, path.retVar + fileTextEncrypted.toString());
		vfs.FileKillIfExist(mac, path.retVar + filePrivateKey.toString());
		vfs.FileKillIfExist(mac, path.retVar + fileTextDecrypted.toString());
		vfs.FileKillIfExist(mac, path.retVar + filePinDecrypted.toString());
		vfs.FileKillIfExist(mac, path.retVar + fileIvDecrypted.toString());

		return (ret);
	}

	/**
	 * Rejects null, empty strings and any character outside 0-9, a-f and A-F; for example "7e9F"
	 * passes while "7e9g" and "" fail.
	 */
	private static boolean isHexadecimal(String value) {
		return (value != null && ! value.isEmpty() && value.matches("[0-9a-fA-F]+"));
	}
}
