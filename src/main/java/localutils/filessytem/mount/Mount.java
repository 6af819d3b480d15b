package localutils.filessytem.mount;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import gbase.ArrayString;
import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.VFS;

public class Mount
{
    private final String ClassName = "Mount";
    private final VFS vfs = new VFS();

    /*
     * The mounted file systems as the kernel lists them in /proc/mounts
     * ("device mountpoint type options 0 0", with space, tab, newline and backslash written as \ooo).
     */
    public ArrayMount GetList(MAC mac)
    {
        InfoRetString read = vfs.FileGet(mac, "/proc/mounts");
        if (read.noFault())
        {
            ArrayMount ret = new ArrayMount();
            ArrayString lines = new ArrayString(read.retVar, "\n");
            for (int i=0; i < lines.Size(); i++)
            {
                String[] items = lines.Get(i).trim().split(" ");
                if (items.length > 1) { ret.Add(new MountElement(Unescape(items[0]), Unescape(items[1]))); }
            }
            return ret;
        } else { return new ArrayMount(ClassName, "GetList", read); }
    }

    /*
     * Check if [device] is mounted on [mountPoint] (with or without the ending "/").
     */
    public InfoRetBool IsMounted(MAC mac, String device, String mountPoint)
    {
        ArrayMount list = GetList(mac);
        if (list.noFault())
        {
            String point = CutSlash(mountPoint);
            for (int i=0; i < list.Size(); i++)
            {
                if ((list.Get(i).src.compareTo(device) == 0) && (CutSlash(list.Get(i).dst).compareTo(point) == 0))
                { return new InfoRetBool(true); }
            }
            return new InfoRetBool(false);
        } else { return new InfoRetBool(ClassName, "IsMounted", list); }
    }

    private String CutSlash(String path)
    {
        while ((path.length() > 1) && path.endsWith("/")) { path=path.substring(0, path.length()-1); }
        return path;
    }

    private String Unescape(String text)
    {
        Matcher m = Pattern.compile("\\\\([0-7]{3})").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) { m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char)Integer.parseInt(m.group(1), 8)))); }
        m.appendTail(sb);
        return sb.toString();
    }
}
