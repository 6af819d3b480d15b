package localutils.filessytem.snapshot;

import java.util.ArrayList;

import gbase.InfoRetClass;
import gbase.InfoRetInterface;
import gbase.MAC;

/*
 * The snapshots of a volume (see SnapshotBtrfs.SnapshotList).
 */
public class ArraySnapshot extends InfoRetClass implements InfoRetInterface
{
    private final String ClassName = "ArraySnapshot";
    private final ArrayList<SnapshotElement> l = new ArrayList<>();

    public ArraySnapshot() { ReturnInit(); }
    public ArraySnapshot(String ClassName, String method, String err, boolean bug) { ReturnInit(ClassName, method, err, bug); }
    public ArraySnapshot(String ClassName, String method, String err, InfoRetInterface other) { ReturnInit(ClassName, method, err, other); }
    public ArraySnapshot(String ClassName, String method, MAC other, String path) { ReturnInit(ClassName, method, other, path); }
    public ArraySnapshot(String ClassName, String method, InfoRetInterface other) { ReturnInit(ClassName, method, other); }

    public void Add(SnapshotElement e) { l.add(e); }

    public boolean Contain(String name) { return Get(name).noFault(); }

    /*
     * The snapshot named [name], or a fault when there is none.
     */
    public SnapshotElement Get(String name)
    {
        for (SnapshotElement e : l)
        {
            if (e.GetName().compareTo(name) == 0) { return e; }
        }
        return new SnapshotElement(ClassName, "Get", "Snapshot not found [" + name + "]", false);
    }

    /*
     * One line a snapshot, or the fault.
     */
    @Override
    public String toString()
    {
        if (!noFault()) { return getFault(); }
        StringBuilder sb = new StringBuilder();
        for (SnapshotElement e : l)
        {
            if (sb.length() > 0) { sb.append("\n"); }
            sb.append(e.toString());
        }
        return sb.toString();
    }
}
