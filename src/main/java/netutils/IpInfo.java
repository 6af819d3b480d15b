package netutils;

import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.InfoRetClass;
import gbase.InfoRetInt;
import gbase.InfoRetInterface;
import gbase.MAC;

import java.util.ArrayList;

import testing.TestingInterface;

/**
 * One address entry: IP, Subnet (a dotted mask or a number of bits) and IPversion ("ip4", "ip6",
 * or the dhcp text such as "dhcp4", in which case IP stays empty).
 */
public class IpInfo extends InfoRetClass implements InfoRetInterface, TestingInterface
{
	private final String ClassName = "IpInfo";

	public String IP = "";
	public String Subnet = "";
	public String IPversion = "";

	public IpInfo()
	{
		ReturnInit();
	}

	/**
	 * The version follows the text as ArrayIp.Add reads it: a dhcp text goes in IPversion, a dot marks
	 * ip4, anything else is ip6.
	 */
	public IpInfo(String ip)
	{
		if (ip.toLowerCase().indexOf("dhcp") != -1)
		{
			IPversion = ip;
		}
		else
		{
			IP = ip;
			IPversion = ip.indexOf(".") != -1 ? "ip4" : "ip6";
		}
		ReturnInit();
	}

	public IpInfo(IpInfo other)
	{
		IP = other.IP;
		Subnet = other.Subnet;
		IPversion = other.IPversion;
		if (other.noFault())
		{
			ReturnInit();
		}
		else
		{
			ReturnInit(ClassName, "IpInfo", other);
		}
	}

	public IpInfo(String ClassName, String method, String err, boolean bug)
	{
		ReturnInit(ClassName, method, err, bug);
	}

	public IpInfo(String ClassName, String method, String err, InfoRetInterface otherError)
	{
		ReturnInit(ClassName, method, err, otherError);
	}

	public IpInfo(String ClassName, String method, MAC otherError, String path)
	{
		ReturnInit(ClassName, method, otherError, path);
	}

	public IpInfo(String ClassName, String method, InfoRetInterface otherError)
	{
		ReturnInit(ClassName, method, otherError);
	}

	public boolean IsEqual(IpInfo other)
	{
		return IP.equals(other.IP) && Subnet.equals(other.Subnet) && IPversion.equals(other.IPversion);
	}

	/**
	 * Compares the addresses as numbers; an ip4 address is less than any ip6 one. A text that is not
	 * an address (a dhcp entry has none) is a fault.
	 */
	public InfoRetBool IsMinThan(IpInfo other)
	{
		int[] a = ToNumbers(IP);
		int[] b = ToNumbers(other.IP);
		if (a == null || b == null)
		{
			return new InfoRetBool(ClassName, "IsMinThan", "Not an ip [" + (a == null ? IP : other.IP) + "]", false);
		}
		if (a.length != b.length)
		{
			return new InfoRetBool(a.length < b.length);
		}
		for (int i = 0; i < a.length; i++)
		{
			if (a[i] != b[i])
			{
				return new InfoRetBool(a[i] < b[i]);
			}
		}
		return new InfoRetBool(false);
	}

	/**
	 * Bits of the network part: a dotted mask ("255.255.255.0" gives 24) is counted, a number is taken
	 * as it is.
	 */
	public InfoRetInt GetNetworkBits()
	{
		String s = Subnet.trim();
		if (s.startsWith("/"))
		{
			s = s.substring(1);
		}
		if (s.indexOf(".") == -1)
		{
			try
			{
				return new InfoRetInt(Integer.parseInt(s));
			}
			catch (NumberFormatException ex)
			{
				return new InfoRetInt(ClassName, "GetNetworkBits", "Not a subnet [" + Subnet + "]", false);
			}
		}
		int[] mask = ToNumbers(s);
		if (mask == null || mask.length != 4)
		{
			return new InfoRetInt(ClassName, "GetNetworkBits", "Not a subnet [" + Subnet + "]", false);
		}
		long bits = ((long) mask[0] << 24) | (mask[1] << 16) | (mask[2] << 8) | mask[3];
		int n = Long.numberOfLeadingZeros(~bits & 0xFFFFFFFFL) - 32;
		// the ones must be contiguous, from the left
		if (((bits << n) & 0xFFFFFFFFL) != 0)
		{
			return new InfoRetInt(ClassName, "GetNetworkBits", "Not a contiguous mask [" + Subnet + "]", false);
		}
		return new InfoRetInt(n);
	}

	/**
	 * While IPversion is still unset (ArrayIp's text constructor asks before setting it), the IP text
	 * decides as ArrayIp.Add does: a dot marks ip4, any other address ip6.
	 */
	public boolean isIpVersion4()
	{
		return Version().equals("ip4");
	}

	public boolean isIpVersion6()
	{
		return Version().equals("ip6");
	}

	private String Version()
	{
		if (IPversion.isEmpty() == false || IP.isEmpty())
		{
			return IPversion;
		}
		return IP.indexOf(".") != -1 ? "ip4" : "ip6";
	}

	public boolean isDhcp4()
	{
		return IPversion.trim().toLowerCase().equals("dhcp4");
	}

	public boolean isDhcp6()
	{
		return IPversion.trim().toLowerCase().equals("dhcp6");
	}

	/**
	 * The numbers of an address: 4 bytes for ip4, 8 groups of 16 bits for ip6 (a "%zone" is dropped);
	 * null when the text is not an address.
	 */
	private int[] ToNumbers(String ip)
	{
		String t = ip.trim();
		if (t.indexOf(":") == -1)
		{
			String[] p = t.split("\\.", -1);
			if (p.length != 4)
			{
				return null;
			}
			int[] ret = new int[4];
			for (int i = 0; i < 4; i++)
			{
				ret[i] = Part(p[i], 10, 3, 255);
				if (ret[i] < 0)
				{
					return null;
				}
			}
			return ret;
		}
		if (t.indexOf("%") != -1)
		{
			t = t.substring(0, t.indexOf("%"));
		}
		String[] halves = t.split("::", -1);
		if (halves.length > 2)
		{
			return null;
		}
		ArrayList<Integer> head = Groups(halves[0]);
		ArrayList<Integer> tail = halves.length == 2 ? Groups(halves[1]) : new ArrayList<Integer>();
		if (head == null || tail == null || (halves.length == 1 && head.size() != 8) || head.size() + tail.size() > 8
				|| (halves.length == 2 && head.size() + tail.size() == 8))
		{
			return null;
		}
		int[] ret = new int[8];
		for (int i = 0; i < head.size(); i++)
		{
			ret[i] = head.get(i);
		}
		for (int i = 0; i < tail.size(); i++)
		{
			ret[8 - tail.size() + i] = tail.get(i);
		}
		return ret;
	}

	// the 16-bit groups of one side of "::", an ip4 tail giving two groups
	private ArrayList<Integer> Groups(String part)
	{
		ArrayList<Integer> ret = new ArrayList<Integer>();
		if (part.isEmpty())
		{
			return ret;
		}
		String[] p = part.split(":", -1);
		for (int i = 0; i < p.length; i++)
		{
			if (i == p.length - 1 && p[i].indexOf(".") != -1)
			{
				int[] v4 = ToNumbers(p[i]);
				if (v4 == null)
				{
					return null;
				}
				ret.add((v4[0] << 8) | v4[1]);
				ret.add((v4[2] << 8) | v4[3]);
			}
			else
			{
				int v = Part(p[i], 16, 4, 0xFFFF);
				if (v < 0)
				{
					return null;
				}
				ret.add(v);
			}
		}
		return ret;
	}

	// -1 when the text is not a number of at most maxDigits digits up to max
	private int Part(String s, int radix, int maxDigits, int max)
	{
		if (s.isEmpty() || s.length() > maxDigits)
		{
			return -1;
		}
		for (int i = 0; i < s.length(); i++)
		{
			if (Character.digit(s.charAt(i), radix) == -1)
			{
				return -1;
			}
		}
		int v = Integer.parseInt(s, radix);
		return v <= max ? v : -1;
	}

	/**
	 * "IP/Subnet" (without "/" when there is no subnet), the dhcp text for a dhcp entry, or the fault.
	 */
	@Override
	public String toString()
	{
		if (noFault() == false)
		{
			return getFault();
		}
		if (IP.isEmpty() && IPversion.toLowerCase().indexOf("dhcp") != -1)
		{
			return IPversion;
		}
		return Subnet.isEmpty() ? IP : IP + "/" + Subnet;
	}

	//**********************************
	//Self-check
	//**********************************
	@Override
	public InfoRet Test(MAC mac)
	{
		IpInfo a = new IpInfo("192.168.1.10");
		a.Subnet = "255.255.255.0";
		InfoRetInt bits = a.GetNetworkBits();
		if (bits.noFault() == false || bits.retVar != 24)
		{
			return new InfoRet(ClassName, "Test", "GetNetworkBits of 255.255.255.0 gives [" + bits + "]", true);
		}
		IpInfo b = new IpInfo(a);
		if (a.IsEqual(b) == false)
		{
			return new InfoRet(ClassName, "Test", "a copy is not equal", true);
		}
		b.IP = "192.168.1.9";
		if (a.IsEqual(b))
		{
			return new InfoRet(ClassName, "Test", "different ips are equal", true);
		}
		InfoRetBool min = b.IsMinThan(a);
		InfoRetBool max = a.IsMinThan(b);
		if (min.noFault() == false || max.noFault() == false || min.retVar == false || max.retVar)
		{
			return new InfoRet(ClassName, "Test", "IsMinThan gives [" + min + "][" + max + "]", true);
		}
		return new InfoRet();
	}

	@Override
	public String ModuleName()
	{
		return "IpInfo";
	}

	@Override
	public boolean TestRequireRoot()
	{
		return false;
	}
}
