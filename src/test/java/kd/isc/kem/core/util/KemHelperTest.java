/*
 * Tests KemHelper's subscriptions for process flows and SubOperateEventUtil's operation-event
 * bindings, which are kept per database link in ConnectionFactory. The first two tests go through
 * the lifecycle of a flow subscription: create (a t_kem_sub row, one "pbc" target and, for entity
 * events, a binding), the refusals of a bad request, unsubmit, create again, and delete. Other
 * tests cover the nested example that getEventExample builds from an event's parameter rows,
 * attach and detach reporting one error for each subscription, and a second run of the schema
 * script. The private helpers insert the link, flow, event and parameter rows these calls read.
 */
package kd.isc.kem.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.kem.KemTestSupport;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.model.SubscribeDto;
import kd.isc.kem.common.util.JacksonUtil;

/**
 * Subscriptions of process flows (PBC) and the operation-event bindings at the connector.
 */
class KemHelperTest {

    @Test
    void createSubscribeByPbcSavesBindsAndSubmitsOnceThenUnsubmitsAndDeletes() {
        // The data source is tied to this link, so the event's binding is registered under it.
        long link = link("L23");
        long ds = KemTestSupport.dataSource("DS23", "self", link);
        // The operation list has an empty entry and a repeated save. The binding below is compared
        // as a set, which shows that the empty entry is dropped and that save and audit both
        // remain.
        long eventId = entityEvent("EV23", ds, "save,,audit,save");
        // Parameter tree: struct bill with child billno, plus top-level qty. The binding's
        // "requires" becomes {bill={billno=1}, qty=1}: one nested map for each struct and 1 for
        // each leaf.
        long rootId = param(eventId, 0, "bill", "struct", false, null);
        param(eventId, rootId, "billno", "string", false, null);
        param(eventId, 0, "qty", "integer", false, null);
        long flow = flow("F23");
        // The request names the flow by id, but the event and data source by their numbers.
        SubscribeDto dto = new SubscribeDto(flow, "EV23", "DS23", Retry.RETRIES_3);

        long subId = KemHelper.createSubscribeByPbc(dto);

        Map<String, Object> sub = KemTestSupport.rows("select * from t_kem_sub where fid=?", subId).get(0);
        // A flow subscription is saved with source type "2", the flow id as its source id, status
        // "B" and the requested retry code.
        assertEquals("2", sub.get("fsrcsubtype"));
        assertEquals(flow, ((Number) sub.get("fsrcsubid")).longValue());
        assertEquals("B", sub.get("fstatus"));
        assertEquals(Retry.RETRIES_3.getCode(), ((Number) sub.get("fretry")).intValue());
        // Joins the action type table to read the target's action type number.
        List<Map<String, Object>> targets = KemTestSupport.rows("select a.fnumber, t.factionconfig_tag from t_kem_sub_target t"
                + " join t_kem_actiontype a on a.fid=t.factiontype where t.fid=?", subId);
        assertEquals(1, targets.size());
        assertEquals("pbc", targets.get(0).get("fnumber"));
        JsonNode config = JacksonUtil.readTree((String) targets.get(0).get("factionconfig_tag"));
        // The target's action config holds the flow id under pbc_flow and the flow's number.
        assertEquals(flow, config.get("pbc_flow").asLong());
        assertEquals("F23", config.get("number").asText());

        // Bindings are keyed by subscription id; the entity comes from the event's business object
        // number set by entityEvent.
        Map<String, Object> binding = ConnectionFactory.getEventBindings(link).get(subId);
        assertEquals("bd_bill", binding.get("entity"));
        assertEquals(new HashSet<>(Arrays.asList("save", "audit")), new HashSet<>((List<?>) binding.get("operations")));
        assertEquals(Map.of("bill", Map.of("billno", 1), "qty", 1), binding.get("requires"));

        // A second create while the subscription is in status "B" is refused rather than
        // duplicated.
        KemException twice = assertThrows(KemException.class, () -> KemHelper.createSubscribeByPbc(dto));
        assertTrue(twice.getMessage().contains("订阅发布失败"), twice.getMessage());

        // Unsubmit sets status "A" and removes the binding, but keeps the row.
        KemHelper.unSubmitSubscribeByPbc(dto);
        assertEquals("A", KemTestSupport.rows("select fstatus from t_kem_sub where fid=?", subId).get(0).get("fstatus"));
        assertFalse(ConnectionFactory.getEventBindings(link).containsKey(subId));

        // status A again: the same record is reused, bound and submitted anew
        assertEquals(subId, KemHelper.createSubscribeByPbc(dto));
        assertTrue(ConnectionFactory.getEventBindings(link).containsKey(subId));
        // Delete removes both the row and the binding.
        KemHelper.deleteSubscribeByPbc(dto);
        assertTrue(KemTestSupport.rows("select fid from t_kem_sub where fid=?", subId).isEmpty());
        assertFalse(ConnectionFactory.getEventBindings(link).containsKey(subId));
    }

    @Test
    void createSubscribeByPbcRefusesUnknownFlowUnknownOrDisabledEventAndRollsBackAFailedBinding() {
        long link = link("L23R");
        long ds = KemTestSupport.dataSource("DS23R", "self", link);
        long flow = flow("F23R");
        long disabled = KemTestSupport.event("EV23R_OFF", EventType.SDK.getCode(), ds);
        KemTestSupport.sql("update t_kem_event set fenable='0' where fid=?", disabled);
        entityEvent("EV23R_NOPARAM", ds, "save");

        // The flow id here is unknown and the event is disabled, yet the flow is reported, so the
        // flow is checked before the event.
        assertRefused(new SubscribeDto(ID.genLongId(), "EV23R_OFF", "DS23R", Retry.NO_RETRY), "pbc flow def");
        assertRefused(new SubscribeDto(flow, "EV23R_NONE", "DS23R", Retry.NO_RETRY), "EV23R_NONE” not found");
        assertRefused(new SubscribeDto(flow, "EV23R_OFF", "DS23R", Retry.NO_RETRY), "disable");
        // An entity event without parameters fails while its binding is attached; the checks that
        // follow show that no subscription row is left behind.
        assertRefused(new SubscribeDto(flow, "EV23R_NOPARAM", "DS23R", Retry.NO_RETRY), "attachEvents");
        assertTrue(KemTestSupport.rows("select fid from t_kem_sub where fsrcsubid=?", flow).isEmpty());
        assertTrue(ConnectionFactory.getEventBindings(link).isEmpty());

        // an event of another type is saved and submitted without a binding
        KemTestSupport.event("EV23R_SDK", EventType.SDK.getCode(), ds);
        long subId = KemHelper.createSubscribeByPbc(new SubscribeDto(flow, "EV23R_SDK", "DS23R", Retry.NO_RETRY));
        assertEquals("B", KemTestSupport.rows("select fstatus from t_kem_sub where fid=?", subId).get(0).get("fstatus"));
        assertTrue(ConnectionFactory.getEventBindings(link).isEmpty());
    }

    @Test
    void getEventExampleBuildsTheNestedExampleFromTheDataEntry() {
        long ds = KemTestSupport.dataSource("DS23X", "self", 0);
        long eventId = KemTestSupport.event("EV23X", EventType.SDK.getCode(), ds);
        // The examples are stored as text, so each value below shows how its type is converted.
        param(eventId, 0, "name", "string", false, "Alice");
        param(eventId, 0, "qty", "integer", false, "12");
        param(eventId, 0, "bad", "integer", false, "abc");
        param(eventId, 0, "blank", "long", true, " ");
        long head = param(eventId, 0, "head", "struct", false, null);
        param(eventId, head, "flag", "boolean", false, "true");
        long lines = param(eventId, 0, "lines", "struct", true, null);
        param(eventId, lines, "price", "decimal", false, "1.50");

        Map<String, Object> example = KemHelper.getEventExample(eventId);

        assertEquals("Alice", ((JsonNode) example.get("name")).asText());
        assertEquals(12, ((JsonNode) example.get("qty")).asInt());
        // "abc" cannot be read as an integer, so the entry is a plain 0 rather than a JsonNode.
        assertEquals(0, example.get("bad"));
        // A multi-value long with a blank example becomes a list holding one 0L.
        assertEquals(List.of(0L), example.get("blank"));
        assertEquals(true, ((JsonNode) ((Map<?, ?>) example.get("head")).get("flag")).asBoolean());
        // A multi-value struct becomes a list of one map, built from its children.
        List<?> list = (List<?>) example.get("lines");
        assertEquals(1, list.size());
        assertEquals(1.5, ((JsonNode) ((Map<?, ?>) list.get(0)).get("price")).asDouble());
        // An event with no parameter rows gives an empty map; an unknown event id throws.
        assertTrue(KemHelper.getEventExample(KemTestSupport.event("EV23X_EMPTY", EventType.SDK.getCode(), ds)).isEmpty());
        assertThrows(KemException.class, () -> KemHelper.getEventExample(ID.genLongId()));
    }

    @Test
    void bindingsReportEachSubscriptionsFaultAndDetachEventRethrows() {
        long link = link("L24");
        long ds = KemTestSupport.dataSource("DS24", "self", link);
        long entity = entityEvent("EV24", ds, "save");
        param(entity, 0, "billno", "string", false, null);
        long bound = KemTestSupport.subscription("SUB24_OK", entity, ds, Retry.NO_RETRY.getCode());
        long sdk = KemTestSupport.subscription("SUB24_SDK", KemTestSupport.event("EV24_SDK", EventType.SDK.getCode(), ds), ds, Retry.NO_RETRY.getCode());
        long empty = KemTestSupport.subscription("SUB24_EMPTY", entityEvent("EV24_EMPTY", ds, "save"), ds, Retry.NO_RETRY.getCode());

        // attachEvents takes subscription ids and returns one entry for each subscription, with
        // null on success and the error otherwise. byId rekeys the result by id.
        Map<Long, RuntimeException> attached = byId(SubOperateEventUtil.attachEvents(new Object[]{bound, sdk, empty}));
        assertEquals(3, attached.size());
        assertNull(attached.get(bound));
        // Failures come back wrapped, and the reason is the cause's message: an SDK event is not
        // an entity event, and an entity event without parameters has empty data.
        assertTrue(attached.get(sdk).getCause().getMessage().contains("not a entity event"));
        assertTrue(attached.get(empty).getCause().getMessage().contains("event data must not be empty"));
        assertEquals(Map.of("billno", 1), ConnectionFactory.getEventBindings(link).get(bound).get("requires"));
        // Only the subscription that succeeded is bound on the link.
        assertEquals(1, ConnectionFactory.getEventBindings(link).size());

        Map<Long, RuntimeException> detached = byId(SubOperateEventUtil.detachEvents(new Object[]{bound, sdk}));
        assertNull(detached.get(bound));
        assertTrue(detached.get(sdk).getCause().getMessage().contains("not a entity event"));
        assertTrue(ConnectionFactory.getEventBindings(link).isEmpty());
        // detachEvent on a single subscription throws a KemException, with the same cause, instead
        // of returning the error.
        KemException ex = assertThrows(KemException.class, () -> SubOperateEventUtil.detachEvent(sdk));
        assertTrue(ex.getCause().getMessage().contains("not a entity event"));
        // An id with no subscription also throws.
        assertThrows(KemException.class, () -> SubOperateEventUtil.detachEvent(ID.genLongId()));
    }

    @Test
    void rerunOfTheSchemaLeavesAUsersOwnActionTypeAndItsTargetsAlone() throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:kem_schema_rerun;DB_CLOSE_DELAY=-1", "sa", "");
                Statement st = con.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/host-schema.sql'");
            st.execute("RUNSCRIPT FROM 'classpath:/kem-schema.sql'");
            st.execute("delete from t_kem_actiontype where fnumber='script'");
            st.execute("insert into t_kem_actiontype (fid,fnumber,fname) values (701,'script','Script')");
            st.execute("insert into t_kem_sub_target (fentryid,fid,fseq,factiontype) values (702,703,1,701)");

            st.execute("RUNSCRIPT FROM 'classpath:/kem-schema.sql'");

            // count(*) over () repeats the number of 'script' rows on each row. The expected
            // result is exactly one such row, still 701, seven action types in all, and the target
            // still pointing at 701.
            ResultSet rs = st.executeQuery("select a.fid, count(*) over (), (select count(*) from t_kem_actiontype),"
                    + " (select factiontype from t_kem_sub_target where fentryid=702) from t_kem_actiontype a where a.fnumber='script'");
            assertTrue(rs.next());
            assertEquals(Arrays.asList(701L, 1L, 7L, 701L),
                    Arrays.asList(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4)));
        }
    }

    /**
     * Requires the create to throw a KemException whose message contains text; the message is
     * shown on failure.
     */
    private static void assertRefused(SubscribeDto dto, String text) {
        KemException ex = assertThrows(KemException.class, () -> KemHelper.createSubscribeByPbc(dto));
        assertTrue(ex.getMessage().contains(text), ex.getMessage());
    }

    /**
     * Rekeys a per-subscription result by each object's "id" value, so that tests can look up
     * errors by subscription id.
     */
    private static Map<Long, RuntimeException> byId(Map<DynamicObject, RuntimeException> result) {
        Map<Long, RuntimeException> map = new HashMap<>();
        result.forEach((sub, e) -> map.put(sub.getLong("id"), e));
        return map;
    }

    /**
     * A minimal database link row whose number and name are both number.
     */
    private static long link(String number) {
        long id = ID.genLongId();
        KemTestSupport.sql("insert into t_isc_database_link (fid,fnumber,fname) values (?,?,?)", id, number, number);
        return id;
    }

    /**
     * A flow definition row; its comment is "flow " followed by the number.
     */
    private static long flow(String number) {
        long id = ID.genLongId();
        KemTestSupport.sql("insert into t_pbc_flow_def (fid,fnumber,fname,fcomment) values (?,?,?,?)", id, number, number, "flow " + number);
        return id;
    }

    /**
     * An event of entity type whose business object is bd_bill, with operations given as a
     * comma-separated list.
     */
    private static long entityEvent(String number, long ds, String operations) {
        long id = KemTestSupport.event(number, EventType.ENTITY.getCode(), ds);
        KemTestSupport.sql("update t_kem_event set fbizobjectnumber='bd_bill', foperation=? where fid=?", operations, id);
        return id;
    }

    /**
     * pid 0 puts a parameter at the top level, otherwise under the row with that entry id. Every
     * row gets fseq 0, multi is stored as "1" or "0", and the example may be null.
     */
    private static long param(long eventId, long pid, String name, String type, boolean multi, String example) {
        long id = ID.genLongId();
        KemTestSupport.sql("insert into t_kem_event_data (fentryid,fid,fseq,fpid,fparaname,fparatype,fismultivalue,fdata_example) values (?,?,?,?,?,?,?,?)",
                id, eventId, 0, pid, name, type, multi ? "1" : "0", example);
        return id;
    }
}
