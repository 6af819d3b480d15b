package galvilix.giesaantivirus.engine.clamav;

import gbase.ArrayString;
import gbase.InfoRet;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.VFS;

/**
 * clamd runs confined by AppArmor (profile usr.sbin.clamd): a folder watched in real time must be
 * readable by it. The grant goes in the profile's local override, then the profile is reloaded.
 */
public class ClamAvApprmor {

    private final String ClassName = "ClamAvApprmor";
    private final VFS vfs = new VFS();

    /**
     * @param path folder (or file) clamd must read
     * @param apparmorFolder folder of the AppArmor profiles, "" for /etc/apparmor.d/
     * @param exceptions the hub's exception rules: a path skipped by an exact or "x*" rule is never
     * scanned, so it needs no grant
     * @param write grant write access too (read only when false)
     * @return a fault when the kernel has no AppArmor, or the override or the reload fails
     */
    public InfoRet Prereqisites(MAC mac, String path, String apparmorFolder, ArrayString exceptions, boolean write) {
        if (apparmorFolder.isEmpty()) {
            apparmorFolder = "/etc/apparmor.d/";
        } else if (apparmorFolder.endsWith("/") == false) {
            apparmorFolder += "/";
        }
        String folder = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        if (exceptions != null) {
            for (int i = 0; i < exceptions.Size(); i++) {
                String rule = exceptions.Get(i);
                if (rule.startsWith("*") == false && rule.endsWith("*") && path.startsWith(rule.substring(0, rule.length() - 1))) {
                    return new InfoRet();
                }
                if (rule.compareTo(path) == 0 || rule.compareTo(folder) == 0) {
                    return new InfoRet();
                }
            }
        }
        InfoRetString enabled = vfs.FileGet(mac, "/sys/module/apparmor/parameters/enabled");
        if (enabled.noFault() == false || enabled.retVar.trim().startsWith("Y") == false) {
            return new InfoRet(ClassName, "Prereqisites", "AppArmor is not enabled in this kernel, no grant for [" + path + "]", false);
        }
        String override = apparmorFolder + "local/usr.sbin.clamd";
        String content = "";
        if (vfs.FileExist(mac, override).retVar) {
            InfoRetString read = vfs.FileGet(mac, override);
            if (read.noFault() == false) {
                return new InfoRet(ClassName, "Prereqisites", read);
            }
            content = read.retVar;
        }
        String access = write ? "rw" : "r";
        boolean changed = false;
        for (String rule : new String[] { folder + "/ " + access + ",", folder + "/** " + access + "," }) {
            if (new ArrayString(content, "\n").Contain(rule) == false) {
                if (content.isEmpty() == false && content.endsWith("\n") == false) {
                    content += "\n";
                }
                content += rule + "\n";
                changed = true;
            }
        }
        if (changed) {
            InfoRet set = vfs.FileSet(mac, override, content);
            if (set.noFault() == false) {
                return new InfoRet(ClassName, "Prereqisites", set);
            }
        }
        InfoRetString reload = vfs.FileGet(mac, "/exec/apparmor_parser -r \"" + apparmorFolder + "usr.sbin.clamd\"");
        if (reload.noFault() == false) {
            return new InfoRet(ClassName, "Prereqisites", reload);
        }
        String low = reload.retVar.toLowerCase();
        if (low.indexOf("error") != -1 || low.indexOf("not found") != -1 || low.indexOf("denied") != -1) {
            return new InfoRet(ClassName, "Prereqisites", "reload of the clamd profile failed: " + reload.retVar, false);
        }
        return new InfoRet();
    }
}
