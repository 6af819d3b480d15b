package localutils.filessytem.snapshot;

import gbase.InfoRetClass;
import gbase.InfoRetInterface;
import gbase.MAC;
import gbase.Time;

/*
 * One snapshot: its name (the path the file system lists) and when it was made.
 */
public class SnapshotElement extends InfoRetClass implements InfoRetInterface
{
    private final String ClassName = "SnapshotElement";
    private String name = "";
    private Time date = null;

    public SnapshotElement() { ReturnInit(); }
    public SnapshotElement(String ClassName, String method, String err, boolean bug) { ReturnInit(ClassName, method, err, bug); }
    public SnapshotElement(String ClassName, String method, String err, InfoRetInterface other) { ReturnInit(ClassName, method, err, other); }
    public SnapshotElement(String ClassName, String method, MAC other, String path) { ReturnInit(ClassName, method, other, path); }
    public SnapshotElement(String ClassName, String method, InfoRetInterface other) { ReturnInit(ClassName, method, other); }

    public void SetName(String fName) { name=fName; }

    public String GetName() { return name; }

    /*
     * The creation time as btrfs gives it ("otime").
     */
    public void SetDateStyleBtrfs(Time fDate) { date=fDate; }

    /*
     * "name yyyy-MM-dd HH:mm:ss" (the time only when it was read), or the fault.
     */
    @Override
    public String toString()
    {
        if (!noFault()) { return getFault(); }
        if ((date != null) && date.noFault()) { return name + " " + date.toString(); }
        return name;
    }
}
