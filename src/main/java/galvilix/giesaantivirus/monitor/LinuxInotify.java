/*
 * Starts one watch per Start call on a folder tree, feeding AntivirusHub.EventScanFile from a
 * daemon thread. Start checks the folder, opens a WatchService, and registers every subfolder for
 * create and modify events. It then records the service in the static list and launches Loop. Loop
 * blocks on take, turns each event into a full path, and acts on it. For a new folder it registers
 * that folder's tree and scans the files already in it. For an existing file it asks for a scan.
 * Stop closes every recorded service, which makes each Loop's take throw, so each thread ends.
 */
package galvilix.giesaantivirus.monitor;

import gbase.ArrayString;
import gbase.InfoRet;
import gbase.InfoTransfertConsole;
import gbase.MAC;
import gbase.VFS;

import galvilix.giesaantivirus.AntivirusHub;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Real-time scan on Linux: watches a folder and all its subfolders (Java's WatchService is inotify
 * on Linux) and hands each file made or changed there to AntivirusHub.EventScanFile. The watches
 * are shared by all instances: new LinuxInotify().Stop() ends every watch started.
 */
public class LinuxInotify {

    private final String ClassName = "LinuxInotify";
    // priority of the scans a file event asks for
    private static final byte PRIORITY = 5;
    /**
     * This is static and guarded by its own lock, so Stop on any instance reaches the services
     * opened by every other instance.
     */
    private static final ArrayList<WatchService> watchers = new ArrayList<WatchService>();
    private final VFS vfs = new VFS();
    /**
     * The no-argument constructor leaves these null: Stop works on such an instance, but Start
     * returns a fault.
     */
    private MAC mac = null;
    private String path = null;

    public LinuxInotify() {
    }

    public LinuxInotify(MAC mac, String path) {
        this.mac = mac;
        this.path = path;
    }

    public InfoRet Start() {
        if (path == null) {
            return new InfoRet(ClassName, "Start", "no folder to watch", true);
        }
        if (vfs.FolderExist(mac, path).retVar == false) {
            return new InfoRet(ClassName, "Start", "no folder [" + path + "]", false);
        }
        WatchService ws;
        try {
            ws = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            return new InfoRet(ClassName, "Start", e.toString(), false);
        }
        HashMap<WatchKey, Path> keys = new HashMap<WatchKey, Path>();
        // If any folder cannot be registered, the service is closed and never recorded, so no
        // thread or watch is left behind.
        InfoRet reg = RegisterTree(ws, keys, path);
        if (reg.noFault() == false) {
            try {
                ws.close();
            } catch (IOException e) {
            }
            return new InfoRet(ClassName, "Start", reg);
        }
        // The service is recorded before the thread starts, so a Stop that comes right after Start
        // still closes it.
        synchronized (watchers) {
            watchers.add(ws);
        }
        Thread t = new Thread(() -> Loop(ws, keys), ClassName);
        // As a daemon the watch thread does not keep the JVM running at exit.
        t.setDaemon(true);
        t.start();
        return new InfoRet();
    }

    /**
     * Ends every watch started by any instance.
     */
    public InfoRet Stop() {
        synchronized (watchers) {
            for (WatchService ws : watchers) {
                try {
                    ws.close();
                } catch (IOException e) {
                }
            }
            watchers.clear();
        }
        return new InfoRet();
    }

    /**
     * Registration stops at the first folder that fails. Folders registered before it stay in ws
     * and in keys.
     */
    private InfoRet RegisterTree(WatchService ws, HashMap<WatchKey, Path> keys, String folder) {
        ArrayString folders = vfs.GetTreeOnlyFolders(mac, new InfoTransfertConsole(), folder);
        for (int i = 0; i < folders.Size(); i++) {
            Path p = Paths.get(folders.Get(i));
            try {
                keys.put(p.register(ws, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY), p);
            } catch (IOException | ClosedWatchServiceException e) {
                return new InfoRet(ClassName, "RegisterTree", "cannot watch [" + p + "]: " + e, false);
            }
        }
        return new InfoRet();
    }

    private void Loop(WatchService ws, HashMap<WatchKey, Path> keys) {
        AntivirusHub hub = new AntivirusHub();
        while (true) {
            WatchKey key;
            try {
                key = ws.take();
            } catch (ClosedWatchServiceException | InterruptedException e) {
                // Stop closes the service, which makes take throw here; that is the only way this
                // loop ends.
                return;
            }
            // A key removed after an invalid reset gives null, and its events are skipped.
            Path dir = keys.get(key);
            for (WatchEvent<?> ev : key.pollEvents()) {
                // OVERFLOW means events were lost and carries no file name, so there is nothing to
                // scan.
                if (dir == null || ev.kind() == StandardWatchEventKinds.OVERFLOW) {
                    continue;
                }
                // The event context is a name relative to the watched folder, so it is resolved
                // against that folder to get the full path.
                String child = dir.resolve((Path) ev.context()).toString();
                // A modify event on a folder is ignored; only a newly created folder needs new
                // watches.
                if (vfs.FolderExist(mac, child).retVar) {
                    if (ev.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                        // a new subfolder: watch it, and scan what was made in it before the watch
                        RegisterTree(ws, keys, child);
                        ArrayString files = vfs.GetTreeOnlyFiles(mac, new InfoTransfertConsole(), child);
                        for (int i = 0; i < files.Size(); i++) {
                            hub.EventScanFile(files.Get(i), PRIORITY);
                        }
                    }
                } else if (vfs.FileExist(mac, child).retVar) {
                    // a file already gone (a temporary one renamed or deleted) has nothing to scan
                    hub.EventScanFile(child, PRIORITY);
                }
            }
            // reset returns false once the key is no longer valid, for example when its folder is
            // deleted. Removing the key keeps the map from holding folders that no longer exist.
            if (key.reset() == false) {
                keys.remove(key);
            }
        }
    }
}
