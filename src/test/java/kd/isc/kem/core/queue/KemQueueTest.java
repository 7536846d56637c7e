/*
 * Tests the database queue built on t_kem_queue and t_kem_queue_worker. The two ordered tests run
 * first: test 1 starts the service through KemServiceStater, and test 2 relies on the checkers
 * scheduled by that start. The unordered tests then publish items or insert queue rows directly,
 * and poll row status with waitFor until the loader, consumers, cron handling or broadcast notice
 * move them on. queueRow and row read and write the rows, and minutesAgo backdates times.
 */
package kd.isc.kem.core.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.context.RequestContext;
import kd.bos.db.RequestContextInfo;
import kd.bos.id.ID;
import kd.isc.kem.KemTestSupport;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.core.event.CronEvent;
import kd.isc.kem.core.event.Event;
import kd.isc.kem.core.event.EventServiceImpl;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.core.queue.consumer.CronConsumer;
import kd.isc.kem.core.queue.impl.db.KemDbQueueAcker;
import kd.isc.kem.core.queue.impl.db.KemDbQueueLoader;
import kd.isc.kem.core.queue.impl.db.KemDbQueueMgr;
import kd.isc.kem.core.queue.impl.db.KemDbQueueNotifier;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;
import kd.isc.kem.core.task.KemServiceStater;

/**
 * The database queue: start, delivery to each consumer, cron events, the broadcast notice and the
 * worker checks. The start runs first, as the queue's timers count from it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KemQueueTest {

    @Test
    @Order(1)
    void startRunsTheLoaderPollAndTheHeartbeat() {
        // This subscription exists before the service starts, so the queued item has something to
        // run against.
        long ds = KemTestSupport.dataSource("DS_Q_START", "self", 0);
        KemTestSupport.subscription("SUB_Q_START", KemTestSupport.event("EV_Q_START", EventType.SDK.getCode(), ds), ds, Retry.NO_RETRY.getCode());
        long msgId = ID.genLongId();
        // The item is due now, carries this host's tag and has no delivery host yet, so the first
        // poll after the start should pick it up.
        queueRow(msgId, KemQueueType.None, "C1", new Date(), KemQueueUtil.getHostTag(), null, null);

        new KemServiceStater().start();

        waitFor(() -> "F1".equals(row(msgId).get("fstatus")), 10);
        // The worker id also determines the host name recorded by the heartbeat.
        long workerId = KemDbQueueMgr.getLoader().getId();
        waitFor(() -> !KemTestSupport.rows("select fid from t_kem_queue_worker where fid=?", workerId).isEmpty(), 5);
        Map<String, Object> worker = KemTestSupport.rows("select fhost from t_kem_queue_worker where fid=?", workerId).get(0);
        assertEquals(KemQueueUtil.getHostName(workerId), worker.get("fhost"));
        // The delivery host written on the item is the host of the loader's worker row.
        assertEquals(worker.get("fhost"), row(msgId).get("fdeliveryhost"));
    }

    @Test
    @Order(2)
    void offlineWorkerRowsGoBackAndLongRunningRowsTimeOut() {
        long staleWorker = ID.genLongId();
        String staleHost = KemQueueUtil.getHostName(staleWorker);
        Date now = new Date();
        // This worker's last activity is 31 minutes ago, so the checkers treat it as offline.
        KemTestSupport.sql("insert into t_kem_queue_worker (fid,fhost,factiveat) values (?,?,?)", staleWorker, staleHost, minutesAgo(31));
        long orphan = ID.genLongId();
        // The item is held by the offline worker's host and is scheduled an hour ahead. It is
        // expected back at C1, not run.
        queueRow(orphan, KemQueueType.None, "R1", new Date(now.getTime() + 3_600_000), KemQueueUtil.getHostTag(), staleHost, now);
        long stuck = ID.genLongId();
        // Started 31 minutes ago on an unknown host, this item is expected to time out to T1.
        queueRow(stuck, KemQueueType.None, "R1", now, KemQueueUtil.getHostTag(), KemQueueUtil.getHostName(ID.genLongId()), minutesAgo(31));
        long recent = ID.genLongId();
        // At 29 minutes this item must stay R1, so the timeout falls between 29 and 31 minutes.
        queueRow(recent, KemQueueType.None, "R1", now, KemQueueUtil.getHostTag(), KemQueueUtil.getHostName(ID.genLongId()), minutesAgo(29));
        // Makes sure this account's loader exists, so its worker row is kept while the stale one
        // is removed.
        KemDbQueueMgr.getLoader();

        // the checkers' first run comes 30 s after the start
        waitFor(() -> "C1".equals(row(orphan).get("fstatus")) && "T1".equals(row(stuck).get("fstatus")), 40);
        // The offline worker's row is deleted, and the loader's own worker row remains.
        assertTrue(KemTestSupport.rows("select fid from t_kem_queue_worker where fid=?", staleWorker).isEmpty());
        assertFalse(KemTestSupport.rows("select fid from t_kem_queue_worker where fid=?", KemDbQueueMgr.getLoader().getId()).isEmpty());
        assertEquals("R1", row(recent).get("fstatus"));
    }

    @Test
    void threadsOfOneAccountShareTheLoaderTheFirstCreates() throws Exception {
        // lockObject is the static monitor that getLoader creates loaders under.
        Field lock = KemDbQueueMgr.class.getDeclaredField("lockObject");
        lock.setAccessible(true);
        List<FutureTask<KemDbQueueLoader>> loaders = new ArrayList<>();
        // both threads find no loader of the account and wait for the lock
        synchronized (lock.get(null)) {
            for (int i = 0; i < 2; i++) {
                FutureTask<KemDbQueueLoader> loader = new FutureTask<>(() -> {
                    // Both threads switch to the same new account, kem_race, which has no loader
                    // yet.
                    try (AutoCloseable race = new RequestContextInfo(RequestContext.get().getTenantId(), "kem_race").setupThreadRequestContext()) {
                        return KemDbQueueMgr.getLoader();
                    }
                });
                Thread thread = new Thread(loader);
                thread.start();
                // Waiting for BLOCKED before starting the next thread ensures both are queued on
                // the lock when it is released.
                waitFor(() -> thread.getState() == Thread.State.BLOCKED, 5);
                loaders.add(loader);
            }
        }
        // get waits for both threads. One shared instance shows the second thread used the loader
        // the first one made.
        assertSame(loaders.get(0).get(), loaders.get(1).get());
    }

    @Test
    void publishedEventRunsTheSubscriptionOrFailsWithTheReason() {
        long ds = KemTestSupport.dataSource("DS_Q_EV", "self", 0);
        long eventId = KemTestSupport.event("EV_Q_EV", EventType.SDK.getCode(), ds);
        long published = KemTestSupport.subscription("SUB_Q_EV", eventId, ds, Retry.NO_RETRY.getCode());
        long draft = KemTestSupport.subscription("SUB_Q_EV_A", eventId, ds, Retry.NO_RETRY.getCode());
        // Status A keeps this subscription from counting as published.
        KemTestSupport.sql("update t_kem_sub set fstatus='A' where fid=?", draft);

        long ok = publishEvent(eventId, ds, published);
        long unpublished = publishEvent(eventId, ds, draft);
        // A freshly generated id matches no subscription at all.
        long missing = publishEvent(eventId, ds, ID.genLongId());

        waitFor(() -> "F1".equals(row(ok).get("fstatus")), 5);
        // publishEvent uses one id as both the queue message id and the sub-instance id, so the
        // two match.
        assertEquals(ok, ((Number) row(ok).get("fsubinstanceid")).longValue());
        assertEquals(1, KemTestSupport.rows("select fid from t_kem_log where fid=? and fsubid=?", ok, published).size());
        for (long id : new long[]{unpublished, missing}) {
            waitFor(() -> "E1".equals(row(id).get("fstatus")), 5);
            // Both the unpublished and the missing subscription fail with the same combined
            // message.
            assertTrue(((String) row(id).get("ferrmsg")).contains("does not exist or subscription is not published"));
        }
    }

    @Test
    void dueCronRunsAndQueuesItsNextOccurrenceUntilStopped() {
        long ds = KemTestSupport.dataSource("DS_Q_CRON", "self", 0);
        long subId = KemTestSupport.subscription("SUB_Q_CRON", KemTestSupport.event("EV_Q_CRON", EventType.SDK.getCode(), ds), ds, Retry.NO_RETRY.getCode());
        // The expression fires every second. The flag true starts the schedule, and the returned
        // instance id is the first queued run.
        long first = KemEventFactory.getEventService()
                .publishCronEvent(subId, "SUB_Q_CRON", "* * * * * ?", Collections.singletonMap("k", "v"), true).get(0).getSubInstanceId();

        waitFor(() -> {
            // Forcing a poll on each check avoids waiting for the loader's own interval.
            KemQueueThreadMgr.MAIN.runAhead(KemDbQueueMgr.getLoader(), 0);
            return "F1".equals(row(first).get("fstatus"));
        }, 8);
        assertEquals(first, ((Number) row(first).get("fsubinstanceid")).longValue());
        assertEquals(1, KemTestSupport.rows("select fid from t_kem_log where fid=?", first).size());
        List<Map<String, Object>> next = KemTestSupport.rows("select fid,fscheduletime from t_kem_queue where fsubid=? and fstatus='C1'", subId);
        assertEquals(1, next.size());
        assertTrue(((Number) next.get(0).get("fid")).longValue() != first);
        long started = ((Date) row(first).get("fstarttime")).getTime();
        // Although the expression fires every second, the next occurrence is scheduled at least 30
        // s after the run started.
        assertTrue(((Date) next.get(0).get("fscheduletime")).getTime() >= started + 30_000);

        // Calling with false removes pending C1 occurrences and leaves the finished run at F1.
        KemEventFactory.getEventService().publishCronEvent(subId, "SUB_Q_CRON", "* * * * * ?", null, false);
        assertTrue(KemTestSupport.rows("select fid from t_kem_queue where fsubid=? and fstatus='C1'", subId).isEmpty());
        assertEquals("F1", row(first).get("fstatus"));

        long bad = ID.genLongId();
        // The row carries another host's tag and is R1, so only the direct consumer call below
        // acts on it.
        queueRow(bad, KemQueueType.Cron, "R1", new Date(), "other-" + KemQueueUtil.getHostTag(), null, new Date());
        // The invalid expression "no cron" makes the consumer mark the row E1, with the expression
        // in the error text.
        new CronConsumer().onMessage(new CronEvent(subId, "SUB_Q_CRON", "no cron", new Date(), true, null), bad, false, new KemDbQueueAcker());
        assertEquals("E1", row(bad).get("fstatus"));
        assertTrue(((String) row(bad).get("ferrmsg")).contains("no cron"));
    }

    @Test
    void actionAndNoneItemsReachTheirConsumers() {
        long ds = KemTestSupport.dataSource("DS_Q_ACT", "self", 0);
        long eventId = KemTestSupport.event("EV_Q_ACT", EventType.SDK.getCode(), ds);
        long subId = KemTestSupport.subscription("SUB_Q_ACT", eventId, ds, Retry.NO_RETRY.getCode());
        long instance = ID.genLongId();
        SubscribeInfo info = new SubscribeInfo(instance, subId, "SUB_Q_ACT", EventServiceImpl.getEvent(eventId, ds, null), new Date());
        long action = ID.genLongId();
        long none = ID.genLongId();
        // The action item carries a retry model for a random target id, so its consumer fails
        // while keeping the instance id.
        KemQueueFactory.getQueue("EV_Q_ACT").publish(action, "EV_Q_ACT", KemQueueType.Action, KemQueuePriority.Normal, new Date(), 1,
                new TargetRetryModel(info, ID.genLongId(), 1, action, "t"), subId, instance, "retry");
        // The none item carries a plain string and sub-instance 0, and is only expected to finish
        // at F1.
        KemQueueFactory.getQueue("EV_Q_ACT").publish(none, "EV_Q_ACT", KemQueueType.None, KemQueuePriority.Normal, new Date(), 1,
                "plain", subId, 0, "none");

        waitFor(() -> "E1".equals(row(action).get("fstatus")) && "F1".equals(row(none).get("fstatus")), 5);
        assertTrue(((String) row(action).get("ferrmsg")).contains("does not exist or has deleted"));
        assertEquals(instance, ((Number) row(action).get("fsubinstanceid")).longValue());
    }

    @Test
    void broadcastNoticeRunsOnlyADueItemOfThisHostTag() throws InterruptedException {
        // the poll runs now and, finding nothing due, waits 300 s: only the notice can run the item
        KemQueueThreadMgr.MAIN.runAhead(KemDbQueueMgr.getLoader(), 0);
        // The pause lets the forced poll finish and begin its wait before the rows are inserted.
        Thread.sleep(500);
        Date now = new Date();
        long due = ID.genLongId();
        long otherTag = ID.genLongId();
        long later = ID.genLongId();
        queueRow(due, KemQueueType.None, "C1", now, KemQueueUtil.getHostTag(), null, null);
        queueRow(otherTag, KemQueueType.None, "C1", now, "other-" + KemQueueUtil.getHostTag(), null, null);
        // Of the three rows, only due is both due now and tagged for this host.
        queueRow(later, KemQueueType.None, "C1", new Date(now.getTime() + 3_600_000), KemQueueUtil.getHostTag(), null, null);
        String tenant = RequestContext.get().getTenantId();
        String account = RequestContext.get().getAccountId();

        for (long id : new long[]{otherTag, later, due}) {
            // The notices are sent in an order that puts due last, so the other two are rejected
            // first.
            KemDbQueueNotifier.broadcastNotify(tenant, account, id);
        }
        waitFor(() -> "F1".equals(row(due).get("fstatus")), 5);
        assertEquals("C1", row(otherTag).get("fstatus"));
        assertEquals("C1", row(later).get("fstatus"));
    }

    /**
     * Puts the event on its queue as EventServiceImpl.publish does after the licence check.
     */
    private static long publishEvent(long eventId, long ds, long subId) {
        // One id serves as both the queue message id and the subscription instance id.
        long subInstanceId = ID.genLongId();
        Date date = new Date();
        Event event = EventServiceImpl.getEvent(eventId, ds, Collections.singletonMap("a", 1));
        SubscribeInfo subInfo = new SubscribeInfo(subInstanceId, subId, "SUB_" + subId, event, date);
        // The last argument is the event number and the event type joined by a colon.
        KemQueueFactory.getQueue(event.getEventNumber()).publish(subInstanceId, event.getEventNumber(), KemQueueType.Event,
                KemQueuePriority.Normal, date, 1, subInfo, subId, subInstanceId, event.getEventNumber() + ":" + event.getEventType());
        return subInstanceId;
    }

    private static void queueRow(long id, KemQueueType type, String status, Date scheduleTime, String tag, String host, Date start) {
        // Inserts a raw queue row with fixed queue name, priority, subscription 1 and a delivery
        // count of zero, so tests can set any status, schedule, tag, host and start time.
        KemTestSupport.sql("insert into t_kem_queue (fid,ftype,fqueue,fdata,fstatus,fpriority,fscheduletime,fdeliverycount,fqueuetag,fsubid,fdeliveryhost,fstarttime)"
                        + " values (?,?,'T3',?,?,5,?,0,?,1,?,?)",
                id, type.getCode(), "item " + id, status, scheduleTime, tag, host, start);
    }

    private static Map<String, Object> row(long id) {
        // get(0) throws if the row is gone, so each caller expects the row to exist.
        return KemTestSupport.rows("select fstatus,ferrmsg,fsubinstanceid,fdeliveryhost,fstarttime from t_kem_queue where fid=?", id).get(0);
    }

    private static Date minutesAgo(int minutes) {
        return new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes));
    }

    /**
     * Checks the condition, then sleeps 100 ms between checks. It fails the test once the deadline
     * passes, so the longest wait is about seconds plus one sleep.
     */
    private static void waitFor(BooleanSupplier condition, int seconds) {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "not reached within " + seconds + " s");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the unchecked exception ends the wait.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }
}
