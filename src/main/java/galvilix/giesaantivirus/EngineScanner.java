package galvilix.giesaantivirus;

import gbase.ArrayString;
import gbase.FileTask;
import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.VFS;

import galvilix.giesaantivirus.engine.InfoScanResult;

/**
 * The scan engine: ClamAV's daemon clamd, reached through clamdscan; its databases are updated
 * by freshclam (with the machine's freshclam config).
 */
public class EngineScanner {

    private final String ClassName = "EngineScanner";
    private final VFS vfs = new VFS();

    /**
     * Scans one file. The file descriptor is passed to clamd (--fdpass), so clamd, which runs as
     * its own user, needs no access to the file.
     */
    public InfoScanResult Scan(MAC mac, String path) {
        InfoRetString shell = vfs.FileGet(mac, "/exec/clamdscan --no-summary --fdpass " + FileTask.Quote(path));
        if (shell.noFault() == false) {
            return new InfoScanResult(ClassName, "Scan", shell);
        }
        ArrayString lines = new ArrayString(shell.retVar, "\n");
        for (int i = 0; i < lines.Size(); i++) {
            String line = lines.Get(i).trim();
            if (line.endsWith(" FOUND") && line.indexOf(": ") != -1) {
                String signature = line.substring(line.lastIndexOf(": ") + 2, line.length() - " FOUND".length());
                return new InfoScanResult(path, true, signature);
            }
        }
        for (int i = 0; i < lines.Size(); i++) {
            if (lines.Get(i).trim().endsWith(": OK")) {
                return new InfoScanResult(path, false, "");
            }
        }
        return new InfoScanResult(ClassName, "Scan", "clamdscan could not scan [" + path + "]: " + shell.retVar, false);
    }

    /**
     * Runs freshclam: true when the databases were updated or are already current.
     */
    public InfoRetBool Update(MAC mac) {
        InfoRetString shell = vfs.FileGet(mac, "/exec/freshclam");
        if (shell.noFault() == false) {
            return new InfoRetBool(ClassName, "Update", shell);
        }
        if (shell.retVar.indexOf("ERROR:") == -1
                && (shell.retVar.indexOf(" updated (") != -1 || shell.retVar.indexOf("up-to-date") != -1)) {
            return new InfoRetBool(true);
        }
        return new InfoRetBool(ClassName, "Update", "freshclam failed: " + shell.retVar, false);
    }
}
