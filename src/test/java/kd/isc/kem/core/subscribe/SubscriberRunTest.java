/*
 * Runs whole subscriptions against the database through SubscriberManager.execute and checks what
 * they record: one kem_log row per run with its status, and one kem_nodelog row per node.
 * subscription() first builds a fresh data source, SDK event and subscription with one script
 * target. Condition rows and event parameter rows are then inserted directly with SQL. run() wraps
 * JSON data in a SubscribeInfo and executes it, and status() and nodes() read the results back by
 * instance id. The last test enters through EventConsumer.onMessage instead, which shapes the data
 * by the parameter tree before running or discards the message.
 */
package kd.isc.kem.core.subscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.id.ID;
import kd.isc.kem.KemTestSupport;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.model.MultiLangString;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.Event;
import kd.isc.kem.core.queue.KemQueueAcker;
import kd.isc.kem.core.queue.consumer.EventConsumer;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

/**
 * SubscriberManager.execute runs source, log, filter, log and targets, writing kem_log and
 * kem_nodelog; EventConsumer shapes SDK event data first. The licence check lies before this path.
 */
class SubscriberRunTest {

    /**
     * Numbering source so each subscription() call gets distinct data source, event and
     * subscription numbers.
     */
    private static final AtomicLong SEQ = new AtomicLong();

    /** A published SDK subscription with one script target: {eventId, dataSourceId, subId, n}. */
    private static long[] subscription(String matchScript, String targetScript) {
        // n is returned as the fourth element and used by info() to rebuild the event number
        // EV_RUN followed by n.
        long n = SEQ.incrementAndGet();
        String tag = "RUN" + n;
        long ds = KemTestSupport.dataSource("DS_" + tag, "self", 0);
        long ev = KemTestSupport.event("EV_" + tag, EventType.SDK.getCode(), ds);
        long sub = KemTestSupport.subscription("SUB_" + tag, ev, ds, Retry.NO_RETRY.getCode());
        // The match script is written straight into the subscription row and is checked alongside
        // any condition rows.
        KemTestSupport.sql("update t_kem_sub set fmatchscript_tag=? where fid=?", matchScript, sub);
        // The target config is JSON with targetType script and the script to run.
        KemTestSupport.target(sub, 1, "script", JacksonUtil.writeValueAsString(Map.of("targetType", "script", "script", targetScript)));
        return new long[] {ev, ds, sub, n};
    }

    /**
     * Writes one condition row: optional brackets, path, operator, value and a join flag. The test
     * below uses 1 for or and 0 for and.
     */
    private static void cond(long sub, int seq, String left, String name, String type, String value, String right, String andOr) {
        KemTestSupport.sql("insert into t_kem_sub_cond (fentryid,fid,fseq,fleftbracket,fparaname,fcondtype,fparavalue,frightbracket,fandor) values (?,?,?,?,?,?,?,?,?)",
                ID.genLongId(), sub, seq, left, name, type, value, right, andOr);
    }

    /**
     * Sequence for event parameter rows, shared by every prop call in this class and never reset.
     */
    private static int seq;

    /**
     * Adds one event parameter under parent pid (0 for top level) and returns its entry id so
     * nested parameters can name it as their parent.
     */
    private static long prop(long ev, long pid, String name, String type, boolean multi) {
        long id = ID.genLongId();
        KemTestSupport.sql("insert into t_kem_event_data (fentryid,fid,fseq,fpid,fparaname,fparatype,fismultivalue) values (?,?,?,?,?,?,?)",
                id, ev, ++seq, pid, name, type, multi ? "1" : "0");
        return id;
    }

    /**
     * s is the array from subscription(): event id, data source id, subscription id, tag number.
     * Each call generates a new instance id, which keys both log tables.
     */
    private static SubscribeInfo info(long[] s, Map<String, Object> data) {
        Event event = new Event(s[0], "EV_RUN" + s[3], s[1], EventType.SDK, new JsonHashMap(data));
        return new SubscribeInfo(ID.genLongId(), s[2], "SUB", event, new Date());
    }

    private static String status(SubscribeInfo info) {
        // get(0) expects execute to have written a kem_log row for this instance and fails
        // otherwise.
        return (String) KemTestSupport.rows("select fstatus from t_kem_log where fid=?", info.getSubInstanceId()).get(0).get("fstatus");
    }

    private static SubscribeInfo run(long[] s, String json) {
        SubscribeInfo info = info(s, JacksonUtil.readValue(json, JsonHashMap.class));
        SubscriberManager.execute(info);
        return info;
    }

    /** The run's node logs, by node type (source 1, filter 2, target 4). */
    private static List<Map<String, Object>> nodes(SubscribeInfo info) {
        // Ordering by node type puts source, filter and target at indexes 0, 1 and 2, which the
        // tests index into.
        return KemTestSupport.rows("select fnodetype,fstatus,finput_tag,foutput_tag,fmessage,fcost,fretryseq from t_kem_nodelog where flogid=? order by fnodetype",
                info.getSubInstanceId());
    }

    private static List<Object> types(List<Map<String, Object>> nodes) {
        return nodes.stream().map(it -> it.get("fnodetype")).collect(Collectors.toList());
    }

    @Test
    void scriptTargetRunWritesLogAndNodeLogs() {
        // The target reads its own kem_log row: Prepare while the targets run.
        long[] s = subscription("$data.n > 1", "var rows = bizQuery('kem_log', 'status', {id: $event.msgId}); return rows[0].status + ':' + $data.n");
        SubscribeInfo info = run(s, "{\"n\":2}");
        // Exactly one log row exists for this subscription, and status 1 marks a successful run.
        assertEquals(1, KemTestSupport.rows("select fid from t_kem_log where fsubid=?", s[2]).size());
        assertEquals("1", status(info));
        List<Map<String, Object>> nodes = nodes(info);
        assertEquals(List.of("1", "2", "4"), types(nodes));
        for (Map<String, Object> node : nodes) {
            assertEquals("1", node.get("fstatus"));
            // Every node of this first attempt is numbered 1.
            assertEquals(1, ((Number) node.get("fretryseq")).intValue());
            assertTrue(((Number) node.get("fcost")).longValue() >= 0);
        }
        assertTrue(((String) nodes.get(0).get("foutput_tag")).contains("\"n\":2"));
        assertTrue(((String) nodes.get(2).get("finput_tag")).contains("\"n\":2"));
        // The script's value is stored as JSON text, so a string result keeps its quotes; 0 is the
        // status read from the row during the run, then the value of n.
        assertEquals("\"0:2\"", nodes.get(2).get("foutput_tag"));
    }

    @Test
    void conditionRowsAndMatchScriptDecideWhetherTargetsRun() {
        // $data.n != 5 is the match script, checked in addition to the three condition rows below.
        long[] s = subscription("$data.n != 5", "return 'ran'");
        // ( n > <%1%> || s = 'zz' ) && s STARTS_WITH #{$data.p}
        cond(s[2], 1, "(", "$data.n", ">", "<%1%>", "", "1");
        cond(s[2], 2, "", "$data.s", "=", "'zz'", ")", "0");
        cond(s[2], 3, "", "$data.s", "STARTS_WITH", "#{$data.p}", "", "");
        // Status 1 means the targets ran; status 4 means the filter stopped the run. In the second
        // case, 0 > 1 fails but s is zz, so the bracket holds, and zz starts with z. In the third
        // case, the bracket holds but abc does not start with x.
        String[][] cases = {
            {"{\"n\":2,\"s\":\"abc\",\"p\":\"ab\"}", "1"},
            {"{\"n\":0,\"s\":\"zz\",\"p\":\"z\"}", "1"},
            // without the brackets this would pass: true || (false && false)
            {"{\"n\":2,\"s\":\"abc\",\"p\":\"x\"}", "4"},
            // the conditions hold, the match script does not
            {"{\"n\":5,\"s\":\"abc\",\"p\":\"ab\"}", "4"},
        };
        for (String[] c : cases) {
            SubscribeInfo info = run(s, c[0]);
            assertEquals(c[1], status(info), c[0]);
            // A target node row appears only when the run passed the filter.
            assertEquals("1".equals(c[1]) ? List.of("1", "2", "4") : List.of("1", "2"), types(nodes(info)), c[0]);
        }
    }

    @Test
    void multiLanguageValuesBecomeMultiLangStringsNestedAndInLists() {
        long[] s = subscription("", "return 1");
        // The mulilang parameters sit at top level, inside the lines struct array and as a
        // multi-value list; plain is a string parameter given the same kind of object value.
        prop(s[0], 0, "title", "mulilang", false);
        long lines = prop(s[0], 0, "lines", "struct", true);
        prop(s[0], lines, "name", "mulilang", false);
        prop(s[0], 0, "tags", "mulilang", true);
        prop(s[0], 0, "plain", "string", false);
        // Only object values under a mulilang parameter are expected to become MultiLangString.
        // The bare strings b and y stay strings, and plain's object is not converted.
        SubscribeInfo info = run(s, "{\"title\":{\"zh_CN\":\"T\",\"en_US\":\"Title\"},\"lines\":[{\"name\":{\"en_US\":\"a\"}},{\"name\":\"b\"}],"
                + "\"tags\":[{\"zh_CN\":\"x\"},\"y\"],\"plain\":{\"en_US\":\"p\"}}");
        assertEquals("1", status(info));
        // The conversion is seen on the event's data after the run, so execute changes that map
        // itself.
        JsonHashMap data = info.getEvent().getData();
        assertEquals("Title", assertInstanceOf(MultiLangString.class, data.get("title")).get("en_US"));
        List<?> lineList = (List<?>) data.get("lines");
        assertEquals("a", assertInstanceOf(MultiLangString.class, ((Map<?, ?>) lineList.get(0)).get("name")).get("en_US"));
        assertEquals("b", ((Map<?, ?>) lineList.get(1)).get("name"));
        List<?> tags = (List<?>) data.get("tags");
        assertInstanceOf(MultiLangString.class, tags.get(0));
        assertEquals("y", tags.get(1));
        assertFalse(data.get("plain") instanceof MultiLangString);
    }

    @Test
    void failingNodeRecordsItsMessageAndFailsTheRun() {
        // A match script reading an undefined variable fails the filter node, so the run gets
        // status 2 and no target node row is written.
        long[] filterFails = subscription("nosuch > 1", "return 1");
        SubscribeInfo info = run(filterFails, "{\"n\":1}");
        assertEquals("2", status(info));
        List<Map<String, Object>> nodes = nodes(info);
        assertEquals(List.of("1", "2"), types(nodes));
        assertEquals("2", nodes.get(1).get("fstatus"));
        assertTrue(((String) nodes.get(1).get("fmessage")).contains("undefined variable 'nosuch'"), nodes.toString());

        // A throwing target still leaves all three node rows; the target's row carries status 2
        // and the thrown text.
        long[] targetFails = subscription("", "throw 'boom ' + $data.n");
        info = run(targetFails, "{\"n\":1}");
        assertEquals("2", status(info));
        nodes = nodes(info);
        assertEquals(List.of("1", "2", "4"), types(nodes));
        assertEquals("2", nodes.get(2).get("fstatus"));
        assertTrue(((String) nodes.get(2).get("fmessage")).contains("boom 1"), nodes.toString());
    }

    @Test
    void eventConsumerShapesSdkDataByTheParameterTreeOrDiscardsTheItem() {
        long[] s = subscription("", "return $data");
        // The parameter tree is n as integer, and obj as a struct holding x as long.
        prop(s[0], 0, "n", "integer", false);
        long obj = prop(s[0], 0, "obj", "struct", false);
        prop(s[0], obj, "x", "long", false);
        List<String> acks = new ArrayList<>();
        // Records each outcome in order so the test can see whether the consumer acked, denied or
        // discarded.
        KemQueueAcker acker = new KemQueueAcker() {
            public void ack(long msgId) {
                acks.add("ack");
            }

            public void deny(long msgId, String errMsg) {
                acks.add("deny");
            }

            public void discard(long msgId, String errMsg) {
                acks.add("discard " + errMsg);
            }
        };
        // The good message carries numbers as strings, plus the undeclared keys extra and obj.y.
        SubscribeInfo good = info(s, JacksonUtil.readValue("{\"n\":\"7\",\"extra\":1,\"obj\":{\"x\":\"5\",\"y\":2}}", JsonHashMap.class));
        new EventConsumer().onMessage(good, ID.genLongId(), false, acker);
        assertEquals(List.of("ack"), acks);
        assertEquals("1", status(good));
        // The target returns $data, so its output shows the shaped data: strings converted to
        // numbers and undeclared keys dropped.
        assertEquals(Map.of("n", 7, "obj", Map.of("x", 5)), JacksonUtil.readValue((String) nodes(good).get(2).get("foutput_tag"), Map.class));

        // seven cannot become an integer, so the message is discarded with a format error before
        // execute runs, leaving no kem_log row for that instance.
        SubscribeInfo bad = info(s, JacksonUtil.readValue("{\"n\":\"seven\"}", JsonHashMap.class));
        new EventConsumer().onMessage(bad, ID.genLongId(), false, acker);
        assertEquals(2, acks.size());
        assertTrue(acks.get(1).startsWith("discard ") && acks.get(1).contains("event params format error"), acks.get(1));
        assertTrue(KemTestSupport.rows("select fid from t_kem_log where fid=?", bad.getSubInstanceId()).isEmpty());
    }
}
