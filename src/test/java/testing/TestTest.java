/*
 * Checks the self-check program testing.Test in two ways: as a separate JVM whose printed report
 * is read, and by calling its TestCheckError and TestCheckSuccess methods on lists the test
 * builds. Run starts a main class on the current classpath, Failing builds modules whose check
 * always faults, and RootCheck is a main that is run as another user. One test hides hunspell
 * behind a PATH folder of symbolic links. Another needs root and gives user nobody a readable copy
 * of the classpath.
 */
package testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import encryption.AES;
import encryption.ssl.SslEncryption;
import encryption.ssl.SslSign;

import gbase.InfoRet;
import gbase.InfoRetString;
import gbase.MAC;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import localutils.RunAs;
import localutils.osusers.OsUsers;

import semantic.correction.TextCorrection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestTest
{
	/**
	 * Uses the running JVM's own java so the child process sees the same runtime.
	 */
	static final String JAVA = System.getProperty("java.home") + "/bin/java";

	/** Runs a main class of this classpath as its own program (PATH replaced when path is set). */
	static String Run(String path, String mainClass) throws Exception
	{
		// Merging stderr into stdout puts everything the child printed into the assertion message.
		ProcessBuilder pb = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"), mainClass).redirectErrorStream(true);
		if (path != null)
		{
			pb.environment().put("PATH", path);
		}
		Process p = pb.start();
		// The output is read to its end before waitFor so the child cannot block on a full pipe;
		// exit code 0 is expected even when modules fail, so errors show only in the text.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	/** A module of the test's own whose check always faults, so it is named whenever it is run. */
	static TestingInterface Failing(String name, boolean root)
	{
		return new TestingInterface()
		{
			public InfoRet Test(MAC mac) { return new InfoRet(name, "Test", "fails on purpose", false); }
			public String ModuleName() { return name; }
			public boolean TestRequireRoot() { return root; }
		};
	}

	/** Program of the test's own: checks RootOnly (needs root) and Plain, both failing, and TextCorrection. */
	public static class RootCheck
	{
		public static void main(String[] args)
		{
			ArrayTest list = new ArrayTest();
			list.Add(Failing("RootOnly", true));
			list.Add(Failing("Plain", false));
			list.Add(new TextCorrection());
			// Run as nobody, the expected line is errors=Plain: RootOnly is skipped and
			// TextCorrection passes.
			System.out.println("errors=" + new testing.Test().TestCheckError(new MAC("test"), list).toString(","));
		}
	}

	@Test
	void programChecksAllEightModulesAndFindsNoError() throws Exception
	{
		String out = Run(null, "testing.Test");
		for (String m : new String[] { "Time", "TextCorrection", "Ping", "Percent", "QRCode", "GeoIPbin", "IpInfo", "ServicePort" })
		{
			assertTrue(out.contains("Checking " + m + "...\n"), out);
		}
		assertTrue(out.contains("\nNo errors found by automatic check\n"), out);
	}

	@Test
	void programNamesTextCorrectionWhenHunspellIsNotOnPath() throws Exception
	{
		// a PATH holding every program of the current one but hunspell
		Path bin = Files.createTempDirectory("path-");
		try
		{
			// Splits on ":", so a Unix style PATH is assumed; the exists check lets the first
			// directory win for duplicate names, as a PATH lookup would, and NOFOLLOW_LINKS counts
			// even a dangling link as taken.
			for (String dir : System.getenv("PATH").split(":"))
			{
				File[] files = new File(dir).listFiles();
				// listFiles gives null for a missing or unreadable directory, which the loop
				// condition skips.
				for (int i = 0; files != null && i < files.length; i++)
				{
					Path link = bin.resolve(files[i].getName());
					if (!files[i].getName().equals("hunspell") && !Files.exists(link, LinkOption.NOFOLLOW_LINKS))
					{
						Files.createSymbolicLink(link, files[i].toPath());
					}
				}
			}
			String out = Run(bin.toString(), "testing.Test");
			// Exactly one error is expected, and no second numbered entry.
			assertTrue(out.contains("\nErrors:\n1 - TextCorrection\n") && !out.contains("2 - "), out);
		}
		finally
		{
			// Deleting each entry removes only the link, not the program it points to, and the
			// folder must be empty before it can be deleted.
			try (var links = Files.list(bin))
			{
				for (Path link : (Iterable<Path>) links::iterator)
				{
					Files.delete(link);
				}
			}
			Files.delete(bin);
		}
	}

	@Test
	void checkErrorAndCheckSuccessNameTheFailingAndPassingModulesOfACallersList()
	{
		ArrayTest list = new ArrayTest();
		list.Add(new AES());
		list.Add(Failing("Broken", false));
		list.Add(new SslSign());
		list.Add(new SslEncryption());
		MAC mac = new MAC("test");
		// Both lists keep the order in which the modules were added.
		assertEquals("Broken", new testing.Test().TestCheckError(mac, list).toString(","));
		assertEquals("AES,SslSign,SslEncryption", new testing.Test().TestCheckSuccess(mac, list).toString(","));
	}

	@Test
	void moduleNeedingRootIsRunForRootAndSkippedForOtherUsers(@TempDir Path copy) throws Exception
	{
		// Without root the test is skipped, not failed.
		assumeTrue(new OsUsers().isRoot(), "needs root to run the program as another user");
		ArrayTest list = new ArrayTest();
		list.Add(Failing("RootOnly", true));
		list.Add(Failing("Plain", false));
		assertEquals("RootOnly,Plain", new testing.Test().TestCheckError(new MAC("test"), list).toString(","));
		// root's temp folder of TextCorrection exists before nobody runs it
		assertEquals("hello world", new TextCorrection().Correct(new MAC("test"), "hello wrold").toString());

		// nobody may not read the build's folders: it gets a copy of the classpath (copies are made 755/644)
		List<String> cp = new ArrayList<>();
		String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
		for (int i = 0; i < entries.length; i++)
		{
			Path src = Path.of(entries[i]);
			// Walking a jar yields only the jar itself, whose relative path is empty, so it is
			// copied to dst; a directory is walked parents first, so each folder exists before its
			// files are copied into it.
			Path dst = copy.resolve(i + (Files.isDirectory(src) ? "" : ".jar"));
			try (var walk = Files.walk(src))
			{
				for (Path p : (Iterable<Path>) walk::iterator)
				{
					Files.copy(p, dst.resolve(src.relativize(p).toString()));
				}
			}
			cp.add(dst.toString());
		}
		// The temp folder must be readable and enterable by everyone, or nobody could not reach
		// the copies.
		copy.toFile().setReadable(true, false);
		copy.toFile().setExecutable(true, false);

		// The single quotes keep the shell from expanding $RootCheck in the nested class name.
		InfoRetString out = new RunAs().Get(new MAC("test"), JAVA + " -cp " + String.join(":", cp) + " 'testing.TestTest$RootCheck'", "nobody");
		assertTrue(out.noFault(), out.toString());
		// RootOnly is announced as checked yet left out of the errors, which shows it was skipped
		// for a user who is not root.
		assertTrue(out.retVar.contains("Checking RootOnly...\n") && out.retVar.endsWith("\nerrors=Plain"), out.retVar);
	}
}
