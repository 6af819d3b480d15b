package galvilix.giesaantivirus.monitor;

import gbase.InfoRet;
import gbase.OS;

import galvilix.giesaantivirus.AntivirusHub;

import com.sun.nio.file.ExtendedWatchEventModifier;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Real-time scan on Windows (only there): watches the whole tree of every drive root and hands
 * each file made or changed to AntivirusHub.EventScanFile. The watches are shared by all
 * instances: new WindowsInotify().Stop() ends every watch started.
 */
public class WindowsInotify {

    private final String ClassName = "WindowsInotify";
    // priority of the scans a file event asks for
    private static final byte PRIORITY = 5;
    private static final ArrayList<WatchService> watchers = new ArrayList<WatchService>();

    public InfoRet Start() {
        if (new OS().isWindows() == false) {
            return new InfoRet(ClassName, "Start", "Windows only", false);
        }
        WatchService ws;
        try {
            ws = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            return new InfoRet(ClassName, "Start", e.toString(), false);
        }
        HashMap<WatchKey, Path> keys = new HashMap<WatchKey, Path>();
        for (File root : File.listRoots()) {
            Path p = root.toPath();
            try {
                // FILE_TREE: Windows watches the root and everything under it
                keys.put(p.register(ws, new WatchEvent.Kind<?>[] { StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY }, ExtendedWatchEventModifier.FILE_TREE), p);
            } catch (IOException | RuntimeException e) {
                // a drive with no media (an empty card reader) cannot be watched: the others are
            }
        }
        if (keys.isEmpty()) {
            try {
                ws.close();
            } catch (IOException e) {
            }
            return new InfoRet(ClassName, "Start", "no drive can be watched", false);
        }
        synchronized (watchers) {
            watchers.add(ws);
        }
        Thread t = new Thread(() -> Loop(ws, keys), ClassName);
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

    private void Loop(WatchService ws, HashMap<WatchKey, Path> keys) {
        AntivirusHub hub = new AntivirusHub();
        while (true) {
            WatchKey key;
            try {
                key = ws.take();
            } catch (ClosedWatchServiceException | InterruptedException e) {
                return;
            }
            Path root = keys.get(key);
            for (WatchEvent<?> ev : key.pollEvents()) {
                if (root == null || ev.kind() == StandardWatchEventKinds.OVERFLOW) {
                    continue;
                }
                // with FILE_TREE the context is relative to the watched root
                File f = root.resolve((Path) ev.context()).toFile();
                if (f.isDirectory() == false) {
                    hub.EventScanFile(f.getPath(), PRIORITY);
                }
            }
            if (key.reset() == false) {
                keys.remove(key);
            }
        }
    }
}
