package netutils;

import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.MAC;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import testing.TestingInterface;

/**
 * Whether a TCP port of a host takes connections.
 */
public class ServicePort implements TestingInterface
{
	private final String ClassName = "ServicePort";

	private final int TimeoutMs = 2000;

	/**
	 * true when a connection to host:port is made within the timeout, false when it is refused or
	 * times out; a fault when the host name is not known or the port is out of range.
	 */
	public InfoRetBool IsOpen(String host, int port)
	{
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(host, port), TimeoutMs);
			return new InfoRetBool(true);
		}
		catch (UnknownHostException e)
		{
			return new InfoRetBool(ClassName, "IsOpen", "Unknown host [" + host + "]", false);
		}
		catch (IllegalArgumentException e)
		{
			return new InfoRetBool(ClassName, "IsOpen", e.getMessage(), false);
		}
		catch (IOException e)
		{
			return new InfoRetBool(false);
		}
	}

	/**
	 * Opens a port on loopback, which must answer as open, then closes it, after which it must
	 * answer as closed.
	 */
	@Override
	public InfoRet Test(MAC mac)
	{
		int port;
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			port = server.getLocalPort();
			InfoRetBool open = IsOpen("127.0.0.1", port);
			if (open.noFault() == false)
			{
				return new InfoRet(ClassName, "Test", open);
			}
			if (open.retVar == false)
			{
				return new InfoRet(ClassName, "Test", "Listening port " + port + " seen as closed", true);
			}
		}
		catch (IOException e)
		{
			return new InfoRet(ClassName, "Test", "Cannot open a port on loopback: " + e.getMessage(), false);
		}

		InfoRetBool closed = IsOpen("127.0.0.1", port);
		if (closed.noFault() == false)
		{
			return new InfoRet(ClassName, "Test", closed);
		}
		if (closed.retVar)
		{
			return new InfoRet(ClassName, "Test", "Closed port " + port + " seen as open", true);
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
