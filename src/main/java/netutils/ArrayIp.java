/*
 * Holds an ordered list of IpInfo entries and offers list operations on it: building it from
 * string arrays or a separated text, adding with optional duplicate filtering, lookup, set-style
 * comparison, sorting, removal of empty or duplicate entries, and rendering back to text. Every
 * entry is stored in the private list, and Get hands out copies while GetUnsafe hands out the
 * stored object. Constructors that receive a faulty source record that fault through ReturnInit
 * instead of adding entries, so callers should check noFault after construction.
 */
package netutils;

import gbase.ArrayString;
import gbase.InfoRet;
import gbase.InfoRetClass;
import gbase.InfoRetInt;
import gbase.InfoRetInterface;
import gbase.MAC;
import gbase.Report;

import java.util.ArrayList;

public class ArrayIp extends InfoRetClass implements InfoRetInterface
{
	private final String ClassName = "ArrayIp";

	private final ArrayList<IpInfo> l = new ArrayList<IpInfo>();

	public void CDispose()
	{

	}

	/**
	 * Reports true as soon as one entry has an IP that is blank after trimming; AutoFix removes
	 * exactly those entries.
	 */
	public boolean AutoCheckExistErrors()
	{
		int i;
		for (i = 0; i < l.size(); i++)
		{
			if (l.get(i).IP.trim().isEmpty())
			{
				return true;
			}
		}
		return false;
	}

	public void AutoFix()
	{
		int i;
		// Walks backwards so that removing index i does not shift entries that are still to be
		// checked.
		for (i = l.size() - 1; i >= 0; i--)
		{
			if (l.get(i).IP.trim().isEmpty())
			{
				l.remove(i);
			}
		}
	}

	public ArrayIp()
	{
		ReturnInit();
	}

	public ArrayIp(ArrayString ips)
	{
		if (ips.noFault())
		{
			int i;
			for (i = 0; i < ips.Size(); i++)
			{
				l.add(new IpInfo(ips.Get(i)));
			}
			ReturnInit();
		}
		else
		{
			ReturnInit(ClassName, "ArrayIp", ips);
		}
	}

	public ArrayIp(ArrayString ips, ArrayString subnets)
	{
		if (ips.noFault() && subnets.noFault())
		{
			// When the two arrays differ in length no entry is added, yet ReturnInit is still
			// called with no arguments, as on success.
			if (ips.Size() == subnets.Size())
			{
				int i;
				IpInfo tmp;
				for (i = 0; i < ips.Size(); i++)
				{
					tmp = new IpInfo();
					tmp.IP = ips.Get(i);
					tmp.Subnet = subnets.Get(i);
					tmp.IPversion = "ip4";
					//The version is always assumed to be ip4 here.
					l.add(tmp);
				}
			}
			ReturnInit();
		}
		else
		{
			ReturnInit(ClassName, "ArrayIp", "Other class error", false);
		}
	}

	public ArrayIp(ArrayIp clone)
	{
		if (clone.noFault())
		{
			for (int i = 0; i < clone.Size(); i++)
			{
				l.add(clone.Get(i));
			}
			ReturnInit();
		}
		else
		{
			ReturnInit(ClassName, "ArrayIp", clone);
		}
	}

	public ArrayIp(String ClassName, String method, String err, boolean bug)
	{
		ReturnInit(ClassName, method, err, bug);
	}

	public ArrayIp(String ClassName, String method, String err, InfoRetInterface otherError)
	{
		ReturnInit(ClassName, method, err, otherError);
	}

	public ArrayIp(String ClassName, String method, MAC otherError, String path)
	{
		ReturnInit(ClassName, method, otherError, path);
	}

	public ArrayIp(String ClassName, String method, InfoRetInterface otherError)
	{
		ReturnInit(ClassName, method, otherError);
	}

	//**********************************
	//Nativa per una struttura dati
	//**********************************
	public synchronized void Add(String ip, String subnet)
	{
		IpInfo act = new IpInfo();
		if (ip.toLowerCase().indexOf("dhcp") != -1) //Dhcp6 and Dhcp4 have "dhcp" in the string
		{
			act.IPversion = ip;
			act.Subnet = subnet;
		}
		else
		{
			act.IP = ip;
			if (ip.indexOf(".") != -1)
			{
				act.IPversion = "ip4";
			}
			else
			{
				act.IPversion = "ip6";
			}
			act.Subnet = subnet;
		}
		l.add(act);
	}

	public synchronized void Add(IpInfo ip)
	{
		l.add(new IpInfo(ip));
	}

	public synchronized void Add(ArrayIp ips)
	{
		for (int i = 0; i < ips.Size(); i++)
		{
			l.add(new IpInfo(ips.Get(i)));
		}
	}

	public synchronized void Add(ArrayIp ips, boolean protectionForCopies, String log)
	{
		// A faulty source adds nothing and reports nothing.
		if (ips.noFault())
		{
			if (protectionForCopies)
			{
				int i, j;
				boolean found;
				for (i = 0; i < ips.Size(); i++)
				{
					found = false;
					// Each newly added entry is in l, so later copies inside ips are also filtered
					// out.
					for (j = 0; j < l.size(); j++)
					{
						if (l.get(j).IsEqual(ips.Get(i)))
						{
							found = true;
						}
					}
					if (found == false)
					{
						// An empty IP is reported with the caller's log name but is still added.
						if (ips.Get(i).IP.isEmpty())
						{
							new Report().Error(ClassName, "Add", "The module [" + log + "] add an empty IP");
						}
						l.add(new IpInfo(ips.Get(i)));
					}
				}
			}
			else
			{
				for (int i = 0; i < ips.Size(); i++)
				{
					if (ips.Get(i).IP.isEmpty())
					{
						new Report().Error(ClassName, "Add", "The module [" + log + "] add an empty IP");
					}
					l.add(new IpInfo(ips.Get(i)));
				}
			}

		}
	}

	public synchronized boolean IsEqual(ArrayIp other)
	{
		// Compares as sets of equal size: each entry here must match some entry in other, so
		// [a,a,b] and [a,b,b] compare equal.
		if (other.Size() != l.size())
		{
			return false;
		}
		int i, j;
		boolean found;
		for (i = 0; i < l.size(); i++)
		{
			found = false;
			for (j = 0; found == false && j < other.Size(); j++)
			{
				if (l.get(i).IsEqual(other.Get(j)))
				{
					found = true;
				}
			}
			if (found == false)
			{
				return false;
			}
		}
		return true;
	}

	public synchronized boolean Exist(IpInfo other)
	{
		for (int i = 0; i < l.size(); i++)
		{
			if (l.get(i).IsEqual(other))
			{
				return true;
			}
		}
		return false;
	}

	public synchronized InfoRet Kill(String ip)
	{
		int i;
		// Removes every entry whose IP equals ip exactly, going backwards so removals skip
		// nothing, and always returns a plain InfoRet.
		for (i = l.size() - 1; i >= 0; i--)
		{
			if (l.get(i).IP.compareTo(ip) == 0)
			{
				l.remove(i);
			}
		}
		return new InfoRet();
	}

	public synchronized IpInfo Get(int i)
	{
		// An index at or past the end yields an IpInfo carrying an "Out of index" fault instead of
		// an exception.
		if (i < l.size())
		{
			return new IpInfo(l.get(i));
		}
		else
		{
			return new IpInfo(ClassName, "Get", "Out of index", true);
		}
	}

	public synchronized IpInfo GetUnsafe(int i)
	{
		if (i < l.size())
		{
			// Returns the stored object itself, so changes made by the caller change this list.
			return l.get(i);
		}
		else
		{
			return new IpInfo(ClassName, "Get", "Out of index", true);
		}
	}

	public synchronized InfoRet Set(int i, IpInfo ip)
	{
		if (i < l.size())
		{
			l.set(i, new IpInfo(ip));
			return new InfoRet();
		}
		else
		{
			return new InfoRet(ClassName, "Set", "Out of index", true);
		}
	}

	public synchronized void Clear()
	{
		l.clear();
	}

	public synchronized int Size()
	{
		return l.size();
	}

	public synchronized boolean isIpInArray(ArrayIp ips)
	{
		int i, j;
		// True if the two lists share at least one equal entry.
		for (i = 0; i < ips.Size(); i++)
		{
			for (j = 0; j < l.size(); j++)
			{
				if (ips.Get(i).IsEqual(l.get(j)))
				{
					return true;
				}
			}
		}
		return false;
	}

	public synchronized boolean isIpInArray(ArrayString ips)
	{
		int i, j;
		for (i = 0; i < ips.Size(); i++)
		{
			for (j = 0; j < l.size(); j++)
			{
				// Compares raw strings against each entry's IP only, so subnet and version play no
				// part.
				if (ips.Get(i).compareTo(l.get(j).IP) == 0)
				{
					return true;
				}
			}
		}
		return false;
	}

	public synchronized boolean isIpInArray(String ip)
	{

		for (int i = 0; i < l.size(); i++)
		{
			if (ip.compareTo(l.get(i).IP) == 0)
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();
		int i;
		for (i = 0; i < l.size(); i++)
		{
			if (i != 0)
			{
				sb.append("\n");
			}
			sb.append(l.get(i).toString());
		}
		return sb.toString();
	}

	//**********************************
	//Ammesse delle dipendenze per capacità
	//**********************************

	//CTOR
	//***************************
	public ArrayIp(String text, String sep, boolean ip4, boolean subnet4)
	{
		// jump is the number of blocks one entry takes: one for the IP, one more for the subnet.
		// When both flags are false, no entry is read.
		ArrayString blocks = new ArrayString(text, sep);
		int jump = 0;
		if (ip4)
		{
			jump++;
		}
		if (subnet4)
		{
			jump++;
		}
		if (jump != 0)
		{
			String blockA;
			IpInfo tmp;
			int i, j;
			for (i = 0; i < blocks.Size(); i = i + jump)
			{
				j = 0;
				tmp = new IpInfo();
				if (ip4)
				{
					blockA = blocks.Get(i + j);
					// A block starting with "dhcp" becomes the version and the IP stays at its
					// default.
					if (blockA.trim().startsWith("dhcp"))
					{
						tmp.IPversion = blockA;
					}
					else
					{
						tmp.IP = blockA;
					}
					j++;
				}
				// A subnet block is read only when isIpVersion4 reports true for the entry built
				// so far.
				if (subnet4 && tmp.isIpVersion4())
				{
					tmp.Subnet = blocks.Get(i + j);
					j++;
				}
				if (tmp.IPversion.startsWith("dhcp") == false)
				{
					if (tmp.IP.indexOf(".") == -1)
					{
						tmp.IPversion = "ip6";
					}
					else
					{
						tmp.IPversion = "ip4";
					}
				}
				l.add(tmp);
				// With jump 2, i-- followed by i + 2 advances i by one.
				if (jump == 2 && j == 1)
				{
					i--; //an ip6 or dhcp entry consumed no subnet block, so advance by one only
				}
			}
		}

		ReturnInit();
	}

	public synchronized String toString(String sepElements, String sepLines, boolean ip4, boolean subnet4)
	{
		return toString(sepElements, sepLines, ip4, subnet4, false);
	}

	public synchronized String toString(String sepElements, String sepLines, boolean ip4, boolean subnet4,
			            boolean exprimeSubnetInBits)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.size(); i++)
		{
			if (i != 0)
			{
				sb.append(sepLines);
			}
			// Dhcp entries print only their version string, whatever the flags.
			if (l.get(i).IPversion.startsWith("dhcp"))
			{
				sb.append(l.get(i).IPversion);
			}
			else
			{
				if (ip4)
				{
					sb.append(l.get(i).IP);
				}
				if (ip4 && subnet4)
				{
					sb.append(sepElements);
				}
				if (subnet4)
				{
					if (exprimeSubnetInBits)
					{
						// When conversion to bits fails, the fault is reported and retVar is
						// appended anyway.
						InfoRetInt subnet = l.get(i).GetNetworkBits();
						if (subnet.noFault() == false)
						{
							new Report().Error(ClassName, "toString", subnet.getFault());
						}
						sb.append(subnet.retVar);

					}
					else
					{
						sb.append(l.get(i).Subnet);
					}
				}
			}
		}
		return sb.toString();
	}

	public synchronized void Order()
	{
		IpInfo tmp;
		int i, j;
		for (i = 0; i < l.size(); i++)
		{
			// Bubble pass that swaps neighbours whenever IsMinThan does not report the later entry
			// as smaller, so equal entries are swapped too; there are size passes of size-1
			// comparisons each.
			for (j = 0; j < l.size() - 1; j++)
			{
				if (l.get(j + 1).IsMinThan(l.get(j)).retVar == false)
				{
					tmp = new IpInfo(l.get(j + 1));
					l.set(j + 1, new IpInfo(l.get(j)));
					l.set(j, tmp);
				}
			}
		}

	}

	public ArrayString toArray(boolean ips, boolean subs)
	{
		ArrayString ret = new ArrayString();
		// With both flags the output interleaves as ip0, sub0, ip1, sub1.
		for (int i = 0; i < l.size(); i++)
		{
			if (ips)
			{
				ret.Add(l.get(i).IP);
			}
			if (subs)
			{
				ret.Add(l.get(i).Subnet);
			}
		}
		return ret;
	}

	public boolean isEmpty()
	{
		return l.isEmpty();
	}

	public void KillDuplicies()
	{
		int i, j;
		boolean found;
		// Each entry is compared with earlier ones only, so the first occurrence is kept and later
		// copies are removed.
		for (i = l.size() - 1; i >= 0; i--)
		{
			found = false;
			for (j = i - 1; found == false && j >= 0; j--)
			{
				if (l.get(i).IsEqual(l.get(j)))
				{
					l.remove(i);
					found = true;
				}
			}
		}
	}

	public boolean Exist(String target)
	{
		for (int i = 0; i < l.size(); i++)
		{
			if (l.get(i).IP.compareTo(target) == 0)
			{
				return true;
			}
		}
		return false;
	}

	public void KillEmpty()
	{
		for (int i = l.size() - 1; i >= 0; i--)
		{
			if (l.get(i).IP.trim().isEmpty())
			{
				l.remove(i);
			}
		}
	}

	public boolean ExistDhcp4()
	{
		boolean ret = false;
		for (int i = 0; i < l.size(); i++)
		{
			// Scans the whole list and does not stop at the first match.
			if (l.get(i).isDhcp4())
			{
				ret = true;
			}
		}
		return ret;
	}

	public boolean ExistDhcp6()
	{
		boolean ret = false;
		for (int i = 0; i < l.size(); i++)
		{
			if (l.get(i).isDhcp6())
			{
				ret = true;
			}
		}
		return ret;
	}

}
