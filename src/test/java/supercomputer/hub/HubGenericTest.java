/*
 * Checks a job hub by queuing jobs that each block on one shared semaphore, so the test decides
 * when every job ends and can look at the hub while it is full. Each job appends its name to
 * started as it starts and keeps running and peak counts of how many jobs are live at once. The
 * tests then compare that start order and the peak with the hub's thread cap, its waiting and
 * running reports, its text and SVG summaries, and its priority and escape rules.
 */
package supercomputer.hub;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import gbase.InfoRet;
import gbase.Json;

class HubGenericTest
{
    private final List<String> started = new CopyOnWriteArrayList<>();
    private final Semaphore gate = new Semaphore(0);
    /**
     * peak keeps the highest value running ever reached, so the final check can prove that no more
     * than MaxThreads jobs were live at any moment.
     */
    private final AtomicInteger running = new AtomicInteger(), peak = new AtomicInteger();

    /* Each job notes its name when it starts, then holds its thread until the gate lets it end. */
    private final HubJobInterface job = json -> {
        started.add(json.Get("name"));
        peak.accumulateAndGet(running.incrementAndGet(), Math::max);
        // The 30 second limit lets a job end even if the gate is never released; an interrupt is
        // ignored and the job still finishes and returns.
        try { gate.tryAcquire(30, TimeUnit.SECONDS); } catch (InterruptedException e) { }
        running.decrementAndGet();
        return new InfoRet();
    };

    private void add(HubGeneric hub, String name, int priority)
    {
        Json j = new Json();
        j.Add("name", name);
        assertTrue(hub.AddJob(job, j, (byte) priority).noFault());
    }

    /**
     * Polls up to 300 times at 50 ms, about 15 seconds, then returns the condition's last value,
     * so a caller's assertTrue fails instead of hanging.
     */
    static boolean waitFor(BooleanSupplier c) throws InterruptedException
    {
        for (int i = 0; i < 300 && !c.getAsBoolean(); i++)
            Thread.sleep(50);
        return c.getAsBoolean();
    }

    @Test
    void runsAtMostMaxThreadsAndReportsThem() throws Exception
    {
        HubGeneric hub = new HubGeneric();
        int max = hub.MaxThreads();
        for (int i = 0; i < max + 2; i++)
            add(hub, "j" + i, 1);
        assertTrue(waitFor(() -> started.size() == max));
        // The pause gives the hub time to start a job past its cap, which the next assertion would
        // then catch in started.
        Thread.sleep(300);
        assertEquals(max, started.size());
        assertEquals(max, hub.StatisticRunning().Size());
        assertEquals(2, hub.StatisticWating().Size());
        // The oldest waiting job is expected first: with MaxThreads 4, jobs j0 to j3 run and j4
        // heads the list, quoted as in the Json text.
        assertTrue(hub.StatisticWating().Get(0).contains("\"j" + max + "\""), hub.StatisticWating().Get(0));
        assertTrue(hub.toString().contains("running " + max + "/" + max + ", waiting 2"), hub.toString());
        assertTrue(hub.toSvg().startsWith("<svg") && hub.toSvg().contains("waiting 2"), hub.toSvg());
        // 1000 permits are enough for every job here, so any job reaching the gate later passes it
        // at once.
        gate.release(1000);
        assertTrue(waitFor(() -> hub.toString().contains("done " + (max + 2))), hub.toString());
        assertEquals(max, peak.get());
        assertTrue(hub.FreeRam().toString().contains("running 0/" + max + ", waiting 0, done 0"));
    }

    /* Higher priority first, oldest first among equals; a job overtaken MaxEscape times runs next. */
    @Test
    void priorityOrderBoundedByMaxEscape() throws Exception
    {
        HubGeneric hub = new HubGeneric();
        int max = hub.MaxThreads(), escape = hub.MaxEscape();
        // Filling every thread with priority 0 jobs makes all jobs added afterwards wait in the
        // queue.
        for (int i = 0; i < max; i++)
            add(hub, "busy", 0);
        assertTrue(waitFor(() -> started.size() == max));
        add(hub, "low", 0);
        add(hub, "mid", 5);
        for (int i = 0; i < escape + 2; i++)
            add(hub, "high" + i, 9);
        // One permit per round ends one job, and waiting for the count to reach n makes sure
        // exactly one queued job started before the next release; there are escape + 4 queued
        // jobs: low, mid and escape + 2 highs.
        for (int k = 1; k <= escape + 4; k++)
        {
            int n = max + k;
            gate.release(1);
            assertTrue(waitFor(() -> started.size() == n));
        }
        gate.release(1000);
        List<String> order = started.subList(max, started.size());
        for (int i = 0; i < escape; i++)
            assertEquals("high" + i, order.get(i), order.toString());
        // With escape 3, high0 to high2 start first; by then low and mid have each been overtaken
        // 3 times, so they run next, low first as the older, then high3 and high4.
        assertEquals(List.of("low", "mid", "high" + escape, "high" + (escape + 1)),
            order.subList(escape, escape + 4));
    }
}
