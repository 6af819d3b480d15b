/*
 * Reads the loopback byte counters, pushes 300000 bytes through a local socket pair, and reads the
 * counters again. It also checks that the second flag set false gives 0 and that an unknown device
 * gives -1.
 */
package lanralor;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;

class NetworkMonitorLinuxTest
{
	@Test
	void loopbackCountersGrowUnknownDeviceIsMinusOne() throws Exception
	{
		NetworkMonitorLinux m = new NetworkMonitorLinux();
		long both = m.ByteTransefered("lo", true, true);
		long sent = m.ByteTransefered("lo", false, true);
		InetAddress lo = InetAddress.getLoopbackAddress();
		try (ServerSocket ss = new ServerSocket(0, 1, lo); Socket c = new Socket(lo, ss.getLocalPort()); Socket s = ss.accept())
		{
			c.getOutputStream().write(new byte[300000]);
			// readNBytes blocks until all 300000 bytes arrive, so the counters are read again only
			// after the whole transfer has crossed the loopback device.
			assertEquals(300000, s.getInputStream().readNBytes(300000).length);
		}
		// on loopback each byte is sent and received once: both columns grow
		assertTrue(m.ByteTransefered("lo", true, true) >= both + 600000);
		assertTrue(m.ByteTransefered("lo", false, true) >= sent + 300000);
		assertEquals(0, m.ByteTransefered("lo", false, false));
		assertEquals(-1, m.ByteTransefered("nosuchdev0", true, true));
	}
}
