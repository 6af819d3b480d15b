/*
 * Runs DownloadOs against a JDK HttpServer on 127.0.0.1. The server records each request's method,
 * raw query, body and client socket owner, answers METHOD:body, answers stored N for /upload, and
 * gives 404 for /missing. The tests check POST and GET bodies, that urls, paths and form values
 * reach the tools unchanged, MAC refusals, that a 404 leaves no file, and multipart uploads. As
 * root they also check that wget and curl run as uid 65534. The last test runs
 * DownloadOsLinux.main in a child JVM whose proxy points at a closed port.
 */
package netutils;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import gbase.ArrayString;
import gbase.InfoRet;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.VFS;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.TimeUnit;
import localutils.osusers.OsUsers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DownloadOs (wget, curl) against an HTTP server on 127.0.0.1; CI runs it as root. */
class DownloadOsTest
{
	static HttpServer server;
	static String base;
	static Path dir;
	/**
	 * Written by the server thread and read by the test thread after each call returns. Every
	 * request overwrites them, so a test reads them right after its own request.
	 */
	static volatile String method, body, uid, query;
	final MAC mac = new MAC("test");

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 takes a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] in = ex.getRequestBody().readAllBytes();
			method = ex.getRequestMethod();
			query = ex.getRequestURI().getRawQuery();
			body = new String(in, StandardCharsets.UTF_8);
			// Looked up while the connection is still open, so the client socket is still listed
			// in /proc/net/tcp.
			uid = ClientUid(ex.getRemoteAddress().getPort());
			String p = ex.getRequestURI().getPath();
			// Example: a POST to /page with body a=1&b=two answers POST:a=1&b=two, and an upload
			// of 300 bytes answers stored 300.
			byte[] out = (p.equals("/upload") ? "stored " + in.length : method + ":" + body).getBytes();
			ex.sendResponseHeaders(p.equals("/missing") ? 404 : 200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// open to nobody: curl reads the file to upload as nobody
		dir = Files.createDirectories(Path.of("/tmp/gbase-net-test-" + ProcessHandle.current().pid()));
		Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
	}

	// owner of the client socket, from /proc/net/tcp (the column after the timers)
	static String ClientUid(int port)
	{
		try
		{
			for (String l : Files.readAllLines(Path.of("/proc/net/tcp")))
			{
				String[] f = l.trim().split("\\s+");
				// The local address field ends in the port as four upper-case hex digits; for
				// example, port 8080 gives :1F90.
				if (f[1].endsWith(String.format(":%04X", port)))
				{
					return f[7];
				}
			}
		}
		catch (Exception e)
		{
		}
		// Returns ? when no line matches or the file cannot be read, which makes the root-only uid
		// checks fail.
		return "?";
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop(0);
		// rm -rf removes the folder together with any files the tests left in it.
		new ProcessBuilder("rm", "-rf", dir.toString()).start().waitFor();
	}

	@Test
	void fileGetPostsAndDownloadGetsAsNobody() throws Exception
	{
		ArrayString post = new ArrayString();
		post.Add("a=1");
		post.Add("b=two");
		InfoRetString got = new DownloadOs().FileGet(mac, base + "/page", post);
		assertTrue(got.noFault(), got.getFault());
		// The ArrayString entries are joined with & into the POST body.
		assertEquals("POST:a=1&b=two", got.retVar);
		if (new OsUsers().isRoot())
		{
			assertEquals("65534", uid, "wget runs as nobody");
		}
		Path posts = Path.of(System.getProperty("java.io.tmpdir"), "gbase-tmp-" + System.getProperty("user.name"), "http-post");
		// The post bodies sit in a per-user folder under the temp dir, and mode rwx--x--x lets
		// others pass through but not list it.
		assertEquals("rwx--x--x", PosixFilePermissions.toString(Files.getPosixFilePermissions(posts)), "others can't list the post bodies");
		// the http join of VFS reads through DownloadOs.FileGet
		assertEquals("POST:", new VFS().FileGet(mac, base + "/vfs").retVar);

		String dst = dir + "/plain.txt";
		InfoRet job = new DownloadOs().Download(mac, base + "/plain", dst);
		assertTrue(job.noFault(), job.getFault());
		assertEquals("GET:", Files.readString(Path.of(dst)));
		// The recorded method shows that the download was a GET.
		assertEquals("GET", method);
	}

	@Test
	void urlAndPathsReachWgetAsGiven() throws Exception
	{
		// The quote and the dollar sign would change meaning in an unquoted shell word, and the
		// space tests the destination path.
		String q = "a=it's&b=$5", dst = dir + "/a b.txt";
		DownloadOs d = new DownloadOs();
		InfoRet job = d.Download(mac, base + "/get?" + q, dst);
		assertTrue(job.noFault(), job.getFault());
		// The server must see the query exactly as given.
		assertEquals(q, query);
		assertEquals("GET:", Files.readString(Path.of(dst)));
		// as root wget runs as nobody, else as this user
		for (String user : new String[] { System.getProperty("user.name"), "gbase-test" })
		{
			String was = System.getProperty("user.name");
			// user.name is changed only for this call and restored in finally, so later code sees
			// the real name.
			System.setProperty("user.name", user);
			try
			{
				job = d.Download(mac, base + "/post?" + q, dst, new ArrayString("k=" + user, "&"));
			}
			finally
			{
				System.setProperty("user.name", was);
			}
			assertTrue(job.noFault(), job.getFault());
			assertEquals(q, query);
			// The posted field comes back as the saved file, which shows the body reached the
			// server.
			assertEquals("POST:k=" + user, Files.readString(Path.of(dst)));
		}
	}

	@Test
	void macRefusesAndNotFoundLeavesNoFile() throws Exception
	{
		String dst = dir + "/x.txt";
		DownloadOs d = new DownloadOs();
		InfoRet read = d.Download(mac, "file:///etc/passwd", dst, new ArrayString());
		// The file url is refused by the MAC, and the fault says so.
		assertTrue(read.getFault().contains("MAC read protection"), read.getFault());
		// not writable even by root
		InfoRet write = d.Download(mac, base + "/page", "/proc/sys/gbase-test", new ArrayString());
		assertTrue(write.getFault().contains("MAC write protection"), write.getFault());
		assertTrue(d.FileGet(mac, "file:///etc/passwd", new ArrayString()).getFault().contains("MAC read protection"));

		InfoRet missing = d.Download(mac, base + "/missing", dst, new ArrayString());
		assertTrue(missing.getFault().contains("wget error [" + base + "/missing]"), missing.getFault());
		assertTrue(missing.getFault().contains("404"), missing.getFault());
		// After a 404 no file is left at the destination.
		assertFalse(new File(dst).exists());
		// A url with brackets in its query must also end in the 404 and leave no file.
		missing = d.Download(mac, base + "/missing?ids[]=1", dst);
		assertTrue(missing.getFault().contains("404"), missing.getFault());
		assertFalse(new File(dst).exists());
		if (new OsUsers().isRoot())
		{
			Files.writeString(Path.of(dst), "kept");
			assertFalse(d.Download(mac, base + "/missing?ids[]=1", dst, new ArrayString()).noFault());
			// Checks that a file already at the destination keeps its content after a failed
			// download.
			assertEquals("kept", Files.readString(Path.of(dst)), "wget as nobody wrote a temp file only");
		}
	}

	@Test
	void uploadSendsMultipartAndGivesTheAnswer() throws Exception
	{
		Path file = dir.resolve("up.txt");
		Files.writeString(file, "file-content-42");
		// Made readable by others, as the folder is, so the upload can read it.
		Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r--r--"));
		ArrayString fields = new ArrayString();
		fields.Add("k1=v1");
		fields.Add("k2=v2");
		InfoRetString ans = new DownloadOs().UploadFile(mac, base + "/upload", fields, "doc", file.toString(), true);
		assertTrue(ans.noFault(), ans.getFault());
		assertTrue(ans.retVar.startsWith("HTTP/1.1 200"), ans.retVar);
		// The server answers with the byte count it received, so the tail of the answer must match
		// the recorded body's length.
		assertTrue(ans.retVar.endsWith("stored " + body.length()), ans.retVar);
		assertTrue(body.contains("name=\"doc\"; filename=\"up.txt\""), body);
		assertTrue(body.contains("file-content-42"), body);
		// Each name=value field becomes its own multipart part, with CRLF after the header and
		// after the value.
		assertTrue(body.contains("name=\"k1\"\r\n\r\nv1\r\n") && body.contains("name=\"k2\"\r\n\r\nv2\r\n"), body);
		if (new OsUsers().isRoot())
		{
			assertEquals("65534", uid, "curl runs as nobody");
		}

		InfoRetString none = new DownloadOs().UploadFile(mac, base + "/upload", fields, "doc", dir + "/none", true);
		assertTrue(none.getFault().contains("File to upload do not exist"), none.getFault());
		// A missing file gets its own message, not the (bug) marker.
		assertFalse(none.getFault().contains("(bug)"), none.getFault());

		// Builds the fields from text split on &, with a value whose quotes and dollar sign must
		// arrive unchanged.
		fields = new ArrayString("k1=say \"$5\"", "&");
		ans = new DownloadOs().UploadFile(mac, base + "/upload?a=1&b=2", fields, "doc", file.toString(), false);
		assertTrue(ans.noFault(), ans.getFault());
		// The upload url's own query reaches the server as given.
		assertEquals("a=1&b=2", query);
		assertTrue(body.contains("name=\"k1\"\r\n\r\nsay \"$5\"\r\n"), body);
	}

	@Test
	void linuxMainReportsWgetFailure() throws Exception
	{
		int closed;
		// Binds and then closes a socket, leaving a port on which nothing listens.
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		// Uses the running JVM's command and the class location of DownloadOsLinux, so the child
		// runs the same code.
		ProcessBuilder pb = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp",
				Path.of(lanralor.DownloadOsLinux.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
				"lanralor.DownloadOsLinux").redirectErrorStream(true);
		// the url of main is on the internet: a proxy setting points wget at a closed port here
		pb.environment().put("https_proxy", "http://127.0.0.1:" + closed);
		// An empty no_proxy leaves no host exempt, so every request goes to the proxy.
		pb.environment().put("no_proxy", "");
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertTrue(out.contains("DownloadOsLinux.Download: wget error [https://download.nextcloud.com/"), out);
		// The closed port makes the connection fail with a refused error, which wget reports.
		assertTrue(out.contains("refused"), out);
		// The failed download leaves no file at main's destination.
		assertFalse(new File("/var/nextcloud.zip").exists());
	}
}
