/*
 * Checks GApiAccount licence handling as root, with a fresh application name for each test. Each
 * test therefore has its own /etc folder, which clean removes afterwards together with any server
 * process it started. A first local licence is a community key, stored in license and
 * license-download and read back unchanged. Downloads from a local server that refuses every code
 * fault without touching the stored files, and LicenseDownloadIfExistACode does nothing until a
 * code is stored.
 */
package melvevik;

import static org.junit.jupiter.api.Assertions.*;

import gbase.GString;
import gbase.InfoRet;
import gbase.InfoTransfertConsole;
import gbase.MAC;
import gbase.VFS;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Runs as root (CI): licences go under /etc/<app>/, removed after each test. */
class GApiAccountTest
{
	static final MAC mac = new MAC("test");
	static final VFS vfs = new VFS();
	/**
	 * Folders that app() has named, deleted after each test.
	 */
	final List<String> made = new ArrayList<>();
	Process server;

	String app()
	{
		// Eight characters of a generated UUID keep the names apart between tests and between
		// runs.
		String app = "lictest" + new GString().GenerateUUID(1).substring(0, 8);
		made.add("/etc/" + app + "/");
		return app;
	}

	@AfterEach
	void clean()
	{
		for (String dir : made) vfs.TreeKillIfExist(mac, new InfoTransfertConsole(), dir);
		if (server != null) server.destroy();
	}

	String read(String path)
	{
		return vfs.FileExist(mac, path).GetVar() ? vfs.FileGet(mac, path).GetVar() : null;
	}

	/** The refusing stand-in of stubs/licence-server on a free loopback port; answers its url. */
	String standIn() throws Exception
	{
		int port;
		// Binds port 0 to get a free port and closes it at once, so the server process can bind
		// that port.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		String java = System.getProperty("java.home") + "/bin/java";
		// Runs the single-file program with the same JVM. Error output is merged, so the first
		// line read is the greeting line.
		server = new ProcessBuilder(java, "stubs/licence-server/LicenceServer.java", "" + port).redirectErrorStream(true).start();
		String first = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// Waiting for this line ensures the server is listening before any download is tried.
		assertEquals("listening 127.0.0.1:" + port, first);
		return "http://127.0.0.1:" + port + "/apiaccount.php";
	}

	@Test
	void localLicenceIsStoredAndReadBack()
	{
		String app = app();
		GApiAccount acc = new GApiAccount(app);
		GApiInfo first = acc.GetLocalMachineLicense(mac);
		assertTrue(first.noFault(), first.getFault());
		assertTrue(first.keyname.matches("community:[a-z0-9-]{36}:NOGPG"), first.keyname);
		assertTrue(first.IsCommunity());
		assertEquals(first.keyname, read("/etc/" + app + "/license"));
		assertEquals(first.toString(), read("/etc/" + app + "/license-download"));
		// the licence key of the code is in gpg's keyring now
		String fpr = acc.GpgPublicFingerprint();
		assertTrue(vfs.FileGet(mac, "/exec/gpg --batch --with-colons --fingerprint " + fpr).GetVar().contains(":" + fpr + ":"));

		GApiInfo again = acc.GetLocalMachineLicense(mac);
		assertTrue(again.noFault(), again.getFault());
		assertEquals(first.keyname, again.keyname);
	}

	@Test
	void downloadIsRefused() throws Exception
	{
		String app = app(), dir = "/etc/" + app + "/";
		GApiAccount acc = new GApiAccount(standIn(), app);
		// The fault below shows the code without its surrounding spaces.
		InfoRet job = acc.LicenseDownload(mac, " commercial:CODE:RSA ");
		assertFalse(job.noFault());
		assertTrue(job.getFault().contains("License not found [commercial:CODE:RSA] on all server-key"), job.getFault());
		assertNull(read(dir + "license-download"));
		assertNull(read(dir + "license"));
		// no code stored: nothing to download
		assertTrue(acc.LicenseDownloadIfExistACode(mac).noFault());

		String code = acc.GetLocalMachineLicense(mac).keyname;
		String stored = read(dir + "license-download");
		job = acc.LicenseDownloadIfExistACode(mac);
		assertFalse(job.noFault());
		assertTrue(job.getFault().contains("License not found [" + code + "] on all server-key"), job.getFault());
		// A refused download leaves the stored license-download text as it was.
		assertEquals(stored, read(dir + "license-download"));

		// default urls: no network here, a fault before any answer
		job = new GApiAccount(app).LicenseDownload(mac, "commercial:CODE:RSA");
		assertFalse(job.noFault());
		assertFalse(job.getFault().contains("License not found"), job.getFault());
		assertEquals(stored, read(dir + "license-download"));
		assertEquals(code, read(dir + "license"));
	}

	@Test
	void mainRuns()
	{
		// The folder is marked for removal only if it did not exist before main runs.
		if (!new File("/etc/exampledesktop").exists()) made.add("/etc/exampledesktop/");
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			GApiAccount.main(new String[0]);
		}
		finally
		{
			System.setOut(old);
		}
		String text = out.toString();
		assertTrue(text.startsWith("GApiAccount.LicenseDownload > "), text);
		assertTrue(text.contains("Is Community -> true"), text);
	}
}
