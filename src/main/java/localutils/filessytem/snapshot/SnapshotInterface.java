package localutils.filessytem.snapshot;

import gbase.InfoRet;
import gbase.MAC;

/*
 * Snapshots of a file system volume (SnapshotBtrfs for btrfs).
 */
public interface SnapshotInterface
{
    public String ModuleName();

    public ArraySnapshot SnapshotList(String volumeName);

    public InfoRet SnapshotMake(MAC mac, String mountPoint);

    public InfoRet SnapshotKill(MAC mac, String mountPoint, String snapName);

    public InfoRet SnapshotMount(String btrfsMounted, String snapName, String snapMountPoint);

    public InfoRet SnapshotRestore(MAC mac, String mountPoint, String snapName);
}
