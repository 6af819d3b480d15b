/*
 * Runs SnapshotBtrfs against a fresh 128 MB btrfs image mounted on /var/nasbtrfs; setUp stops if
 * that path is already a mount point. The tests make, list, check, delete and mount snapshots, and
 * compare the list printed by main with SnapshotList. They also check the fault texts for missing
 * snapshots and for a folder that is not btrfs. All tests share the one volume and remove their
 * own snapshots. tearDown unmounts the snapshot folder and the image, and deletes /var/nasbtrfs
 * only if setUp created it.
 */
package localutils.filessytem.snapshot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gbase.InfoRet;
import gbase.MAC;
import gbase.VFS;
import localutils.filessytem.mount.Mount;

/* Runs as root on a btrfs image loop-mounted on /var/nasbtrfs, the volume SnapshotBtrfs.main lists. */
class SnapshotBtrfsTest
{
    static final String VOL = "/var/nasbtrfs";
    static final MAC mac = new MAC("SnapshotBtrfsTest");
    static final SnapshotBtrfs sb = new SnapshotBtrfs();
    /**
     * A list line is a name without blanks, a date and a time, separated by single spaces.
     */
    static final String LINE = "\\S+ \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
    @TempDir static Path dir;
    /**
     * It is set before anything is created, so tearDown removes the mount folder only when this
     * run made it.
     */
    static boolean madeVol;

    static String sh(String line) { return new VFS().FileGet(mac, "/exec/" + line).retVar; }

    @BeforeAll
    static void setUp()
    {
        mac.setRoot(true);
        // Stops before mkfs or mount run if the path is already mounted, since mounting over it
        // would hide the existing volume.
        assertFalse(sh("grep ' " + VOL + " ' /proc/mounts").contains(VOL), VOL + " is already mounted");
        madeVol = !Files.exists(Path.of(VOL));
        // The steps are joined by &&, so one failing step skips the rest and the marker check
        // below fails.
        sh("truncate -s 128M " + dir + "/btrfs.img && mkfs.btrfs -q " + dir + "/btrfs.img && mkdir -p " + VOL
                + " && mount -o loop " + dir + "/btrfs.img " + VOL + " && echo kept > " + VOL + "/marker");
        assertTrue(Files.exists(Path.of(VOL, "marker")), "btrfs image not mounted on " + VOL);
    }

    @AfterAll
    static void tearDown()
    {
        // Both unmounts are tried even if the snapshot folder is not mounted, because ; does not
        // stop after a failed command.
        sh("umount " + dir + "/snapmnt; umount " + VOL);
        if (madeVol) { sh("rmdir " + VOL); }
    }

    @Test
    void makeListExistKill()
    {
        assertTrue(sb.SnapshotMake(mac, VOL, "snapA").noFault());
        // An unnamed snapshot, whose list line starts with a uuid instead of a name, as the checks
        // below read it.
        assertTrue(sb.SnapshotMake(mac, VOL).noFault());
        InfoRet again = sb.SnapshotMake(mac, VOL, "snapA");
        assertTrue(again.getFault().contains("Already exist [snapA]"), again.getFault());

        ArraySnapshot list = sb.SnapshotList(VOL + "/");
        assertTrue(list.noFault(), list.getFault());
        String[] lines = list.toString().split("\n");
        assertEquals(2, lines.length, list.toString());
        for (String l : lines) { assertTrue(l.matches(LINE), l); }
        assertTrue(list.Contain("snapA"));
        // Takes the first field of whichever of the two lines is not the snapA line, which is the
        // unnamed snapshot's uuid.
        String uuid = lines[0].startsWith("snapA ") ? lines[1].split(" ")[0] : lines[0].split(" ")[0];
        assertTrue(uuid.matches("[a-z0-9]{8}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{12}"), uuid);

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // main prints to System.out, so System.out is swapped for a buffer and then restored in
        // finally, even if main throws.
        try { System.setOut(new PrintStream(buf)); SnapshotBtrfs.main(new String[0]); }
        catch (InterruptedException e) { fail(e); }
        finally { System.setOut(out); }
        assertEquals(list.toString(), buf.toString().trim());

        assertTrue(sb.SnapshotExist(mac, VOL, "snapA").retVar);
        assertFalse(sb.SnapshotExist(mac, VOL, "snapB").retVar);
        assertTrue(sb.SnapshotKill(mac, VOL, "snapA").noFault());
        // After the deletion SnapshotExist still answers without fault, and the next line checks
        // that it now answers false.
        assertTrue(sb.SnapshotExist(mac, VOL, "snapA").noFault());
        assertFalse(sb.SnapshotExist(mac, VOL, "snapA").retVar);
        // The unnamed snapshot has no name to pass to SnapshotKill, so it is removed by its uuid.
        InfoRet killPath = sb.SnapshotKillPath(mac, VOL + "/", uuid);
        assertTrue(killPath.noFault(), killPath.getFault());
        assertEquals("", sb.SnapshotList(VOL).toString());
        // The marker in the volume itself must survive every snapshot deletion.
        assertTrue(Files.exists(Path.of(VOL, "marker")));
    }

    @Test
    void missingSnapshotsAndOtherFileSystems()
    {
        assertTrue(sb.SnapshotKill(mac, VOL, "none").getFault().contains("Snapshot not found [none]"));
        assertTrue(sb.SnapshotKillPath(mac, VOL, "none").getFault().contains("Not exist [none]"));
        assertTrue(sb.SnapshotMount(VOL + "/", "none", dir + "/x").getFault().contains("Snapshot not found [none]"));
        // The temporary folder is not btrfs, so the btrfs tool's ERROR text is carried into the
        // fault.
        ArraySnapshot notBtrfs = sb.SnapshotList(dir.toString());
        assertTrue(notBtrfs.getFault().startsWith("SnapshotBtrfs.SnapshotList: Btrfs error [ERROR:"), notBtrfs.toString());
        assertFalse(sb.SnapshotExist(mac, dir.toString(), "snapA").noFault());
        assertFalse(sb.SnapshotMake(mac, dir.toString(), "snapA").noFault());
        assertTrue(sb.SnapshotRestore(mac, VOL, "snapA").getFault().contains("Not yet implemetned"));
    }

    @Test
    void mountSnapshotIntoFolder() throws Exception
    {
        String mnt = dir + "/snapmnt";
        assertTrue(sb.SnapshotMake(mac, VOL, "snapM").noFault());
        // The marker is changed after the snapshot is taken, so reading kept through the mount
        // proves that the mount shows the earlier state.
        Files.writeString(Path.of(VOL, "marker"), "changed");
        InfoRet m = sb.SnapshotMount(VOL + "/", "snapM", mnt);
        assertTrue(m.noFault(), m.getFault());
        assertEquals("kept", Files.readString(Path.of(mnt, "marker")).trim());
        String dev = sb.GetDevice(mac, VOL + "/").retVar;
        assertTrue(dev.startsWith("/dev/loop"), dev);
        // The snapshot mount lists the image's loop device as its source.
        assertTrue(new Mount().IsMounted(mac, dev, mnt + "/").retVar);
        // Mounting again on the same folder still answers without fault.
        assertTrue(sb.SnapshotMount(VOL + "/", "snapM", mnt).noFault());
        sh("umount " + mnt);
        assertFalse(new Mount().IsMounted(mac, dev, mnt).retVar);
        assertTrue(sb.SnapshotKill(mac, VOL, "snapM").noFault());
        // Puts back the marker text that setUp wrote.
        Files.writeString(Path.of(VOL, "marker"), "kept\n");
    }
}
