/*
 * Limits queue work per account: each account id maps to a concurrent set of the item ids that are
 * running. submit adds the id before handing the work to the worker pool, and a finally block
 * removes it once handling ends. canRun and submit both read the set for the current account
 * through getConcurrentTaskSet, so they must run with a RequestContext for that account. When 15
 * tasks are running, or the item's id is already running, submit returns without running the item.
 */
package kd.isc.kem.core.queue;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 队列执行器管理器
 */
public class KemQueueWorkerMgr {

    private KemQueueWorkerMgr() {

    }

    /**
     * Keyed by account id. Each value is a thread-safe set, so worker threads can remove ids while
     * submitting threads add them.
     */
    private static final Map<String, Set<Long>> concurrentTaskSet = new ConcurrentHashMap<>();

    //当前同时执行任务的数量
    public static boolean canRun() {
        return getConcurrentTaskSet().size() < 15;
    }

    /**
     * 提交队列元素, 队列执行器
     *
     * @param item   队列元素
     * @param worker 队列执行器
     */
    public static void submit(KemQueueItem item, KemQueueExecutor worker) {

        Set<Long> taskSet = getConcurrentTaskSet();
        if (taskSet.size() >= 15) {
            return;
        }

        // Set.add returns false when the id is already present, so a second submit of the same
        // item while it runs is ignored.
        if (!taskSet.add(item.getId())) {//正在并发执行当前id的任务，跳过
            return;
        }

        // The set is captured from the submitting thread's account, so the finally block removes
        // the id from that same set without reading the RequestContext again.
        KemQueueThreadMgr.WORKER.submit(() -> {
            try {
                String queue = item.getQueue();
                String type = item.getType().toString();
                KemQueueConsumer consumer = KemQueueMgr.get().findConsumeByQueue(queue, type);
                // Nothing is handled when no consumer is registered for the queue and type, or
                // when the worker declines the item; the id is still released.
                if (consumer != null && worker.canHandle(item)) {
                    worker.handle(item, consumer);
                }
            } finally {
                taskSet.remove(item.getId());
            }
        }, 0);

    }

    public static Set<Long> getConcurrentTaskSet() {
        String accountId = RequestContext.get().getAccountId();
        Set<Long> taskSet = KemQueueWorkerMgr.concurrentTaskSet.get(accountId);
        if (taskSet == null) {
            // computeIfAbsent under the lock creates at most one set per account, so concurrent
            // first callers share the same set.
            synchronized (concurrentTaskSet) { //必须加锁
                taskSet = concurrentTaskSet.computeIfAbsent(accountId, k -> Sets.newConcurrentHashSet());
            }
        }
        return taskSet;
    }
}
