/*
 * Checks ArrayIp: building it from lists and from separated text, adding with and without
 * duplicate protection, order-free equality, lookups, removal, ordering and subnet bit counts.
 */
package netutils;

import static org.junit.jupiter.api.Assertions.*;

import gbase.ArrayString;
import org.junit.jupiter.api.Test;

class ArrayIpTest
{
	/**
	 * Builds an ArrayString holding the given values in order.
	 */
	static ArrayString L(String... v)
	{
		ArrayString a = new ArrayString();
		for (String s : v)
		{
			a.Add(s);
		}
		return a;
	}

	@Test
	void buildsFromListsAndText()
	{
		ArrayIp a = new ArrayIp(L("10.0.0.1", "fe80::1", "dhcp4"));
		assertTrue(a.Get(0).isIpVersion4() && a.Get(1).isIpVersion6() && a.Get(2).isDhcp4());
		assertTrue(a.ExistDhcp4() && !a.ExistDhcp6());
		ArrayIp b = new ArrayIp(L("10.0.0.1", "10.0.1.1"), L("255.255.255.0", "255.255.0.0"));
		assertEquals("10.0.0.1/24;10.0.1.1/16", b.toString("/", ";", true, true, true));
		// A subnet list shorter than the ip list gives an empty array, not ips without subnets.
		assertEquals(0, new ArrayIp(L("10.0.0.1"), L()).Size());
		// an ip4 takes the next block as its subnet, an ip6 and a dhcp entry take none
		ArrayIp t = new ArrayIp("10.0.0.1;255.255.255.0;fe80::1;dhcp6", ";", true, true);
		assertEquals("10.0.0.1,255.255.255.0|fe80::1,|dhcp6", t.toString(",", "|", true, true));
		assertTrue(t.Get(1).isIpVersion6() && t.ExistDhcp6());
		// a dhcp entry is written with no subnet block, and read back so
		ArrayIp w = new ArrayIp();
		w.Add("dhcp4", "");
		w.Add("192.168.1.10", "255.255.255.0");
		w.Add("10.0.0.1", "255.0.0.0");
		String text = w.toString(";", ";", true, true);
		assertEquals("dhcp4;192.168.1.10;255.255.255.0;10.0.0.1;255.0.0.0", text);
		// Reading the written text back and writing it again gives the same text.
		assertEquals(text, new ArrayIp(text, ";", true, true).toString(";", ";", true, true));
		assertEquals("dhcp6|fe80::1,|10.0.0.1,255.0.0.0", new ArrayIp("dhcp6;fe80::1;10.0.0.1;255.0.0.0", ";", true, true).toString(",", "|", true, true));
	}

	@Test
	void addProtectionEqualityExistKill()
	{
		ArrayIp y = new ArrayIp();
		y.Add("10.0.0.1", "24");
		y.Add("10.0.0.2", "24");
		y.Add("10.0.0.2", "24");
		ArrayIp x = new ArrayIp();
		x.Add("10.0.0.1", "24");
		ArrayIp p = new ArrayIp(x);
		p.Add(y, true, "test");
		assertEquals("10.0.0.1/24\n10.0.0.2/24", p.toString());
		// Without protection all three are appended, so x has 4 entries.
		x.Add(y, false, "test");
		assertEquals(4, x.Size());

		ArrayIp q = new ArrayIp();
		q.Add("10.0.0.2", "24");
		q.Add("10.0.0.1", "24");
		// Equality ignores order: q holds p's two entries reversed.
		assertTrue(p.IsEqual(q) && q.IsEqual(p));
		q.Set(1, new IpInfo(q.Get(0)));
		// GetUnsafe returns the stored entry, so this assignment changes q. The copy made by new
		// IpInfo leaves q.Get(0) untouched.
		q.GetUnsafe(1).Subnet = "16";
		assertFalse(p.IsEqual(q));
		assertTrue(p.Exist(y.Get(1)) && !p.Exist(q.Get(1)));
		// Exist with a string matches by address alone.
		assertTrue(p.Exist("10.0.0.2") && !p.Exist("10.0.0.3"));

		assertTrue(x.Kill("10.0.0.2").noFault());
		assertEquals(2, x.Size());
		x.KillDuplicies();
		assertEquals("10.0.0.1/24", x.toString());
		ArrayIp d = new ArrayIp(y);
		d.Add("10.0.0.1", "16");
		d.KillDuplicies();
		// The same address with a different subnet is not a duplicate, and the first of each pair
		// keeps its place.
		assertEquals("10.0.0.1/24\n10.0.0.2/24\n10.0.0.1/16", d.toString());

		d.Add("dhcp4", "");
		d.Add("", "");
		assertEquals(5, d.Size());
		d.KillEmpty();
		// Both the dhcp4 entry and the all-empty entry are dropped, taking 5 entries down to 3.
		assertEquals(3, d.Size());
	}

	@Test
	void orderIsNumericDescendingAndBitsOfSubnets()
	{
		ArrayIp o = new ArrayIp(L("10.0.0.2", "9.0.0.1", "fe80::2", "10.0.0.10", "fe80::10"));
		o.Order();
		assertEquals("fe80::10;fe80::2;10.0.0.10;10.0.0.2;9.0.0.1", o.toString("", ";", true, false));

		ArrayIp s = new ArrayIp();
		s.Add("fe80::1", "64");
		s.Add("dhcp4", "");
		s.Add("10.0.0.9", "255.0.255.0");
		s.Add("10.0.0.8", "255.255.255.255");
		assertEquals("fe80::1 64;dhcp4;10.0.0.9 0;10.0.0.8 32", s.toString(" ", ";", true, true, true));
		// Comparing a dhcp entry with an ip6 entry reports a fault.
		assertTrue(s.Get(1).IsMinThan(s.Get(0)).noFault() == false);
	}

	@Test
	void isIpInArray()
	{
		ArrayIp a = new ArrayIp(L("10.0.0.1", "fe80::1"));
		assertTrue(a.isIpInArray("fe80::1") && !a.isIpInArray("10.0.0.2"));
		// The list forms answer true when any one of the given addresses is in the array.
		assertTrue(a.isIpInArray(L("1.1.1.1", "10.0.0.1")) && !a.isIpInArray(L("1.1.1.1")));
		assertTrue(a.isIpInArray(new ArrayIp(L("9.9.9.9", "10.0.0.1"))));
		assertFalse(a.isIpInArray(new ArrayIp(L("9.9.9.9"))));
	}
}
