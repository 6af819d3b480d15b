/*
 * Checks how GApiInfo parses licence texts, their kinds, expiry and text forms. A gpg key made for
 * the class in the running user's keyring signs a commercial licence, and GPG must verify that
 * licence only with this key's fingerprint. An RSA key made by SslSign signs another licence, and
 * GApiInfo must refuse both signed licences. An unsigned text is accepted only for the community
 * kind. A refused text leaves keyname empty and shows the key with its tag characters escaped in
 * the fault.
 */
package melvevik;

import static org.junit.jupiter.api.Assertions.*;

import encryption.gpg.GPG;
import encryption.ssl.SslKeyInfo;
import encryption.ssl.SslSign;
import gbase.GString;
import gbase.MAC;
import gbase.Time;
import gbase.VFS;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** GPG works on the default keyring of the running user: the test's own key is made there and deleted after. */
class GApiInfoTest
{
	static final MAC mac = new MAC("test");
	static final VFS vfs = new VFS();
	static String uid, fpr;

	@BeforeAll
	static void ownKey()
	{
		uid = "gapiinfo-test-" + new GString().GenerateUUID(1);
		// Batch mode and an empty passphrase make the key without any prompt, and the key never
		// expires.
		vfs.FileGet(mac, "/exec/gpg --batch --passphrase '' --quick-gen-key '" + uid + "' future-default sign never");
		// The fpr record's tenth colon field is the fingerprint, and exit keeps only the first
		// one.
		fpr = vfs.FileGet(mac, "/exec/gpg --batch --with-colons --list-secret-keys '" + uid + "' 2>/dev/null | awk -F: '/^fpr/{print $10; exit}'").GetVar();
		// A fingerprint of any length other than 40 characters means the key was not made.
		assertEquals(40, fpr.length(), "test key not made: " + fpr);
	}

	@AfterAll
	static void dropKey()
	{
		vfs.FileGet(mac, "/exec/gpg --batch --yes --delete-secret-and-public-key " + fpr);
	}

	/**
	 * Sets the fields directly, without the parsing constructor, for the kind, expiry and
	 * text-form checks.
	 */
	static GApiInfo fields(String keyname, String month, String year, String other)
	{
		GApiInfo info = new GApiInfo();
		info.keyname = keyname;
		info.month = month;
		info.year = year;
		info.otherinfo = other;
		return info;
	}

	@Test
	void readsCommunityRefusesUnsignedOthers()
	{
		// The lines are read in order as keyname, month, year, type and otherinfo.
		GApiInfo c = new GApiInfo(mac, "community:abc:NOGPG\n5\n2030\npro\nnote\n");
		assertTrue(c.noFault(), c.getFault());
		assertEquals("community:abc:NOGPG 5 2030 pro note", String.join(" ", c.keyname, c.month, c.year, c.type, c.otherinfo));
		assertTrue(c.IsCommunity());

		GApiInfo com = new GApiInfo(mac, "commercial:<b>x</b>\n12\n2099\n\n\n");
		assertFalse(com.noFault());
		assertEquals("", com.keyname);
		assertFalse(com.IsCommercial());
		// The fault shows the key with < and > escaped as HTML entities.
		assertTrue(com.getFault().contains("commercial:&lt;b&gt;x&lt;/b&gt;"), com.getFault());
		// The tmp and gift kinds are refused when unsigned.
		assertFalse(new GApiInfo(mac, "tmp:abc:NOGPG\n").noFault());
		assertFalse(new GApiInfo(mac, "gift:abc\n").noFault());
	}

	@Test
	void pgpSignedByOwnKeyIsRefused()
	{
		GApiInfo info = fields("commercial:own:GPG", "12", "2099", "");
		String signed = info.toString(mac, uid);
		assertTrue(signed.startsWith("-----BEGIN PGP SIGNED MESSAGE-----\n"), signed);
		assertTrue(signed.contains("\n\ncommercial:own:GPG\n12\n2099\n"), signed);

		GPG gpg = new GPG();
		assertTrue(gpg.SignCheckString(mac, signed, fpr).GetVar());
		// The fingerprint matches in either letter case.
		assertTrue(gpg.SignCheckString(mac, signed, fpr.toLowerCase()).GetVar());
		assertFalse(gpg.SignCheckString(mac, signed, new GApiAccount("x").GpgPublicFingerprint()).GetVar());
		assertFalse(gpg.SignCheckString(mac, signed.replace("2099", "2098"), fpr).GetVar());
		// unsigned lines before the block would be read as the fields
		assertFalse(gpg.SignCheckString(mac, "a\nb\nc\ncommercial:z\n" + signed, fpr).GetVar());
		// Two signed blocks in one text are refused as well.
		assertFalse(gpg.SignCheckString(mac, signed + "\n" + signed, fpr).GetVar());

		GApiInfo read = new GApiInfo(mac, signed);
		assertFalse(read.noFault());
		assertFalse(read.IsCommercial());
		// a key that cannot sign leaves the text unsigned
		assertFalse(gpg.SignMakeString(mac, "x", "no-such-key-" + uid).noFault());
		// With no usable key, toString(mac, uid) returns the same text as the plain toString.
		assertEquals(info.toString(), info.toString(mac, "no-such-key-" + uid));
	}

	@Test
	void rsaSignedByOwnKeyIsRefused()
	{
		SslSign ssl = new SslSign();
		SslKeyInfo key = ssl.SecretKeysMake(mac, "own", "", "", 1024);
		assertTrue(key.noFault(), key.getFault());
		// Signs the plain toString form with a 1024-bit key made with an empty passphrase.
		String signed = ssl.SignMakeString(mac, fields("commercial:own:RSA", "12", "2099", "").toString(), key.privateKey, "", false).GetVar();
		assertTrue(ssl.SignCheckString(mac, signed, key.publicKey).GetVar(), signed);
		GApiInfo read = new GApiInfo(mac, signed);
		assertFalse(read.noFault());
		assertFalse(read.IsCommercial());
	}

	@Test
	void kindsAndValidity()
	{
		// Each expected string holds four flags in order: commercial, tester, gift, community. The
		// tmp kind and an empty key both count as community.
		String[][] kinds = { { "commercial:a", "1000" }, { "tester:a", "0100" }, { "gift:a", "0010" },
				{ "community:a", "0001" }, { "tmp:a", "0001" }, { "", "0001" } };
		for (String[] k : kinds)
		{
			GApiInfo i = fields(k[0], "", "", "");
			String got = (i.IsCommercial() ? "1" : "0") + (i.IsTester() ? "1" : "0") + (i.IsGift() ? "1" : "0") + (i.IsCommunity() ? "1" : "0");
			assertEquals(k[1], got, k[0]);
		}
		Time t = new Time();
		int m = t.GetMounth(), y = t.GetYear();
		// A licence is valid through its month. The current month passes and the month before
		// fails; for example, in January the month before is month 12 of last year.
		assertTrue(fields("commercial:a", "" + m, "" + y, "").IsCommercialStillValid());
		assertFalse(fields("commercial:a", "" + (m == 1 ? 12 : m - 1), "" + (m == 1 ? y - 1 : y), "").IsCommercialStillValid());
		assertTrue(fields("commercial:a", "1", "" + (y + 1), "").IsCommercialStillValid());
		assertFalse(fields("commercial:a", "12", "" + (y - 1), "").IsCommercialStillValid());
		// An otherinfo of set override keeps an expired licence valid.
		assertTrue(fields("commercial:a", "12", "" + (y - 1), "set override").IsCommercialStillValid());
	}

	@Test
	void xmlFormAndMain()
	{
		// toString(tag) puts the plain toString text between a <tag> line and a </tag> line.
		assertEquals("<lic>\ngift:a\n3\n2031\n\n\n\n</lic>", fields("gift:a", "3", "2031", "").toString("lic"));
		String text = "community:a\n1\n2\n3\n4\n5\n";
		assertEquals("<lic>\n" + text + "\n</lic>", new GApiInfo(mac, text).toString("lic"));

		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			GApiInfo.main(new String[0]);
		}
		finally
		{
			System.setOut(old);
		}
		assertTrue(out.toString().startsWith("OK keyname:"), out.toString());
	}
}
