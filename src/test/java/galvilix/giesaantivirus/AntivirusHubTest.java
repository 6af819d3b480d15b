/*
 * Drives AntivirusHub against a running clamd whose database flags the text of the sample file.
 * Scans enter through EventScanFile or AddRealTime, wait in a queue, and run on at most
 * MaxSimultaneusScanning threads. Results reach the Listener through EventEndScan, and the tests
 * expect only infected ones there, reading them after polling until the hub's waiting and scanning
 * lists are empty. Further tests cover exception patterns, real-time watching until Stop, Update
 * through a local HTTP mirror, the queue as reported while clamd is paused, and the AppArmor
 * prerequisite.
 */
package galvilix.giesaantivirus;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import gbase.ArrayString;
import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.Json;
import gbase.MAC;
import gbase.VFS;

import galvilix.giesaantivirus.engine.InfoScanResult;
import galvilix.giesaantivirus.engine.clamav.ClamAvApprmor;

/* Needs clamd running with the stand-in database (stubs/clamav/start.sh): sample.txt is "infected". */
class AntivirusHubTest
{
    static final MAC mac = new MAC("AntivirusHubTest");
    static final VFS vfs = new VFS();
    static final String SIG = "sample.txt.UNOFFICIAL";

    static class Listener implements AntivirusHubResultsEvent
    {
        /**
         * Scan threads add to this list while the test thread reads and iterates it, hence the
         * copy-on-write list.
         */
        final List<InfoScanResult> got = new CopyOnWriteArrayList<>();
        public InfoRet EventEndScan(InfoScanResult r) { got.add(r); return new InfoRet(); }
        public AntivirusHubResultsEvent FreeRam() { return this; }
        /**
         * A TreeSet returns the paths sorted and without repeats, so failure messages are stable
         * and a path reported twice counts once.
         */
        Set<String> paths() { Set<String> s = new TreeSet<>(); got.forEach(r -> s.add(r.path)); return s; }
    }

    final Listener listener = new Listener();
    final AntivirusHub hub = new AntivirusHub(listener);

    static String sample() throws Exception { return Files.readString(Path.of("stubs/clamav/sample.txt")); }

    static boolean waitFor(BooleanSupplier c, int ms) throws InterruptedException
    {
        // Polls every 50 ms for at most ms/50 rounds, then reads the condition once more so that a
        // change during the last sleep still counts; 30000 ms gives up to 600 polls.
        for (int i = 0; i < ms / 50 && !c.getAsBoolean(); i++)
            Thread.sleep(50);
        return c.getAsBoolean();
    }

    boolean idle() { return hub.GetListWating().Size() == 0 && hub.GetListScanning().Size() == 0; }

    void put(String path, String text) { assertTrue(vfs.FileSet(mac, path, text).noFault(), path); }

    @Test
    void exceptionsSkipOthersScannedOnlyInfectedReachListener(@TempDir Path tmp) throws Exception
    {
        String d = tmp + "/";
        ArrayString ex = new ArrayString();
        // "*skipmid*" matches anywhere in the name, "*.skipend" a suffix, d + "pre*" a prefix
        // inside the folder and d + "exact.txt" a single path. "exact.txt2" is in the names to
        // show that the exact pattern does not match a longer name.
        ex.Add("*skipmid*");
        ex.Add("*.skipend");
        ex.Add(d + "pre*");
        ex.Add(d + "exact.txt");
        hub.AddExceptions(ex);
        String[] names = { "a-skipmid-b.txt", "b.skipend", "pre-1.txt", "exact.txt", "exact.txt2", "inf1.txt", "inf2.txt" };
        for (String n : names)
            put(d + n, sample());
        put(d + "clean.txt", "nothing to see");
        for (String n : names)
            assertTrue(hub.EventScanFile(d + n, (byte) 1).noFault());
        hub.EventScanFile(d + "clean.txt", (byte) 1);
        // Three results are expected, from exact.txt2, inf1.txt and inf2.txt, while the clean file
        // and the four excepted ones must give none.
        assertTrue(waitFor(() -> listener.got.size() >= 3 && idle(), 30000), listener.paths().toString());
        // The extra 200 ms gives a late, unwanted result time to arrive before the set is
        // compared.
        Thread.sleep(200);
        assertEquals(Set.of(d + "exact.txt2", d + "inf1.txt", d + "inf2.txt"), listener.paths());
        for (InfoScanResult r : listener.got)
            assertTrue(r.noFault() && r.isVirus && SIG.equals(r.signatureName), r.toString());
    }

    @Test
    void realTimeScansNewAndChangedFilesUntilStop(@TempDir Path tmp) throws Exception
    {
        String d = tmp + "/";
        vfs.FolderMake(mac, d + "sub");
        put(d + "top.txt", "clean for now");
        hub.AddRealTime(mac, d);
        try
        {
            put(d + "sub/new.txt", sample());
            assertTrue(waitFor(() -> listener.paths().contains(d + "sub/new.txt"), 20000), listener.paths().toString());
            // Writing through Files changes top.txt in place, so the watch must react to a
            // modification and not only to a new file.
            Files.writeString(Path.of(d + "top.txt"), sample()); // changed in place
            assertTrue(waitFor(() -> listener.paths().contains(d + "top.txt"), 20000), listener.paths().toString());
            // A folder made after AddRealTime started must be watched too, as the file placed in
            // it shows.
            vfs.FolderMake(mac, d + "later");
            put(d + "later/x.txt", sample());
            assertTrue(waitFor(() -> listener.paths().contains(d + "later/x.txt"), 20000), listener.paths().toString());
        }
        finally { hub.Stop(mac); }
        // After Stop a new infected file is written and given time, and the listener must not
        // receive it.
        put(d + "sub/after.txt", sample());
        Thread.sleep(1500);
        assertTrue(waitFor(this::idle, 20000));
        assertFalse(listener.paths().contains(d + "sub/after.txt"));
    }

    /* The stand-in mirror (freshclam.conf names 127.0.0.1:8770) serves stubs/clamav. */
    @Test
    void updateThroughStandInMirrorAndFaultWithoutIt() throws Exception
    {
        HttpServer mirror = HttpServer.create(new InetSocketAddress("127.0.0.1", 8770), 0);
        // The handler maps each request path onto the stubs/clamav folder and answers 200 with the
        // file bytes, or 404 with no body (length -1).
        mirror.createContext("/", x -> {
            File f = new File("stubs/clamav" + x.getRequestURI().getPath());
            byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            x.sendResponseHeaders(f.isFile() ? 200 : 404, b.length == 0 ? -1 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        mirror.start();
        InfoRetBool up;
        try { up = hub.Update(); }
        finally { mirror.stop(0); }
        assertTrue(up.noFault() && up.retVar, up.toString());
        // Once the mirror is stopped, a second Update must report a fault rather than a false
        // success.
        InfoRetBool down = hub.Update();
        assertFalse(down.noFault(), down.toString());
    }

    /* clamd is paused (SIGSTOP) so the scans hold their threads while the queue is read. */
    @Test
    void queueReportedAndFreeKeepsExceptionsAndListener(@TempDir Path tmp) throws Exception
    {
        String d = tmp + "/";
        // While clamd is frozen, max files fill every scanning slot and the other three stay
        // queued, so the lists read max and 3.
        int max = hub.MaxSimultaneusScanning();
        ArrayString ex = new ArrayString();
        ex.Add(d + "skip.txt");
        hub.AddExceptions(ex);
        for (int i = 0; i < max + 3; i++)
            put(d + "f" + i, sample());
        put(d + "skip.txt", sample());
        String pid = vfs.FileGet(mac, "/exec/pidof clamd").retVar.trim();
        assertFalse(pid.isEmpty(), "clamd is not running");
        // SIGSTOP freezes clamd so the scans block, and the finally sends SIGCONT so that clamd
        // resumes even if an assertion fails.
        vfs.FileGet(mac, "/exec/kill -STOP " + pid);
        try
        {
            for (int i = 0; i < max + 3; i++)
                hub.EventScanFile(d + "f" + i, (byte) 1);
            assertTrue(waitFor(() -> hub.GetListScanning().Size() == max && hub.GetListWating().Size() == 3, 10000),
                hub.toString());
            // The first waiting entry must name f{max}, the first file past the slots, so the
            // queue is expected to keep the order of submission.
            assertTrue(hub.GetListWating().Get(0).contains(d + "f" + max), hub.GetListWating().Get(0));
            assertTrue(hub.toString().contains("running " + max + "/" + max + ", waiting 3"), hub.toString());
            assertTrue(hub.toSvg().contains("waiting 3"), hub.toSvg());
            assertTrue(hub.MaxEscape() > 0);
            // After Free, submitting skip.txt leaves the waiting count at 3, so the exception
            // still applies, and all max + 3 results still reach the listener afterwards.
            hub.Free(mac);
            hub.EventScanFile(d + "skip.txt", (byte) 1);
            assertEquals(3, hub.GetListWating().Size());
        }
        finally { vfs.FileGet(mac, "/exec/kill -CONT " + pid); }
        assertTrue(waitFor(() -> listener.got.size() == max + 3 && idle(), 30000), listener.paths().toString());
        assertFalse(listener.paths().contains(d + "skip.txt"));
    }

    @Test
    void unscannableFileIsAFaultNotClean()
    {
        Json job = new Json();
        job.Add("path", "/nonexistent/av-test-file");
        // A missing path must come back as a fault from both the thread job and the scanner,
        // rather than as a clean result.
        assertFalse(new AntivirusThread().Run(job).noFault());
        assertFalse(new EngineScanner().Scan(mac, "/nonexistent/av-test-file").noFault());
    }

    /* No AppArmor in this kernel: a fault (AddRealTime logs it); a path an exception skips needs no grant. */
    @Test
    void apparmorPrerequisite(@TempDir Path tmp)
    {
        String d = tmp + "/";
        ArrayString ex = new ArrayString();
        // With an empty exception list the prerequisite fails, and once "w*" under d covers the
        // watched folder d + "watch", it passes.
        assertFalse(new ClamAvApprmor().Prereqisites(mac, d + "watch", d + "aa", ex, false).noFault());
        ex.Add(d + "w*");
        assertTrue(new ClamAvApprmor().Prereqisites(mac, d + "watch", d + "aa", ex, false).noFault());
    }
}
