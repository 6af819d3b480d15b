package supercomputer.hub;

import gbase.ArrayString;
import gbase.InfoRet;
import gbase.Json;
import gbase.Report;

import java.util.ArrayList;

/**
 * Runs queued jobs on at most MaxThreads() threads at once, the highest priority first (a higher
 * byte value is a higher priority; equal priorities run in the order they were queued).
 *
 * MaxEscape(): how many times a waiting job may be overtaken (a job queued after it starts before
 * it) before it runs. A job overtaken MaxEscape() times is the next to start whatever the
 * priorities of the others (the oldest such job first), so a low priority job is never starved.
 */
public class HubGeneric {

    private final String ClassName = "HubGeneric";
    private static final int MAX_ESCAPE = 8;
    private final int maxThreads = Math.max(2, Runtime.getRuntime().availableProcessors());
    private final Object locker = new Object();
    private final ArrayList<Entry> waiting = new ArrayList<Entry>();
    private final ArrayList<Entry> running = new ArrayList<Entry>();
    // durations (ms) of the finished jobs: kept only for toString and toSvg, dropped by FreeRam
    private ArrayList<Long> doneMs = new ArrayList<Long>();
    private long sequence = 0;

    private static class Entry {
        HubJobInterface job;
        Json json;
        byte priority;
        long number;
        int escaped = 0;
        long queuedAt = System.currentTimeMillis();
        long startedAt = 0;
    }

    public int MaxThreads() {
        return maxThreads;
    }

    public int MaxEscape() {
        return MAX_ESCAPE;
    }

    public InfoRet AddJob(HubJobInterface job, Json json, byte priority) {
        if (job == null || json == null) {
            return new InfoRet(ClassName, "AddJob", "no job or no Json", true);
        }
        Entry e = new Entry();
        e.job = job;
        e.json = json;
        e.priority = priority;
        synchronized (locker) {
            e.number = sequence++;
            waiting.add(e);
            Dispatch();
        }
        return new InfoRet();
    }

    // called holding locker: starts waiting jobs while a thread is free
    private void Dispatch() {
        while (running.size() < maxThreads && waiting.isEmpty() == false) {
            Entry next = Pick();
            waiting.remove(next);
            for (Entry w : waiting) {
                if (w.number < next.number) {
                    w.escaped++;
                }
            }
            next.startedAt = System.currentTimeMillis();
            running.add(next);
            Thread t = new Thread(() -> Execute(next), ClassName + "-" + next.number);
            t.setDaemon(true);
            t.start();
        }
    }

    // waiting is kept in queue order
    private Entry Pick() {
        for (Entry w : waiting) {
            if (w.escaped >= MAX_ESCAPE) {
                return w;
            }
        }
        Entry best = null;
        for (Entry w : waiting) {
            if (best == null || w.priority > best.priority) {
                best = w;
            }
        }
        return best;
    }

    private void Execute(Entry e) {
        try {
            InfoRet ret = e.job.Run(e.json);
            if (ret != null && ret.noFault() == false) {
                new Report().Error(ClassName, "Execute", ret.getFault());
            }
        } catch (RuntimeException ex) {
            new Report().Error(ClassName, "Execute", e.json + ": " + ex);
        } finally {
            synchronized (locker) {
                running.remove(e);
                doneMs.add(System.currentTimeMillis() - e.startedAt);
                Dispatch();
            }
        }
    }

    /**
     * One line per waiting job, in queue order.
     */
    public ArrayString StatisticWating() {
        ArrayString ret = new ArrayString();
        long now = System.currentTimeMillis();
        synchronized (locker) {
            for (Entry w : waiting) {
                ret.Add("priority " + w.priority + ", overtaken " + w.escaped + "/" + MAX_ESCAPE + ", waiting "
                        + (now - w.queuedAt) + " ms: " + w.job.getClass().getSimpleName() + " " + w.json);
            }
        }
        return ret;
    }

    /**
     * One line per running job, in start order.
     */
    public ArrayString StatisticRunning() {
        ArrayString ret = new ArrayString();
        long now = System.currentTimeMillis();
        synchronized (locker) {
            for (Entry r : running) {
                ret.Add("priority " + r.priority + ", running " + (now - r.startedAt) + " ms: "
                        + r.job.getClass().getSimpleName() + " " + r.json);
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        synchronized (locker) {
            return ClassName + ": running " + running.size() + "/" + maxThreads + ", waiting " + waiting.size()
                    + ", done " + doneMs.size() + " (average " + AverageMs() + " ms), max escape " + MAX_ESCAPE;
        }
    }

    /**
     * The figures of toString as bars.
     */
    public String toSvg() {
        int r, w, d;
        long avg;
        synchronized (locker) {
            r = running.size();
            w = waiting.size();
            d = doneMs.size();
            avg = AverageMs();
        }
        int top = Math.max(1, Math.max(maxThreads, Math.max(w, d)));
        StringBuilder svg = new StringBuilder();
        svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"420\" height=\"110\">\n");
        Bar(svg, 10, "running " + r + "/" + maxThreads, r, top, "#c0392b");
        Bar(svg, 40, "waiting " + w, w, top, "#f39c12");
        Bar(svg, 70, "done " + d + " (average " + avg + " ms)", d, top, "#27ae60");
        svg.append("</svg>\n");
        return svg.toString();
    }

    private void Bar(StringBuilder svg, int y, String label, int value, int top, String color) {
        svg.append("<rect x=\"10\" y=\"").append(y).append("\" width=\"").append(200 * value / top)
                .append("\" height=\"20\" fill=\"").append(color).append("\"/>\n");
        svg.append("<text x=\"220\" y=\"").append(y + 15).append("\" font-size=\"12\">").append(label).append("</text>\n");
    }

    // called holding locker
    private long AverageMs() {
        long sum = 0;
        for (long ms : doneMs) {
            sum += ms;
        }
        return doneMs.isEmpty() ? 0 : sum / doneMs.size();
    }

    /**
     * Drops the durations kept for the figures; queued and running jobs stay.
     */
    public HubGeneric FreeRam() {
        synchronized (locker) {
            doneMs = new ArrayList<Long>();
        }
        return this;
    }
}
