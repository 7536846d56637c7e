package kd.isc.kem.core.queue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.core.config.ConfigMgr;

/**
 * 队列线程池. MAIN runs the loader and the timers with ConfigMgr.MAX_MAIN_THREAD threads; WORKER runs
 * the queue items. A task runs with a copy of the request context of the code that submitted it.
 */
public class KemQueueThreadMgr {

    private static final Log log = LogFactory.getLog(KemQueueThreadMgr.class);

    public static final KemQueueThreadMgr MAIN = new KemQueueThreadMgr("kem-queue-main", () -> ConfigMgr.MAX_MAIN_THREAD);

    /**
     * As many threads as KemQueueWorkerMgr lets one account run at once.
     */
    public static final KemQueueThreadMgr WORKER = new KemQueueThreadMgr("kem-queue-worker", () -> 15);

    private final ScheduledThreadPoolExecutor pool;
    private final IntSupplier poolSize;

    /**
     * The planned, not yet started run of each task, so runAhead can move it.
     */
    private final Map<Runnable, Planned> pending = new ConcurrentHashMap<>();

    private KemQueueThreadMgr(String name, IntSupplier poolSize) {
        this.poolSize = poolSize;
        AtomicInteger seq = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        this.pool = new ScheduledThreadPoolExecutor(poolSize.getAsInt(), factory);
    }

    /**
     * Runs the task after delaySeconds.
     *
     * @return the planned run time in ms
     */
    public long submit(Runnable task, int delaySeconds) {
        return schedule(task, RequestContext.get().copy(), delaySeconds);
    }

    /**
     * Brings the planned run of the task forward to delaySeconds from now, if it is planned later
     * than that. A task that is not waiting is left alone.
     */
    public synchronized void runAhead(Runnable task, int delaySeconds) {
        Planned p = pending.get(task);
        if (p == null || p.runAt <= System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(delaySeconds)) {
            return;
        }
        if (pending.remove(task, p) && p.future.cancel(false)) {
            schedule(task, p.ctx, delaySeconds);
        }
    }

    /**
     * The plan is recorded before the run is scheduled, so a task that runs at once and plans its
     * next run is not overwritten by this one.
     */
    private synchronized long schedule(Runnable task, RequestContext ctx, int delaySeconds) {
        int size = poolSize.getAsInt();
        if (pool.getCorePoolSize() != size) {
            pool.setCorePoolSize(size);
        }
        long delayMs = TimeUnit.SECONDS.toMillis(Math.max(delaySeconds, 0));
        Planned p = new Planned(task, ctx, System.currentTimeMillis() + delayMs);
        pending.put(task, p);
        p.future = pool.schedule(() -> run(p), delayMs, TimeUnit.MILLISECONDS);
        return p.runAt;
    }

    private void run(Planned p) {
        pending.remove(p.task, p);
        RequestContext previous = RequestContext.get();
        RequestContext.set(p.ctx);
        try {
            p.task.run();
        } catch (Throwable e) {
            log.error("KEM-queue task failed: " + e.getMessage(), e);
        } finally {
            RequestContext.set(previous);
        }
    }

    private static class Planned {
        private final Runnable task;
        private final RequestContext ctx;
        private final long runAt;
        private ScheduledFuture<?> future;

        Planned(Runnable task, RequestContext ctx, long runAt) {
            this.task = task;
            this.ctx = ctx;
            this.runAt = runAt;
        }
    }
}
