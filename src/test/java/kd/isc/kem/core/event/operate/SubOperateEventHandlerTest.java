/*
 * Tests SubOperateEventHandler, which receives the rows of a bound entity operation and checks
 * them against a subscription and the parameters declared on its event. The helpers at the end
 * insert a bd_bill entity event with a small parameter tree into t_kem_event_data and a
 * subscription with no retry. Two tests call handle and check the KemException code or message
 * text. The third test calls the private static getDataList by reflection to see how one raw row
 * is converted, filtered and completed against the declared parameters.
 */
package kd.isc.kem.core.event.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.kem.KemTestSupport;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;

/**
 * The integration platform hands the rows of a bound entity operation to handle(subId, rows).
 */
class SubOperateEventHandlerTest {

    /**
     * JUnit 5 makes a new test instance for each test method by default, so each test gets its own
     * handler.
     */
    private final SubOperateEventHandler handler = new SubOperateEventHandler();

    @Test
    void handlePublishesEachRowBySubscriptionAndEndsInTheLicenceRefusal() {
        long ds = KemTestSupport.dataSource("DS19", "self", 0);
        long subId = KemTestSupport.subscription("SUB19", entityEvent("EV19", ds), ds, Retry.NO_RETRY.getCode());

        // The row is valid against the event's parameters, so the failure expected here comes from
        // the licence check.
        KemException ex = assertThrows(KemException.class,
                () -> handler.handle(subId, List.of(Map.of("billno", "B1", "qty", 2, "#EVENT", "save"))));

        assertEquals(KemCommonError.LicenseRefused.getErrorCode().getCode(), ex.getErrorCode().getCode());
        // No t_kem_queue row exists for the subscription, so the refusal happens before anything
        // is queued.
        assertTrue(KemTestSupport.rows("select fid from t_kem_queue where fsubid=?", subId).isEmpty());
    }

    @Test
    void handleRefusesEmptyRowsMissingSubscriptionDisabledEventAndMistypedValues() {
        long ds = KemTestSupport.dataSource("DS19R", "self", 0);
        long eventId = entityEvent("EV19R", ds);
        long subId = KemTestSupport.subscription("SUB19R", eventId, ds, Retry.NO_RETRY.getCode());

        // An empty list is refused with the same wording as a null list.
        assertRefused(subId, Collections.emptyList(), "must not be null");
        // A freshly generated id matches no subscription.
        assertRefused(ID.genLongId(), List.of(Map.of("billno", "B1")), "does not exist");
        // The value "many" cannot become the integer declared for qty.
        assertRefused(subId, List.of(Map.of("qty", "many")), "parameter qty must be of type integer");
        // customer is declared as a struct, so a plain string is refused.
        assertRefused(subId, List.of(Map.of("customer", "C-1")), "parameter customer must be of type struct");
        // For a nested field, the error names the dotted path from the list parameter to its
        // child, here lines.price.
        assertRefused(subId, List.of(Map.of("lines", List.of(Map.of("price", "x")))), "parameter lines.price must be of type decimal");

        // The event is disabled only after the other checks. Those checks need an enabled event so
        // that each one fails for its own reason.
        KemTestSupport.sql("update t_kem_event set fenable='0' where fid=?", eventId);
        assertRefused(subId, List.of(Map.of("billno", "B1")), "is disabled");
    }

    @Test
    void rowsAreShapedByTheEventsParameters() throws Exception {
        long eventId = entityEvent("EV19S", KemTestSupport.dataSource("DS19S", "self", 0));
        // getDataList takes the event as a DynamicObject, so the row inserted above is loaded
        // through the cache under the kem_event entity.
        DynamicObject event = BusinessDataServiceHelper.loadSingleFromCache(eventId, "kem_event");
        Map<String, Object> row = new HashMap<>();
        // The row mixes wrong but convertible types, nested values, an undeclared key and the
        // operation marker, which together cover each shaping case asserted below.
        row.put("billno", 42);
        row.put("qty", "7");
        row.put("org", "1001");
        row.put("customer", Map.of("code", "C1", "extra", "dropped"));
        row.put("title", Map.of(LocaleString.currentLocale(), "current", "xx_XX", "other"));
        row.put("lines", "[{\"price\":\"2.5\"}]");
        row.put("bizdate", "2024-01-02");
        row.put("undeclared", "dropped");
        row.put("#EVENT", "audit");

        Method getDataList = SubOperateEventHandler.class.getDeclaredMethod("getDataList", DynamicObject.class, List.class);
        getDataList.setAccessible(true);
        // The receiver passed to invoke is null because getDataList is static.
        List<?> shaped = (List<?>) getDataList.invoke(null, event, List.of(row));

        Map<?, ?> data = (Map<?, ?>) shaped.get(0);
        // Each value is converted to its declared type. 42 becomes "42", "7" becomes 7, and "1001"
        // becomes 1001L for the struct that has no children. customer keeps only its declared
        // code. title picks the current-locale text. The JSON string in lines is parsed into maps
        // with BigDecimal prices. memo is added with null, undeclared is dropped, and #EVENT
        // becomes the operation entry.
        assertEquals("42", data.get("billno"));
        assertEquals(7, data.get("qty"));
        assertEquals(1001L, data.get("org"));
        assertEquals(Map.of("code", "C1"), data.get("customer"));
        assertEquals("current", data.get("title"));
        assertEquals(List.of(Map.of("price", new BigDecimal("2.5"))), data.get("lines"));
        assertEquals("2024-01-02", data.get("bizdate"));
        assertFalse(data.containsKey("undeclared"));
        assertTrue(data.containsKey("memo"));
        assertNull(data.get("memo"));
        assertEquals("audit", data.get(SubOperateEventHandler.$OPERATION));
        assertEquals("bd_bill", data.get(SubOperateEventHandler.$ENTITY_NUMBER));
    }

    private void assertRefused(long subId, List<?> rows, String text) {
        KemException ex = assertThrows(KemException.class, () -> handler.handle(subId, rows));
        // The actual message is passed as the failure text, so a mismatch shows what was thrown.
        assertTrue(ex.getMessage().contains(text), ex.getMessage());
    }

    /**
     * An entity event of bd_bill with the parameters: billno, qty, org (a struct with no children),
     * customer {code}, title (multilingual), lines[] {price}, bizdate, memo.
     */
    private static long entityEvent(String number, long ds) {
        long eventId = KemTestSupport.event(number, EventType.ENTITY.getCode(), ds);
        // The business object number set here is what comes back as the entity-number entry of a
        // shaped row.
        KemTestSupport.sql("update t_kem_event set fbizobjectnumber='bd_bill', foperation='save,audit' where fid=?", eventId);
        param(eventId, 0, "billno", "string", false);
        param(eventId, 0, "qty", "integer", false);
        param(eventId, 0, "org", "struct", false);
        // A child parameter points to its parent through fpid, using the entry id returned for
        // that parent.
        param(eventId, param(eventId, 0, "customer", "struct", false), "code", "string", false);
        param(eventId, 0, "title", "mulilang", false);
        // lines is multi-valued, so its value is a list of rows, each with a price.
        param(eventId, param(eventId, 0, "lines", "struct", true), "price", "decimal", false);
        param(eventId, 0, "bizdate", "date", false);
        param(eventId, 0, "memo", "string", false);
        return eventId;
    }

    /**
     * Inserts one parameter row and returns its new entry id. A pid of 0 marks a top-level
     * parameter, fseq is always 0, and multi is stored as "1" or "0".
     */
    private static long param(long eventId, long pid, String name, String type, boolean multi) {
        long id = ID.genLongId();
        KemTestSupport.sql("insert into t_kem_event_data (fentryid,fid,fseq,fpid,fparaname,fparatype,fismultivalue) values (?,?,?,?,?,?,?)",
                id, eventId, 0, pid, name, type, multi ? "1" : "0");
        return id;
    }
}
