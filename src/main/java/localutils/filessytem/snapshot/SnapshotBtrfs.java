/*
 * Manages btrfs snapshots by building btrfs and mount command lines, passing each to vfs.FileGet
 * under the /exec/ path, and reading the returned text to decide success or failure. SnapshotList
 * is the base of the class: it turns `btrfs subvolume list -s` output into an ArraySnapshot, and
 * SnapshotExist, SnapshotMake, SnapshotKill, SnapshotKillPath and SnapshotMount all call it first,
 * directly or through SnapshotExist. Failures are not thrown; each step returns an InfoRet-style
 * result, and a fault from any step is wrapped with this class and method name and returned
 * immediately.
 */
package localutils.filessytem.snapshot;

import gbase.ArrayString;
import gbase.GString;
import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.Report;
import gbase.Time;
import gbase.VFS;

import localutils.filessytem.mount.ArrayMount;
import localutils.filessytem.mount.Mount;

public class SnapshotBtrfs implements SnapshotInterface
{
    /**
     * Passed as the first argument of every fault result this class builds, so a wrapped fault
     * records which class raised it.
     */
    private final String ClassName = "SnapshotBtrfs";
    private final VFS vfs = new VFS();
    /**
     * When true, every btrfs and mount command line built here is prefixed with "sudo ", for
     * listing, creating, deleting and mounting alike.
     */
    private boolean useSudores = false;

    public SnapshotBtrfs() { }

    public SnapshotBtrfs(boolean fUseSuderes) { useSudores=fUseSuderes; }

    public static void main(String[] args) throws InterruptedException
    {
        // Manual entry point that prints the snapshot list of a fixed btrfs path.
        SnapshotBtrfs A = new SnapshotBtrfs();
        MAC mac = new MAC("Debug"); mac.setRoot(true);
        ArraySnapshot tmo = A.SnapshotList("/var/nasbtrfs");
        System.out.println(tmo.toString());
    }

    /**
     * A fault from SnapshotList is not separated out here; it shows up in the text of the returned
     * list.
     */
    public String toString(String mountPoint) { return SnapshotList(mountPoint).toString(); }

    /*
     * Generate a unique name (UUID) to save a snapshot volume.
     */
    public InfoRetString GenerateSnapshotName(MAC mac, String volumeName)
    {
        // The volume name has no effect on the result; the name is only the UUID produced by
        // GString.
        GString GS = new GString();
        return new InfoRetString(GS.GenerateUUID(1));
    }

    public InfoRet SnapshotMake(MAC mac, String volumeName, String snapshotName)
    {
        // Existence is checked with the names as the caller passed them, before the path joining
        // below.
        InfoRetBool exist = SnapshotExist(mac, volumeName, snapshotName);
        if (exist.noFault())
        {
            if (!exist.retVar)
            {
                InfoRetString shell;
                // Joins the names into a full target path: volume "/mnt/data" and snapshot "snap1"
                // become "/mnt/data/" and "/mnt/data/snap1", while a snapshot name already
                // starting with "/mnt/data/" is kept as it is.
                if (!volumeName.endsWith("/")) { volumeName+="/"; }
                if (!snapshotName.startsWith(volumeName)) { snapshotName=volumeName+snapshotName; }
                if (useSudores)
                { shell = vfs.FileGet(mac, "/exec/sudo btrfs subvolume snapshot " + volumeName + " " + snapshotName); }
                else
                { shell = vfs.FileGet(mac, "/exec/btrfs subvolume snapshot " + volumeName + " " + snapshotName); }
                if (shell.noFault())
                {
                    // The command output is logged before it is checked, so failed attempts are
                    // recorded too.
                    new Report().Log("SnapshotBtrfs", shell.retVar);
                    // Success is recognised only by this output prefix; any other text, even
                    // without an error word, is returned as a btrfs fault that carries the output.
                    if (shell.retVar.startsWith("Create a snapshot of "))
                    { return new InfoRet(); }
                    return new InfoRet(ClassName, "SnapshotMake",
                            "Btrfs error [" + shell.retVar + "]", false);
                } else
                { return new InfoRet(ClassName, "SnapshotMake", shell); }
            } else
            {
                return new InfoRet(ClassName, "SnapshotMake",
                        "Already exist [" + snapshotName + "]", false);
            }
        } else
        {
            return new InfoRet(ClassName, "SnapshotMake", exist);
        }
    }

    /*
     * Check if the snapshot exist.
     */
    public InfoRetBool SnapshotExist(MAC mac, String volumeName, String snapshotName)
    {
        // A fault while listing is passed on instead of being reported as "not found".
        ArraySnapshot tmp = SnapshotList(volumeName);
        if (tmp.noFault())
        { return new InfoRetBool(tmp.Contain(snapshotName)); }
        else
        { return new InfoRetBool(ClassName, "SnapshotExist", tmp); }
    }

    /*
     * Read the list for the volume [volumeName] and return the snapshot state.
     */
    @Override
    public ArraySnapshot SnapshotList(String volumeName)
    {
        InfoRetString shell;
        // Builds its own root MAC, so this method does not depend on any caller's MAC.
        MAC mac = new MAC(ClassName); mac.setRoot(true);
        // Strips one trailing slash, so "/var/nas/" and "/var/nas" give the same command; the path
        // is quoted in the command line.
        if (volumeName.endsWith("/")) { volumeName=volumeName.substring(0,volumeName.length()-1); }
        if (useSudores)
        { shell = vfs.FileGet(mac, "/exec/sudo btrfs subvolume list -s \"" + volumeName + "\""); }
        else
        { shell = vfs.FileGet(mac, "/exec/btrfs subvolume list -s \"" + volumeName + "\""); }
        if (shell.noFault())
        {
            // Only output that begins with "ERROR:" is treated as a btrfs failure.
            if (!shell.retVar.startsWith("ERROR:"))
            {
                int indexTime, indexPath;
                ArraySnapshot ret = new ArraySnapshot();
                // Empty or whitespace-only output gives an empty list with no fault.
                if (!shell.retVar.trim().isEmpty())
                {
                    ArrayString lines = new ArrayString(shell.retVar, "\n");
                    for (int i=0; i < lines.Size(); i++)
                    {
                        // Adding 7 skips the " otime " marker; when the marker is missing, indexOf
                        // returns -1 and the sum is 6, which is why 6 means "no time on this
                        // line".
                        indexTime = lines.Get(i).indexOf(" otime ") + 7;
                        indexPath = lines.Get(i).indexOf(" path ");
                        SnapshotElement e = new SnapshotElement();
                        if ((indexTime != 6) && (indexPath != -1))
                        {
                            // A time marker at or after the path marker makes the whole list a
                            // fault, discarding any lines already parsed.
                            if (indexTime >= indexPath)
                            {
                                return new ArraySnapshot(ClassName, "SnapshotList",
                                        "Unknow return [" + shell.retVar + "]", false);
                            } else
                            {
                                // For a line ending "otime 2000-01-02 03:04:05 path snaps/a", the
                                // text between the two markers, "2000-01-02 03:04:05", is parsed
                                // with the pattern yyyy-MM-dd HH:mm:ss.
                                String tmp = lines.Get(i).substring(indexTime, indexPath).trim();
                                if (!tmp.isEmpty())
                                { e.SetDateStyleBtrfs(new Time(tmp, "yyyy-MM-dd HH:mm:ss", "")); }
                            }
                        }
                        if (indexPath != -1)
                        {
                            // Adding 6 skips " path "; in the example above the name becomes
                            // "snaps/a".
                            String tmp = lines.Get(i).substring(indexPath + 6).trim();
                            if (!tmp.isEmpty())
                            { e.SetName(tmp); }
                        }
                        // Each line adds an element, even one without either marker, which then
                        // has no name or date.
                        ret.Add(e);
                    }
                }
                return ret;
            } else
            {
                return new ArraySnapshot(ClassName, "SnapshotList",
                        "Btrfs error [" + shell.retVar + "]", false);
            }
        } else
        { return new ArraySnapshot(ClassName, "SnapshotList", shell); }
    }

    /*
     * Delete the snapshot volume [snapName] found under [mountPoint].
     */
    @Override
    public InfoRet SnapshotKill(MAC mac, String mountPoint, String snapName)
    {
        ArraySnapshot actualList = SnapshotList(mountPoint);
        if (actualList.noFault())
        {
            // Looks the snapshot up by name in the current list; a lookup fault is returned before
            // any command runs.
            SnapshotElement act = actualList.Get(snapName);
            if (act.noFault())
            {
                InfoRetString shell;
                // The delete target is the mount point plus the name taken from the list, with "/"
                // added between them; -c is passed to btrfs subvolume delete.
                if (!mountPoint.endsWith("/")) { mountPoint+="/"; }
                if (useSudores)
                { shell = vfs.FileGet(mac, "/exec/sudo btrfs subvolume delete -c "+mountPoint+act.GetName()); }
                else
                { shell = vfs.FileGet(mac, "/exec/btrfs subvolume delete -c "+mountPoint+act.GetName()); }
                if (shell.noFault())
                {
                    // Here success means "ERROR:" appears nowhere in the output, which is a looser
                    // test than the prefix check used in SnapshotKillPath.
                    if (shell.retVar.indexOf("ERROR:") == -1) { return new InfoRet(); }
                    else { return new InfoRet(ClassName, "SnapshotKill", "Error in delete snapshot because["+shell.retVar+"]", false); }
                } else { return new InfoRet(ClassName, "SnapshotKill", shell); }
            } else { return new InfoRet(ClassName, "SnapshotKill", act); }
        } else { return new InfoRet(ClassName, "SnapshotKill", actualList); }
    }

    /*
     * Delete the snapshot volume snapshotName (complete) path.
     */
    public InfoRet SnapshotKillPath(MAC mac, String volumeName, String snapshotName)
    {
        InfoRetBool exist = SnapshotExist(mac, volumeName, snapshotName);
        if (exist.noFault())
        {
            if (exist.retVar)
            {
                InfoRetString shell;
                // Trims the joining slashes so exactly one separates the parts: "/mnt/data/" and
                // "/snap1" become "/mnt/data/snap1".
                if (volumeName.endsWith("/")) { volumeName=volumeName.substring(0,volumeName.length()-1); }
                if (snapshotName.startsWith("/")) { snapshotName=snapshotName.substring(1); }
                if (useSudores)
                { shell = vfs.FileGet(mac, "/exec/sudo btrfs subvolume delete " + volumeName + "/" + snapshotName); }
                else
                { shell = vfs.FileGet(mac, "/exec/btrfs subvolume delete " + volumeName + "/" + snapshotName); }
                if (shell.noFault())
                {
                    // Only output starting with "Delete subvolume " counts as success; faults from
                    // this method carry the method name "SnapshotKill".
                    if (shell.retVar.startsWith("Delete subvolume "))
                    { return new InfoRet(); }
                    return new InfoRet(ClassName, "SnapshotKill", "Btrfs error [" + shell.retVar + "]", false);
                } else
                { return new InfoRet(ClassName, "SnapshotKill", shell); }
            } else
            {
                return new InfoRet(ClassName, "SnapshotKill",
                        "Not exist [" + snapshotName + "]", false);
            }
        } else
        {
            return new InfoRet(ClassName, "SnapshotKill", exist);
        }
    }

    @Override
    public String ModuleName() { return "Btrfs"; }

    @Override
    public InfoRet SnapshotMake(MAC mac, String mountPoint)
    {
      // Creates a snapshot under a fresh UUID name by combining GenerateSnapshotName with the
      // three-argument SnapshotMake; a fault from either step is wrapped.
      InfoRetString tmp = GenerateSnapshotName(mac, mountPoint);
      if (tmp.noFault())
      {
        InfoRet job = SnapshotMake(mac, mountPoint, tmp.retVar);
        if (job.noFault()) { return new InfoRet(); }
        else { return new InfoRet(ClassName, "SnapshotMake", job); }
      }
      else { return new InfoRet(ClassName, "SnapshotMake", tmp); }
    }

    /*
     * Cerca lo snapshot [snapName] e lo inserisce in [snapMountPoint] (se non esiste, lo crea).
     * Prima di inserirlo deve controllare se volume [btrfsMounted] montato e su quale device.
     */
    @Override
    public InfoRet SnapshotMount(String btrfsMounted, String snapName, String snapMountPoint)
    {
        // Runs its steps in order: find the snapshot in the list, create the mount folder, find
        // the device behind btrfsMounted, check whether it is already mounted there, and only then
        // mount the snapshot with subvol=name.
        MAC mac = new MAC(ClassName); mac.setRoot(true);
        ArraySnapshot actualList = SnapshotList(btrfsMounted);
        if (actualList.noFault())
        {
            SnapshotElement act = actualList.Get(snapName);
            if (act.noFault())
            {
                InfoRet mk = vfs.FolderMakeIfNotExist(mac, snapMountPoint);
                if (mk.noFault())
                {
                    InfoRetString dev; InfoRetBool isMounted; InfoRetString shell;
                    Mount M = new Mount();
                    dev = GetDevice(mac, btrfsMounted);
                    if (dev.noFault())
                    {
                        isMounted = M.IsMounted(mac,dev.retVar, snapMountPoint);
                        if (isMounted.noFault())
                        {
                            // If the device is already mounted on snapMountPoint, success is
                            // returned without running mount.
                            if (!isMounted.retVar)
                            {
                                if (useSudores)
                                { shell = vfs.FileGet(mac, "/exec/sudo mount -o subvol="+act.GetName()+" "+dev.retVar+" "+snapMountPoint); }
                                else
                                { shell = vfs.FileGet(mac, "/exec/mount -o subvol="+act.GetName()+" "+dev.retVar+" "+snapMountPoint); }
                                if (shell.noFault())
                                {
                                    // The mount command is taken as successful only when its
                                    // output is empty or whitespace; any text is returned as the
                                    // reason for the failure.
                                    if (shell.retVar.trim().isEmpty()) { return new InfoRet(); }
                                    else { return new InfoRet(ClassName, "SnapshotMount",
                                            "Unable to mount the snapname [" + snapName + "] volume [" + act.GetName() + "] because [" + shell.retVar + "]", false); }
                                } else { return new InfoRet(ClassName, "SnapshotMount", shell); }
                            } else { return new InfoRet(); } /* Already mounted, ok */
                        } else { return new InfoRet(ClassName, "SnapshotMount", isMounted); }
                    } else{ return new InfoRet(ClassName, "SnapshotMount", dev); }
                } else { return new InfoRet(ClassName, "SnapshotMount", mk); }
            } else { return new InfoRet(ClassName, "SnapshotMount",  act); }
        } else { return new InfoRet(ClassName, "SnapshotMount", actualList); }
    }

    /**
     * Finds the source device of the mount entry whose target equals lookingFor, adding a trailing
     * slash to both so "/var/nas" matches a target "/var/nas/". The first match wins, and a fault
     * is returned when no entry matches.
     */
    public InfoRetString GetDevice(MAC mac, String lookingFor)
    {
        Mount M = new Mount();
        ArrayMount AM = M.GetList(mac);
        if (!lookingFor.endsWith("/")) { lookingFor+="/"; }
        for (int i=0; i < AM.Size(); i++)
        {
            String dst = AM.Get(i).dst;
            if (!dst.endsWith("/")) { dst+="/"; }
            if (lookingFor.compareTo(dst) == 0) { return new InfoRetString(AM.Get(i).src); }
        }
        return new InfoRetString(ClassName, "GetDevice", "Unable to find btrfs device for [" + lookingFor + "]", false);
    }

    @Override
    public InfoRet SnapshotRestore(MAC mac, String mountPoint, String snapName)
    { return new InfoRet(ClassName, "SnapshotRestore", "Not yet implemetned", true); }
}
