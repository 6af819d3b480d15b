package localutils.filessytem.mount;

import java.util.ArrayList;

import gbase.InfoRetClass;
import gbase.InfoRetInterface;
import gbase.MAC;

/*
 * The list of the mounted file systems (see Mount.GetList).
 */
public class ArrayMount extends InfoRetClass implements InfoRetInterface
{
    private final String ClassName = "ArrayMount";
    private final ArrayList<MountElement> l = new ArrayList<>();

    public ArrayMount() { ReturnInit(); }
    public ArrayMount(String ClassName, String method, String err, boolean bug) { ReturnInit(ClassName, method, err, bug); }
    public ArrayMount(String ClassName, String method, String err, InfoRetInterface other) { ReturnInit(ClassName, method, err, other); }
    public ArrayMount(String ClassName, String method, MAC other, String path) { ReturnInit(ClassName, method, other, path); }
    public ArrayMount(String ClassName, String method, InfoRetInterface other) { ReturnInit(ClassName, method, other); }

    public void Add(MountElement e) { l.add(e); }

    public int Size() { return l.size(); }

    public MountElement Get(int i) { return l.get(i); }
}
