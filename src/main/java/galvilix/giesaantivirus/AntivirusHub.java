/*
 * Filters file-scan requests against a list of path rules, queues the remaining ones as jobs in a
 * hub, starts or stops a real-time file monitor for the running OS, and passes virus results to a
 * registered listener. The rule list, listener and hub are static, so every instance shares them.
 * The hub is read and fed only inside blocks synchronized on one static lock. The constructor that
 * takes a listener registers the instance with MemoryLeaksManager, whose Free call rebuilds the
 * rule list and swaps the listener and hub for what their FreeRam calls return.
 */
package galvilix.giesaantivirus;

import gbase.ArrayString;
import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.Json;
import gbase.MAC;
import gbase.OS;
import gbase.Report;

import galvilix.giesaantivirus.engine.InfoScanResult;
import galvilix.giesaantivirus.engine.clamav.ClamAvApprmor;
import galvilix.giesaantivirus.monitor.LinuxInotify;
import galvilix.giesaantivirus.monitor.WindowsInotify;

import memoryleaks.cs.MemoryLeaksInterfaces;
import memoryleaks.cs.MemoryLeaksManager;

import lanralor.LinuxDistribution;

import supercomputer.hub.HubGeneric;

public class AntivirusHub implements MemoryLeaksInterfaces {

    private final String ClassName = "AntivirusHub";
    /**
     * Shared rule list, read by EventScanFile and also passed to the ClamAV AppArmor prerequisite
     * check in AddRealTime.
     */
    private static ArrayString exception = new ArrayString();
    private static Object locker = new Object();
    /**
     * Static, so each construction with a listener replaces the listener for every instance.
     */
    private static AntivirusHubResultsEvent master;
    private static HubGeneric parallel = new HubGeneric();

    public AntivirusHub() {

    }

    /**
     * Registration lets MemoryLeaksManager later call Free on this instance.
     */
    public AntivirusHub(AntivirusHubResultsEvent fmaster) {
        master = fmaster;
        new MemoryLeaksManager().Add(this);
    }
    
    public int MaxSimultaneusScanning() {
        synchronized (locker) {
            return parallel.MaxThreads();
        }
    }

    
    public int MaxEscape() {
        synchronized (locker) {
            return parallel.MaxEscape();
        }
    }
    
    /**
     * Appends to the shared list, so rules from earlier calls stay in force.
     */
    public void AddExceptions(ArrayString fexcpetions) {
        exception.Add(fexcpetions, true);
    }

    public ArrayString GetListWating() {
        synchronized (locker) {
            return parallel.StatisticWating();
        }
    }

    public ArrayString GetListScanning() {
        synchronized (locker) {
            return parallel.StatisticRunning();
        }
    }

    /**
     * On Debian- or Ubuntu-based Linux the ClamAV AppArmor prerequisites are checked first. A
     * failed check is only reported, and the inotify monitor starts in either case. Windows starts
     * a monitor without the path, and any other OS does nothing.
     */
    public void AddRealTime(MAC mac, String path) {
        OS os = new OS();
        if (os.isLinux()) {
            LinuxDistribution LD = new LinuxDistribution();
            if (LD.isDebianBased().retVar==true || LD.isUbunutnBased().retVar==true) {
                ClamAvApprmor CAA = new ClamAvApprmor();
                InfoRet prerequisites = CAA.Prereqisites(mac, path, "", exception, false);
                if (prerequisites.noFault() == false) {
                    new Report().Error(ClassName, "AddRealTime", prerequisites.getFault());
                }
            }
            LinuxInotify LI = new LinuxInotify(mac,path);
            LI.Start();
        } else if (os.isWindows()) {
            WindowsInotify ww = new WindowsInotify();
            ww.Start();
        }
    }

    public void Stop(MAC mac) {
        OS os = new OS();
        if (os.isLinux()) {
            // The monitor objects here are built fresh with no arguments before Stop is called on
            // them.
            LinuxInotify LI = new LinuxInotify();
            LI.Stop();
        } else if (os.isWindows()) {
            WindowsInotify ww = new WindowsInotify();
            ww.Stop();
        }
    }

    /**
     * Rules: "*x*" matches x anywhere in the path, "*x" matches x as a suffix, "x*" matches x as a
     * prefix, and a rule with no star must equal the whole path. Any matching rule skips the scan.
     */
    public InfoRet EventScanFile(String path, byte priority) {
        // The loop checks every rule without breaking out, and a rule never sets the flag back, so
        // one match is enough.
        boolean notExcepted = true;
        for (int i = 0; i < exception.Size(); i++) {
            // A lone "*" fails the length test and drops to the suffix branch, where substring(1)
            // is "". Every path ends with "", so that rule skips all scans.
            if (exception.Get(i).startsWith("*") && exception.Get(i).endsWith("*") && exception.Get(i).length() > 1) {
                // "*tmp*" becomes "tmp", which excepts any path containing "tmp".
                if (path.indexOf(exception.Get(i).substring(1, exception.Get(i).length() - 1)) != -1) {
                    notExcepted = false;
                }
            } else if (exception.Get(i).startsWith("*")) {
                // "*.log" becomes ".log", which excepts "/a/b.log".
                if (path.endsWith(exception.Get(i).substring(1))) {
                    notExcepted = false;
                }
            } else if (exception.Get(i).endsWith("*")) {
                if (path.startsWith(exception.Get(i).substring(0, exception.Get(i).length() - 1))) {
                    notExcepted = false;
                }
            } else {
                if (path.compareTo(exception.Get(i)) == 0) {
                    notExcepted = false;
                }
            }
        }
        if (notExcepted) {            
            // The job carries only the path and is queued with a fresh AntivirusThread at the
            // caller's priority.
            Json job = new Json();
            job.Add("path", path);
            synchronized (locker) {
                parallel.AddJob(new AntivirusThread(), job, priority);
            }
        }
        // A default InfoRet comes back whether the path was queued or skipped.
        return new InfoRet();
    }

    /**
     * Only results flagged as viruses reach the listener, and only when one is set. Clean results
     * are dropped here.
     */
    public InfoRet EventEndScan(InfoScanResult result) {
        if (result.isVirus && master!=null) {
            master.EventEndScan(result);
        }
        return new InfoRet();
    }

    @Override
    public String toString() {
        synchronized (locker) {
            return parallel.toString();
        }
    }

    public String toSvg() {
        synchronized (locker) {
            return parallel.toSvg();
        }        
    }    
    
    @Override
    public void Free(MAC mac) {
        synchronized (locker) {
            // The rules are copied before the list is cleared, and the copy then becomes the
            // shared list, so they survive Free.
            ArrayString tmpc = new ArrayString(exception);
            exception.Clear();
            exception = null;
            exception = tmpc;
            master = master.FreeRam();
            parallel = parallel.FreeRam();
        }
    }

    @Override
    public String ModuleName() {
        return ClassName;
    }
    
    public InfoRetBool Update() {
        // Engine updating goes to EngineScanner, with a MAC tagged with this class name.
        MAC mac = new MAC(ClassName);
        EngineScanner engines = new EngineScanner();
        return engines.Update(mac);
    }
}
