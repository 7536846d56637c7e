/*
 * Tests how failed subscription targets are retried: automatically, through queue rows of type 3
 * that the "Action" consumer runs, and by hand, through SubscriberManager.retryTarget, retrySub
 * and retryQueue. Each test builds a data source, event and subscription through KemTestSupport,
 * adds script targets, and runs SubscriberManager.execute with a fresh instance id. It then checks
 * the results in the database: the run's status in t_kem_log, one t_kem_nodelog row per target
 * attempt, and the queued retry rows in t_kem_queue. Retry items are consumed directly with
 * consume(), so the tests do not wait for their scheduled time.
 */
package kd.isc.kem.core.subscribe.handler;

import static kd.isc.kem.KemTestSupport.rows;
import static kd.isc.kem.KemTestSupport.sql;
import static kd.isc.kem.KemTestSupport.target;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.id.ID;
import kd.isc.kem.KemTestSupport;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.EventServiceImpl;
import kd.isc.kem.core.queue.KemQueueMgr;
import kd.isc.kem.core.queue.impl.db.KemDbQueueAcker;
import kd.isc.kem.core.subscribe.SubscriberManager;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

/**
 * Automatic retries through the Action queue item and ActionConsumer; manual retries.
 */
class TargetRetryTest {

    /**
     * OK returns the event's field a, which is 5 for every run started by execute(); FAILS throws,
     * so its target fails each time it runs.
     */
    private static final String OK = "{\"targetType\":\"script\",\"script\":\"return $data.a\"}";
    private static final String FAILS = "{\"targetType\":\"script\",\"script\":\"throw 'down'\"}";

    @Test
    void failedTargetQueuesAnActionItemThatActionConsumerRetriesAlone() {
        // sub holds {subscription id, event id, data source id}, the order that subscription()
        // returns.
        long[] sub = subscription("AR1", Retry.RETRIES_3.getCode());
        long failing = target(sub[0], 1, "script", FAILS);
        long ok = target(sub[0], 2, "script", OK);
        long inst = execute(sub);
        // The test expects status "3" for a run with one failed and one succeeded target.
        assertEquals("3", logStatus(inst));
        // The failed target queues exactly one action row, whose delivery count is 2 and which is
        // scheduled about 60 seconds out.
        Map<String, Object> item = actionItems(sub[0], 1).get(0);
        assertDelay(item, 2, 60);

        // Switch the failing target's script to OK in the database so that the queued retry now
        // succeeds; the queued row itself still refers to the target.
        sql("update t_kem_sub_target set factionconfig_tag=? where fentryid=?", OK, failing);
        consume(item);
        // The first attempt keeps status 2, and the retry adds a second row with retryseq 2,
        // retrytype 0 and status 1.
        assertEquals("[{fretryseq=1, fretrytype=0, fstatus=2}, {fretryseq=2, fretrytype=0, fstatus=1}]", nodeLogs(inst, failing).toString());
        // The target that had already succeeded is not run again by the retry.
        assertEquals(1, nodeLogs(inst, ok).size());
        assertEquals("1", logStatus(inst));
        // The count stays at 1 because a successful retry queues no further row.
        actionItems(sub[0], 1);
    }

    @Test
    void retriesBackOffAndStopAfterTheThirdAndNoRetryQueuesNothing() {
        long[] sub = subscription("AR2", Retry.RETRIES_3.getCode());
        long failing = target(sub[0], 1, "script", FAILS);
        long inst = execute(sub);
        // Each pass consumes the newest row. Before pass seq there are seq-1 rows, and the row at
        // index seq-2 carries delivery count seq and a delay of 60 << (seq-2) seconds: 60, 120 and
        // 240 for seq 2, 3 and 4. Each failing consume queues the next row.
        for (int seq = 2; seq <= 4; seq++) {
            List<Map<String, Object>> items = actionItems(sub[0], seq - 1);
            assertDelay(items.get(seq - 2), seq, 60 << (seq - 2));
            consume(items.get(seq - 2));
        }
        // After the third retry fails no fourth row appears, so RETRIES_3 allows three retries.
        actionItems(sub[0], 3);
        // Four node logs: the first run plus three retries. The run then ends with status "2".
        assertEquals(4, nodeLogs(inst, failing).size());
        assertEquals("2", logStatus(inst));

        long[] noRetry = subscription("AR3", Retry.NO_RETRY.getCode());
        target(noRetry[0], 1, "script", FAILS);
        execute(noRetry);
        // With NO_RETRY a failed target queues no action row at all.
        actionItems(noRetry[0], 0);
    }

    @Test
    void manualRetriesRerunOneTargetOrTheWholeSubscriptionOrRepublish() {
        long[] sub = subscription("MR1", Retry.NO_RETRY.getCode());
        long failing = target(sub[0], 1, "script", FAILS);
        long ok = target(sub[0], 2, "script", OK);
        long inst = execute(sub);
        // The data handed to the manual retries: success true and a = 5.
        NodeOutput out = NodeOutput.of(true, new JsonHashMap().set("a", 5));

        sql("update t_kem_sub_target set factionconfig_tag=? where fentryid=?", OK, failing);
        SubscriberManager.retryTarget(inst, sub[0], out, failing, 2);
        // A manual retry of a target is logged with retrytype 1, unlike the automatic retries (0).
        assertEquals("[{fretryseq=1, fretrytype=0, fstatus=2}, {fretryseq=2, fretrytype=1, fstatus=1}]", nodeLogs(inst, failing).toString());
        assertEquals(1, nodeLogs(inst, ok).size());
        assertEquals("1", logStatus(inst));
        // Retrying a target id that the subscription does not have throws KemException.
        assertThrows(KemException.class, () -> SubscriberManager.retryTarget(inst, sub[0], out, ID.genLongId(), 2));

        // retrySub starts a new run of the whole subscription under a new instance id. That run is
        // found below as the only t_kem_log row of the subscription other than inst.
        SubscriberManager.retrySub(sub[0], out);
        List<Map<String, Object>> runs = rows("select fid from t_kem_log where fsubid=? and fid<>?", sub[0], inst);
        long newInst = ((Number) runs.get(0).get("fid")).longValue();
        assertEquals(1, runs.size());
        // Two rows of node type '4', one for each target; both succeed and output 5, since the
        // failing script was switched to OK.
        assertEquals("[{foutput_tag=5, fstatus=1}, {foutput_tag=5, fstatus=1}]",
                rows("select fstatus,foutput_tag from t_kem_nodelog where flogid=? and fnodetype='4'", newInst).toString());

        // In this setup, republishing through retryQueue is refused with the LicenseRefused error
        // code.
        KemException refused = assertThrows(KemException.class, () -> SubscriberManager.retryQueue(sub[0], out));
        assertEquals(KemCommonError.LicenseRefused.getCode(), refused.getErrorCode().getCode());
    }

    @Test
    void retryCountsEverySucceededTargetOfAWideSubscription() {
        long[] sub = subscription("MR2", Retry.NO_RETRY.getCode());
        long failing = target(sub[0], 0, "script", FAILS);
        for (int seq = 1; seq <= 11; seq++) {
            target(sub[0], seq, "script", OK);
        }
        long inst = execute(sub);
        sql("update t_kem_sub_target set factionconfig_tag=? where fentryid=?", OK, failing);
        SubscriberManager.retryTarget(inst, sub[0], NodeOutput.of(true, new JsonHashMap().set("a", 5)), failing, 2);
        assertEquals("1", logStatus(inst));
    }

    /**
     * Checks that a queued row is the seq-th delivery and is scheduled about seconds from now. The
     * window (seconds-15, seconds+10] allows for time spent between queueing and checking; for 60
     * the delay must be above 45,000 ms and at most 70,000 ms.
     */
    private static void assertDelay(Map<String, Object> item, int seq, int seconds) {
        assertEquals(seq, ((Number) item.get("fdeliverycount")).intValue());
        long delay = ((Date) item.get("fscheduletime")).getTime() - System.currentTimeMillis();
        assertTrue(delay > (seconds - 15) * 1000L && delay <= (seconds + 10) * 1000L, "delay " + delay);
    }

    /**
     * Runs a queued row through the consumer registered for the row's queue under "Action",
     * passing the row's JSON as a TargetRetryModel along with its id. Afterwards the row must not
     * be left in status E1.
     */
    private static void consume(Map<String, Object> item) {
        long msgId = ((Number) item.get("fid")).longValue();
        KemQueueMgr.get().findConsumeByQueue((String) item.get("fqueue"), "Action")
                .onMessage(JacksonUtil.readValue((String) item.get("fdata"), TargetRetryModel.class), msgId, true, new KemDbQueueAcker());
        assertTrue(rows("select fid from t_kem_queue where fid=? and fstatus='E1'", msgId).isEmpty());
    }

    private static List<Map<String, Object>> actionItems(long subId, int count) {
        // Ordered by delivery count, so index i holds the (i+2)-th delivery. The assertion on
        // count also serves as a check when callers ignore the returned list.
        List<Map<String, Object>> items = rows("select fid,fqueue,fdata,fdeliverycount,fscheduletime from t_kem_queue where fsubid=? and ftype=3 order by fdeliverycount", subId);
        assertEquals(count, items.size());
        return items;
    }

    private static List<Map<String, Object>> nodeLogs(long inst, long targetId) {
        // Ordered by retryseq so that the toString comparisons in the tests are stable.
        return rows("select fstatus,fretryseq,fretrytype from t_kem_nodelog where flogid=? and fnodeid=? order by fretryseq", inst, targetId);
    }

    private static String logStatus(long inst) {
        // get(0) throws when the instance has no log row, that is, when the run was never logged.
        return (String) rows("select fstatus from t_kem_log where fid=?", inst).get(0).get("fstatus");
    }

    /**
     * The number keeps the DS_, EV_ and SUB_ codes of each test apart. The event is of SDK type,
     * and its data source's third argument is 0.
     */
    private static long[] subscription(String number, int retry) {
        long ds = KemTestSupport.dataSource("DS_" + number, "self", 0);
        long ev = KemTestSupport.event("EV_" + number, EventType.SDK.getCode(), ds);
        return new long[]{KemTestSupport.subscription("SUB_" + number, ev, ds, retry), ev, ds};
    }

    private static long execute(long[] sub) {
        // A new instance id for each run; the event carries the data {a=5} that the OK script
        // returns.
        long inst = ID.genLongId();
        SubscriberManager.execute(new SubscribeInfo(inst, sub[0], "SUB", EventServiceImpl.getEvent(sub[1], sub[2], Map.of("a", 5)), new Date()));
        return inst;
    }
}
