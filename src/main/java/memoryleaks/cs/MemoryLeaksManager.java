/*
 * Holds every module added, in one list shared by all instances, and frees them from a single
 * daemon thread. The first Add starts that thread. The thread sleeps for the interval, copies the
 * list under its lock, then calls each module's Free outside the lock. An interrupt during the
 * sleep ends the loop.
 */
package memoryleaks.cs;

import gbase.MAC;
import gbase.Report;

import java.util.ArrayList;

/**
 * Keeps every module added (shared by all instances) and calls its Free from one daemon thread,
 * every FREE_INTERVAL_MS milliseconds.
 */
public class MemoryLeaksManager {

    private final String ClassName = "MemoryLeaksManager";
    /**
     * 5 * 60 * 1000 = 300000 ms, so modules are freed every five minutes.
     */
    private static final long FREE_INTERVAL_MS = 5 * 60 * 1000;
    private static final ArrayList<MemoryLeaksInterfaces> modules = new ArrayList<MemoryLeaksInterfaces>();
    private static Thread cleaner = null;

    public void Add(MemoryLeaksInterfaces module) {
        synchronized (modules) {
            modules.add(module);
            // The check runs under the modules lock, so two Adds racing can't start two threads.
            if (cleaner == null) {
                cleaner = new Thread(() -> Loop(), ClassName);
                cleaner.setDaemon(true);
                cleaner.start();
            }
        }
    }

    private void Loop() {
        MAC mac = new MAC(ClassName);
        while (true) {
            try {
                Thread.sleep(FREE_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            ArrayList<MemoryLeaksInterfaces> list;
            synchronized (modules) {
                // The copy is taken under the lock so that Free runs without holding it; an Add
                // from another thread neither waits on a slow Free nor changes the list while it
                // is walked.
                list = new ArrayList<MemoryLeaksInterfaces>(modules);
            }
            for (MemoryLeaksInterfaces module : list) {
                try {
                    module.Free(mac);
                } catch (RuntimeException e) {
                    // one module failing must not stop the others from being freed
                    new Report().Error(ClassName, "Loop", module.ModuleName() + ": " + e);
                }
            }
        }
    }
}
