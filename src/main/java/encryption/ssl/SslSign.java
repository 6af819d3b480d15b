/*
 * Creates and checks RSA signatures. Signing and key generation run the openssl command line
 * through VFS "/exec/" paths: the key and message go into a per-call temp directory, "openssl dgst
 * -sha256 -sign" writes a binary signature, and "openssl base64" turns it into text that is read
 * back and wrapped in text markers. Checking needs no external process: SignCheckString splits the
 * marked-up text into message and signature lines and hands them to verify, which rebuilds the
 * public key from its PEM body and runs java.security.Signature. Every call creates its own VFS
 * and Tmp, so the instance holds no state besides its class name.
 */
package encryption.ssl;

import encryption.Base64;
import encryption.PublicEncryptionInterface;

import gbase.ArrayString;
import gbase.FileTask;
import gbase.GString;
import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.Report;
import gbase.VFS;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import localutils.tmp.Tmp;

import testing.TestingInterface;

public class SslSign implements TestingInterface , PublicEncryptionInterface
{
	
	
	/**
	 * Source tag put into every fault result this class builds, and the name returned by
	 * ModuleName.
	 */
	private final String ClassName = "SslSign" ;
	
	@Override
	public String ExtractMessage(String Message)
        {
            // Keeps the text between the signed-message marker and the signature marker, then
            // applies GString's "fromline" option with "2" to it. In the layout SignMakeString
            // builds, the first line after the opening marker is the "Hash: SHA256" header.
            GString FileThen = new GString(Message , "between,trim" ,"-----BEGIN RSA SIGNED MESSAGE-----" , "-----BEGIN RSA SIGNATURE-----") ;
            FileThen = new GString(FileThen , "fromline", "2", "") ;
            return FileThen.toString() ;
        }
        
	public InfoRetBool SignCheckString(MAC Login , String Message , String Sign , String PublicKey , String Encryption)
	{
		// The message is turned into bytes with the platform default charset, and the signature
		// must be Base64 text. A signature that simply does not match returns a plain false, while
		// a bad key or unknown algorithm raises GeneralSecurityException, which becomes a fault
		// result instead of being thrown.
		byte[] messageBytes = Message.getBytes() ;
		Base64 test = new Base64() ;
		byte[] sigBytes = test.decode(Sign) ;
		try 
		{
			return new InfoRetBool(verify(messageBytes , sigBytes , PublicKey , Encryption)) ;
		}
		catch(GeneralSecurityException ex)
		{
			return new InfoRetBool(ClassName , "Verify" , ex.getMessage() , false) ;
		}
		
	}
        
        public InfoRetBool SignCheckString(MAC Login , String Message , ArraySslKey PublicKeys)
        {
            // Tries the keys in list order. The first fault stops the loop and is wrapped, and the
            // first key that verifies returns true. An empty list, or no matching key, gives false
            // with no fault.
            for (int i=0 ; i<PublicKeys.Size() ; i++)
            {
                InfoRetBool test = SignCheckString(Login, Message, PublicKeys.Get(i).publicKey) ;
                if (test.noFault() == false)
                    return new InfoRetBool(ClassName , "SignCheckString" , test) ;
                
                if (test.GetVar() == true)
                    return new InfoRetBool(true) ;
            }
            return new InfoRetBool(false) ;
        }
	
	@Override
	public InfoRetBool SignCheckString(MAC Login , String Message , String PublicKey)
	{
		
		// Expects the layout SignMakeString produces when it includes the message: index 0 is the
		// opening marker, index 1 is the hash header, index 2 is blank, and the message starts at
		// index 3.
		ArrayString Data = new ArrayString(Message , "\n") ;
		
		// A one-line message with a one-line signature splits into 10 lines, so fewer than 9
		// cannot hold the full layout. This case is logged and returns false without a fault.
		if (Data.Size() < 9)
		{
			new Report().Log("SslSign.SignCheckString" , "Need at last 9 lines [" + Data.Size() + "]");
			return new InfoRetBool(false) ;
		}

		
		ArrayString BaseData = new ArrayString() ;
		ArrayString BaseSign = new ArrayString() ;
		
		int KeySignStart = -1 ;
		
		// Collects message lines from index 3 until the line after the current one is the
		// signature marker. That current line is the blank separator, and it is not added.
		// Example: for "ciao" the lines are [marker, "Hash: SHA256", "", "ciao", "", sig-marker,
		// …]. At i=3 "ciao" is added, and at i=4 the marker is seen at index 5, so KeySignStart=5
		// and the blank line at index 4 is skipped.
		for (int i=3 ; (i<Data.Size()) && (KeySignStart==-1) ; i++)
		{
			if ((i+1)<Data.Size())
				if (Data.Get(i+1).compareTo("-----BEGIN RSA SIGNATURE-----") == 0)
					KeySignStart = i+1 ;
			if (KeySignStart == -1)
				BaseData.Add(Data.Get(i)) ;
		}
		if (KeySignStart != -1)
		{
			// Skips the marker and the blank line after it, and stops before the final blank line
			// and end marker. With KeySignStart=5 and 10 lines, only index 7 is taken. Spaces are
			// turned back into '+', a Base64 alphabet character.
			for (int i=KeySignStart+2 ; i<Data.Size()-2 ; i++)
				BaseSign.Add(Data.Get(i).replaceAll(" " , "+")) ;
		}
		else
			new Report().Log("SslSign.SignCheckString" , "Not foun sign's start ["+Data.Size()+"]") ;
		
		
		// The header picks the hash. "Hash: SHA1" gives "sha1" and "Hash: MD5" gives "md5", but
		// verify only tests for sha1, so every other value, md5 included, is checked with
		// SHA256withRSA.
		String HashType = "sha256" ;
		if (Data.Get(1).compareTo("Hash: SHA1") == 0)
			HashType = "sha1" ;
		if (Data.Get(1).compareTo("Hash: MD5") == 0)
			HashType = "md5" ;
		
		
		return SignCheckString(Login , BaseData.toString("\n") , BaseSign.toString("\n") , PublicKey , HashType) ;
	}
        
	private boolean verify(byte[] message, byte[] signature, String PublicKey, String encryptionAlgoritm) throws GeneralSecurityException 
	{
		
		// Cuts the Base64 body from between the PEM markers without the markers, so it accepts the
		// inclusive PEM that SecretKeysMake stores. The decoded bytes must be an X.509
		// SubjectPublicKeyInfo structure, which is what "openssl rsa -pubout" emits.
		GString publicByte = new GString(PublicKey,"between","-----BEGIN PUBLIC KEY-----","-----END PUBLIC KEY-----") ;
		Base64 test = new Base64() ;
		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(test.decode(publicByte.toString().trim()));
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);
		
		
		// Trovo un algoritmo per lavorare
		Signature sig = null ;
		if (encryptionAlgoritm.compareToIgnoreCase("sha1") == 0)
			sig = Signature.getInstance("SHA1withRSA");
		else
			sig = Signature.getInstance("SHA256withRSA");
		
		// Uso la chiave pubblica per la verifica
		sig.initVerify(pubKey);

		// Uso il documento in chiaro
		sig.update(message);
		
		
		boolean ret = sig.verify(signature) ;
		return ret ;
	}

	
	@Override
	public InfoRet Test(MAC Login ) 
	{
		
		// Round trip for the testing framework: a fresh 1024-bit key signs "ciao" in the marked-up
		// form, and the three-argument checker must accept it with the matching public key. An
		// empty InfoRet means the test passed.
		SslKeyInfo Keys = SecretKeysMake(Login , "testname" , "" , "" , 1024) ;
		if (Keys.noFault() == false)
			return new InfoRet(ClassName , "Test" , Keys) ;
		
		
		InfoRetString Firma = SignMakeString(Login , "ciao" , Keys.privateKey , "" , false) ;
		if (Firma.noFault() == false)
			return new InfoRet(ClassName , "Test" , Firma) ;
		
		InfoRetBool TestVar = SignCheckString(Login , Firma.GetVar() , Keys.publicKey) ;
		if ((TestVar.noFault() == true) && (TestVar.GetVar() == true))
			return new InfoRet() ;
		
		
		return new InfoRet(ClassName , "Test" , "not valid signt" , true) ;
	}
		
	@Override
	public String ModuleName() { return ClassName ; }
	
	@Override
	public boolean TestRequireRoot() { return false ; }
	
	
	
	
	
	
	// Generazione
	public SslKeyInfo SecretKeysMake(MAC Login , String Name , String Email , String Comment , int Bits)
	{
		
		// The temp directory is requested with 700 as its mode argument. The private key file name
		// comes from a fresh UUID, so parallel calls do not share files.
		SslKeyInfo ret = new SslKeyInfo() ;
		ret.bits = Bits ;
		VFS vfs = new VFS() ;
		Tmp tmp = new Tmp() ;
		
		InfoRetString ResultPath = tmp.GetTmpPath(Login , "rsa-key" , 700) ;
		if (ResultPath.noFault() == false)
			return new SslKeyInfo(ClassName , "SecretKeysAdd" , ResultPath) ;
		
		// Calcolo un file
		
		GString GS = new GString() ;
		String UUIDFile = GS.GenerateUUID(1) ;
		
		// The openssl call's standard output comes back as the VFS read result. Here Bits becomes
		// the genrsa modulus length.
		InfoRetString ResultShell = vfs.FileGet(Login , "/exec/openssl genrsa -out "+ResultPath.GetVar() + UUIDFile +"-private.pem "+Bits) ;
		if (ResultShell.noFault() == false)
			return new SslKeyInfo(ClassName , "SecretKeysMake" , ResultShell) ;
		
		// Leggo la chiave pubblica dal privata
		
		ResultShell = vfs.FileGet(Login , "/exec/openssl rsa -in "+ResultPath.GetVar() + UUIDFile +"-private.pem -pubout") ;
		if (ResultShell.noFault() == false)
			return new SslKeyInfo(ClassName , "SecretKeysMake" , ResultShell) ;

		//Verifico le chiavi presenti
		
		GString publickey = new GString(ResultShell,"between,inclusive","-----BEGIN PUBLIC KEY-----","-----END PUBLIC KEY-----") ;
		if (publickey.noFault() == false)
			return new SslKeyInfo(ClassName , "SecretKeysMake" , publickey) ;
		
		ret.publicKey = publickey.toString().trim() ;
		
		InfoRetString privatekey = vfs.FileGet(Login , ResultPath.GetVar() + UUIDFile +"-private.pem") ;
		if (privatekey.noFault() == false)
			return new SslKeyInfo(ClassName , "SecretKeysMake" , privatekey) ;
		
		// The private key is read back from the PEM file openssl wrote. Name, email and comment
		// are only copied into the result and are not embedded in either key.
		ret.privateKey = privatekey.GetVar().trim() ;
		
		ret.name = Name ;
		ret.email = Email ;
		ret.comment = Comment ;
		
		vfs.FileKillIfExist(Login , ResultPath.GetVar() + UUIDFile +"-private.pem") ;
		vfs.FileKillIfExist(Login , ResultPath.GetVar() + UUIDFile +"-public.pem") ;
	
		return ret ;
	
	}
        
        public static void main(String[] args)
        {
        	// Demo run: it generates a 4096-bit key but signs with the key stored in
        	// /dev/shm/private.key. That file is written only when it does not exist yet, so on
        	// later runs the fresh key is ignored.
        	MAC mac = new MAC("nobody") ;
        	SslSign sign = new SslSign() ;
        	SslKeyInfo keyInfo = sign.SecretKeysMake(mac , "nome-chiave" , "keyowner@mail.example", "comment", 4096) ;
        	if (keyInfo.noFault() == true)
        		System.out.println(keyInfo.toString());
        	else
        		System.out.println("not valid key") ;
        	VFS vfs = new VFS();
        	
        	if (vfs.FileExist(mac, "/dev/shm/private.key").GetVar() == false)
        		vfs.FileSet(mac, "/dev/shm/private.key", keyInfo.privateKey) ;

        	String key = vfs.FileGet(mac, "/dev/shm/private.key").GetVar() ;
        	
        	System.out.println(sign.SignMakeString(mac , "ciao", key, "", true));
        	System.out.println("\n\n\n\n\n") ;
        	System.out.println(sign.SignMakeFile(mac , "/home/user/lpm.png", key, "", true));
        }
	
	public InfoRet SignMakeFile(MAC Login , String FileName , String FileOutput , String Key , String Passord , boolean KeepKey)
	{
		// Builds the signature-only block with the string-returning overload and then writes it to
		// FileOutput. The returned value is FileSet's own result.
		InfoRetString ret = SignMakeFile(Login , FileName , Key , Passord , KeepKey) ;
		if (ret.noFault() != true)
			return new InfoRet(ClassName , "SignMakeFile" , ret) ;
		
		VFS vfs = new VFS() ;
		InfoRet OK = vfs.FileSet(Login , FileOutput , ret.GetVar()) ;
		
		if (OK.noFault() != true)
			return new InfoRet(ClassName , "SignMakeFile" , OK) ;
		
		return OK ;
	}
	
	public InfoRet SignMakeOnFile(MAC Login , String FileName , String KeyFile , String OutPut , String Passord)
	{
        VFS vfs = new VFS() ;
		Tmp UseTmp = new Tmp() ;
		
		// Unlike SignMakeFile, the private key is used from KeyFile where it lies and is not
		// copied into the temp directory.
		InfoRetString ResultPath = UseTmp.GetTmpPath(Login , "rsa-sign" , 700) ;
		if (ResultPath.noFault() == false)
			return new InfoRet(ClassName , "SignMakeOnFile" , ResultPath) ;
		
        GString GS = new GString() ;
        String UUIDFile = GS.GenerateUUID(2) ;
        
        // The caller's paths are quoted with FileTask.Quote, while the generated temp paths are
        // joined in as they are.
        InfoRetString ResultShell = vfs.FileGet(Login , "/exec/openssl dgst -sha256 -sign " + FileTask.Quote(KeyFile) + " -out " + ResultPath.GetVar() + UUIDFile + ".out " + FileTask.Quote(FileName) ) ;
		if (ResultShell.noFault() == false)
			return new InfoRet(ClassName , "SignMakeOnFile" , ResultShell) ;
		// A successful "openssl dgst -out" prints nothing, so any output text is treated as an
		// openssl error message.
		if (ResultShell.GetVar().isEmpty() == false)
			return new InfoRet(ClassName , "SignMakeOnFile" , "openssl error: " + ResultShell.GetVar() , false) ;
		
		ResultShell = vfs.FileGet(Login , "/exec/openssl base64 -in " + ResultPath.GetVar() + UUIDFile + ".out -out " + FileTask.Quote(OutPut)) ;
		if (ResultShell.noFault() == false)
			return new InfoRet(ClassName , "SignMakeOnFile" , ResultShell) ;
		if (ResultShell.GetVar().isEmpty() == false)
			return new InfoRet(ClassName , "SignMakeOnFile" , "openssl error: " + ResultShell.GetVar() , false) ;
		
        vfs.FileKillIfExist(Login , ResultPath.GetVar() + UUIDFile + ".out") ;
		return new InfoRet() ;
	}
	
	/*
	 * 
	 * /exec/openssl dgst -sha256 -sign test.key -out s.bin s.bin
	 * 
	 * /exec/openssl base64 -in s.bin -out out
	 * 
	 * 
	 * */
	public InfoRetString SignMakeFile(MAC Login , String FileName , String Key , String Passord , boolean KeepKey)
	{
		// Signs an existing file with a key given as text. The key is written to a temp .key file,
		// the binary signature to .out and its Base64 form to .out64, and the .out64 text is then
		// read back.
		VFS vfs = new VFS() ;
		Tmp UseTmp = new Tmp() ;
		
		InfoRetString ResultPath = UseTmp.GetTmpPath(Login , "rsa-sign" , 700) ;
		if (ResultPath.noFault() == false)
			return new InfoRetString(ClassName , "SignMakeString" , ResultPath) ;
		
		// Calcolo un file
		
		GString GS = new GString() ;
		String UUIDFile = GS.GenerateUUID(2) ;
		
		// Proviamo a salvare la chiave privata
		
		InfoRet OK = vfs.FileSet(Login , ResultPath.GetVar() + UUIDFile + ".key" , Key ) ;
		
		if (OK.noFault() == false)
			return new InfoRetString(ClassName , "SignMakeString" , OK) ;
		
		InfoRetString ResultShell = vfs.FileGet(Login , "/exec/openssl dgst -sha256 -sign " + ResultPath.GetVar() + UUIDFile + ".key -out " + ResultPath.GetVar() + UUIDFile + ".out " + FileTask.Quote(FileName) ) ;
		if (ResultShell.noFault() == false)
			return new InfoRetString(ClassName , "SignMakeString" , ResultShell) ;
		if (ResultShell.GetVar().isEmpty() == false)
			return new InfoRetString(ClassName , "SignMakeString" , "openssl error: " + ResultShell.GetVar() , false) ;
		
		// Only a VFS fault is checked after the base64 step. If the step produced no .out64 file,
		// the following read fails.
		ResultShell = vfs.FileGet(Login , "/exec/openssl base64 -in " + ResultPath.GetVar() + UUIDFile + ".out -out " + ResultPath.GetVar() + UUIDFile + ".out64" ) ;
		if (ResultShell.noFault() == false)
			return new InfoRetString(ClassName , "SignMakeString" , ResultShell) ;
		
		InfoRetString InOut64 = vfs.FileGet(Login , ResultPath.GetVar() + UUIDFile + ".out64") ;
		if (InOut64.noFault() == false)
			return new InfoRetString(ClassName , "SignMakeString" , InOut64) ;
		
		vfs.FileKillIfExist(Login , ResultPath.GetVar() + UUIDFile + ".out") ;
		vfs.FileKillIfExist(Login , ResultPath.GetVar() + UUIDFile + ".out64") ;
		vfs.FileKillIfExist(Login , ResultPath.GetVar() + UUIDFile ) ;
		
		// With KeepKey true the private key file stays in the temp directory after the call.
		if (KeepKey == false)
			vfs.FileKillIfExist(Login , ResultPath.GetVar() + UUIDFile + ".key") ;
		
		// The result holds only the signature block, with no message and no hash header.
		return new InfoRetString(	"-----BEGIN RSA SIGNATURE-----\n\n"+
									InOut64.GetVar().trim()+"\n\n"+
									"-----END RSA SIGNATURE-----") ;
	}

	/*
	 * 
	 * /exec/openssl dgst -sha256 -sign test.key -out s.bin s.bin
	 * 
	 * /exec/openssl base64 -in s.bin -out out
	 * 
	 * 
	 * */
	public InfoRetString SignMakeString(MAC Login , String Message , String Key , String Passord , boolean KeepKey)
        {
            // Defaults to the form that includes the message, which the three-argument
            // SignCheckString can parse.
            return SignMakeString(Login, Message, Key, Passord, KeepKey, true) ;
        }
        
	public InfoRetString SignMakeString(MAC Login , String Message , String Key , String Passord , boolean KeepKey , boolean OriginialAndsign)
	{
		VFS vfs = new VFS() ;
		Tmp UseTmp = new Tmp() ;
		
		InfoRetString ResultPath = UseTmp.GetTmpPath(Login , "rsa-sign" , 700) ;
		if (ResultPath.noFault() == false)
			return new InfoRetString(ClassName , "SignMakeString" , ResultPath) ;
		
		// Calcolo un file
		
		GString GS = new GString() ;
		String UUIDFile = GS.GenerateUUID(2) ;
		
		// Proviamo a salvare il file di origine
		
		InfoRet OK = vfs.FileSet(Login , ResultPath.GetVar() + UUIDFile , Message) ;
		
		if (OK.noFault() == false)
			return new InfoRetString(ClassName , "SignMakeString" , OK) ;

		OK = vfs.FileSet(Login , ResultPath.GetVar() + UUIDFile + ".key" , Key) ;
		
		if (OK.noFault() == false)
			return new InfoRetString(ClassName , "SignMakeString" , OK) ;
		
		InfoRetString ResultShell = vfs.FileGet(Login , "/exec/openssl dgst -sha256 -sign " + ResultPath.GetVar() + UUIDFile + ".key -out " + ResultPath.GetVar() + UUIDFile + ".out " + ResultPath.GetVar() + UUIDFile ) ;
		if (ResultShell.noFault() == false)
			return new InfoRetString(ClassName , "SignMakeString" , ResultShell) ;
		// Same rule as for file signing: any output text from dgst means it failed.
		if (ResultShell.GetVar().isEmpty() == false)
			return new InfoRetString(ClassName , "SignMakeString" , "openssl error: " + ResultShell.GetVar() , false) ;
		
		ResultShell = vfs.FileGet(Login , "/exec/openssl base64 -in " + ResultPath.GetVar() + UUIDFile + ".out -out " + ResultPath.GetVar() + UUIDFile + ".out64" ) ;
		if (ResultShell.noFault() == false)
			return new InfoRetString(ClassName , "SignMakeString" , ResultShell) ;
		
		InfoRetString InOut64 = vfs.FileGet(Login , ResultPath.GetVar() + UUIDFile + ".out64") ;
		if (InOut64.noFault() == false)
			return new InfoRetString(ClassName , "SignMakeString" , InOut64) ;
		
		vfs.FileKillIfExist(Login , ResultPath.GetVar() + UUIDFile + ".out") ;
		vfs.FileKillIfExist(Login , ResultPath.GetVar() + UUIDFile + ".out64") ;
		vfs.FileKillIfExist(Login , ResultPath.GetVar() + UUIDFile ) ;
		
		if (KeepKey == false)
			vfs.FileKillIfExist(Login , ResultPath.GetVar() + UUIDFile + ".key") ;
		
		if (OriginialAndsign == true)
			return new InfoRetString(	"-----BEGIN RSA SIGNED MESSAGE-----\n"+
									"Hash: SHA256\n\n"+
									Message +"\n\n"+
									"-----BEGIN RSA SIGNATURE-----\n\n"+
									InOut64.GetVar().trim()+"\n\n"+
									"-----END RSA SIGNATURE-----") ;
                    // Without the markers the result is bare Base64 text, the form the
                    // five-argument SignCheckString decodes as its signature.
                    return new InfoRetString(InOut64.GetVar().trim()) ;
	}
	
	
	
	public InfoRet SignMakeStringOptimezedForFile(MAC Login , String FileToSign , String KeyFilePrivate , String OutPutFile)
	{
		VFS vfs = new VFS() ;
		// Writes the binary signature to OutPutFile + ".out" beside the final output instead of to
		// a temp directory. Every path is quoted.
		InfoRetString ResultShell = vfs.FileGet(Login , "/exec/openssl dgst -sha256 -sign " + FileTask.Quote(KeyFilePrivate) + " -out " + FileTask.Quote(OutPutFile + ".out") + " " + FileTask.Quote(FileToSign) ) ;
		if (ResultShell.noFault() == false)
			return new InfoRet(ClassName , "SignMakeString" , ResultShell) ;
		if (ResultShell.GetVar().isEmpty() == false)
			return new InfoRet(ClassName , "SignMakeString" , "openssl error: " + ResultShell.GetVar() , false) ;
		
			// Only a VFS fault is checked here. The intermediate ".out" file is then removed,
			// leaving just the Base64 signature in OutPutFile.
			ResultShell = vfs.FileGet(Login , "/exec/openssl base64 -in " + FileTask.Quote(OutPutFile + ".out") + " -out " + FileTask.Quote(OutPutFile) ) ;
			if (ResultShell.noFault() == false)
				return new InfoRet(ClassName , "SignMakeString" , ResultShell) ;
		
			vfs.FileKillIfExist(Login , OutPutFile + ".out") ;
			
			return new InfoRet() ;
	}
	
		
	
	/**
	 * Nothing to release: the instance keeps no open resources, because each method creates its
	 * own VFS and Tmp.
	 */
	public void CDispose() 
	{
	}

}
