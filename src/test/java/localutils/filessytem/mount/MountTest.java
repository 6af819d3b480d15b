/*
 * Mounts a tmpfs named gbasetest on a temporary folder whose name holds a space. It then checks
 * that Mount.GetList reports it with the plain path, and that IsMounted matches it by device and
 * mount point, also with a trailing slash. After the unmount, IsMounted must answer false.
 */
package localutils.filessytem.mount;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gbase.MAC;
import gbase.VFS;

/* Runs as root: /proc/mounts writes a space in a mount point as \040. */
class MountTest
{
    @TempDir Path dir;

    @Test
    void mountPointWithSpace() throws Exception
    {
        MAC mac = new MAC("MountTest");
        String point = dir + "/a b";
        Files.createDirectory(Path.of(point));
        // The single quotes keep the space inside one shell argument; without them mount would see
        // two separate paths.
        new VFS().FileGet(mac, "/exec/mount -t tmpfs gbasetest '" + point + "'");
        try
        {
            ArrayMount list = new Mount().GetList(mac);
            assertTrue(list.noFault(), list.getFault());
            boolean found = false;
            for (int i=0; i < list.Size(); i++)
            { found |= list.Get(i).src.equals("gbasetest") && list.Get(i).dst.equals(point); }
            assertTrue(found);
            assertTrue(new Mount().IsMounted(mac, "gbasetest", point + "/").retVar);
            assertFalse(new Mount().IsMounted(mac, "otherdev", point).retVar);
        }
        finally { new VFS().FileGet(mac, "/exec/umount '" + point + "'"); }
        // This runs after the finally block, so it checks that the unmount really took effect.
        assertFalse(new Mount().IsMounted(mac, "gbasetest", point).retVar);
    }
}
