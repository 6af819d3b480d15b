/*
 * Checks LinuxDistribution's family checks on the host, which must be Debian-based but not
 * Ubuntu-based. As root, it then bind-mounts a written os-release over /etc/os-release, so both
 * checks must answer true from an ID_LIKE line that names both families. The finally block
 * unmounts it so later code sees the host file again.
 */
package lanralor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gbase.InfoRetBool;
import gbase.MAC;
import gbase.VFS;

class LinuxDistributionTest
{
    @Test
    void debianHere()
    {
        InfoRetBool debian = new LinuxDistribution().isDebianBased();
        assertTrue(debian.noFault(), debian.getFault());
        assertTrue(debian.retVar);
        assertFalse(new LinuxDistribution().isUbunutnBased().retVar);
    }

    /* Runs as root: a bind mount shows a derivative's os-release for a moment. */
    @Test
    void derivativeNamesItsFamiliesInIdLike(@TempDir Path dir) throws Exception
    {
        Path f = dir.resolve("os-release");
        Files.writeString(f, "NAME=\"Linux Mint\"\nVERSION_ID=\"21.3\"\nID=linuxmint\nID_LIKE=\"ubuntu debian\"\n");
        MAC mac = new MAC("LinuxDistributionTest");
        // The mount runs through the /exec path of VFS, and an empty answer counts as success, so
        // the try block starts only once the overlay is in place.
        assertEquals("", new VFS().FileGet(mac, "/exec/mount --bind " + f + " /etc/os-release").retVar);
        try
        {
            assertTrue(new LinuxDistribution().isUbunutnBased().retVar);
            assertTrue(new LinuxDistribution().isDebianBased().retVar);
        }
        finally { new VFS().FileGet(mac, "/exec/umount /etc/os-release"); }
    }
}
