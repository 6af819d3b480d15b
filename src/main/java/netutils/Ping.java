package netutils;

import gbase.FileTask;
import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.VFS;

import testing.TestingInterface;

/**
 * Whether a host answers the system ping (one echo request, 2 seconds to answer).
 */
public class Ping implements TestingInterface
{
	private final String ClassName = "Ping";

	/**
	 * true when the host answers, false when it does not; a fault when ping cannot run or does not
	 * know the host. ping's exit status tells: 0 answered, 1 no answer, anything else an error.
	 */
	public InfoRetBool IsAlive(MAC mac, String host)
	{
		VFS vfs = new VFS();
		InfoRetString out = vfs.FileGet(mac, "/exec/ping -c 1 -W 2 " + FileTask.Quote(host) + "; echo \"exit=$?\"");
		if (out.noFault() == false)
		{
			return new InfoRetBool(ClassName, "IsAlive", out);
		}

		if (out.retVar.endsWith("exit=0"))
		{
			return new InfoRetBool(true);
		}
		if (out.retVar.endsWith("exit=1"))
		{
			return new InfoRetBool(false);
		}
		return new InfoRetBool(ClassName, "IsAlive", out.retVar, false);
	}

	@Override
	public InfoRet Test(MAC mac)
	{
		InfoRetBool alive = IsAlive(mac, "127.0.0.1");
		if (alive.noFault() == false)
		{
			return new InfoRet(ClassName, "Test", alive);
		}
		if (alive.retVar == false)
		{
			return new InfoRet(ClassName, "Test", "127.0.0.1 does not answer ping", true);
		}
		return new InfoRet();
	}

	@Override
	public String ModuleName()
	{
		return ClassName;
	}

	@Override
	public boolean TestRequireRoot()
	{
		return false;
	}
}
