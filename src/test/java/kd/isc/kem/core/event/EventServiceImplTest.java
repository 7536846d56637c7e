/*
 * Drives the publish methods of the event service from KemEventFactory against rows inserted
 * through KemTestSupport. Each test puts data sources, events and subscriptions in particular
 * states and checks the error code reported: thrown as KemException by the plain methods, or
 * returned in a failed CustomApiResult by publishByEventNumberWithApiResult and publishByUUID. The
 * order shown is size check, then event and subscription lookups, then the licence; in these tests
 * a subscription that passes every lookup ends in LicenseRefused, so nothing reaches the queue.
 * The cache test relies on the service keeping looked-up subscriptions until clearCache.
 */
package kd.isc.kem.core.event;

import static kd.isc.kem.KemTestSupport.dataSource;
import static kd.isc.kem.KemTestSupport.event;
import static kd.isc.kem.KemTestSupport.sql;
import static kd.isc.kem.KemTestSupport.subscription;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.isc.kem.KemTestSupport;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.ConfigHelper;

/**
 * The publishing paths of the event service: the lookups before the licence check
 * decide what the caller gets, and a found subscription ends in the licence refusal.
 */
class EventServiceImplTest {

    private static final Map<String, Object> DATA = Collections.singletonMap("k", "v");

    private final IEventService service = KemEventFactory.getEventService();

    @Test
    void publishByEventAndBySubIdEndInTheLicenceRefusalBeforeAnythingIsQueued() {
        // Link id 7100 is what publishByUUID uses below to reach this data source.
        long ds = dataSource("DS_LIC", "self", 7100);
        long ev = event("EV_LIC", EventType.SDK.getCode(), ds);
        long sub = subscription("SUB_LIC", ev, ds, Retry.NO_RETRY.getCode());

        // The licence message names kem_event_mesh, and the result-returning forms must carry the
        // same message.
        String msg = assertCode(KemCommonError.LicenseRefused, () -> service.publishByEventId(ev, ds, DATA));
        assertTrue(msg.contains("kem_event_mesh"), msg);
        assertCode(KemCommonError.LicenseRefused, () -> service.publishByEventNumber("EV_LIC", ds, DATA));
        assertCode(KemCommonError.LicenseRefused, () -> service.publishBySubId(sub, DATA));
        assertFailed(KemCommonError.LicenseRefused, msg, service.publishByEventNumberWithApiResult("EV_LIC", ds, DATA));
        // publishByUUID finds the event through the uuid the helper set, number plus -uuid, and
        // the link id of its data source.
        assertFailed(KemCommonError.LicenseRefused, msg, service.publishByUUID("EV_LIC-uuid", 7100, DATA));
        assertTrue(KemTestSupport.rows("select fid from t_kem_queue where fsubid=?", sub).isEmpty());
    }

    @Test
    void withoutAPublishedEnabledSubscriptionNotSubscribedAndUnknownOrDisabledEventNotExists() {
        long ds = dataSource("DS_NS", "self", 0);
        long ev = event("EV_NS", EventType.SDK.getCode(), ds);
        long saved = subscription("SUB_NS_SAVED", ev, ds, Retry.NO_RETRY.getCode());
        // Moving one subscription to status A and another to enable 0 leaves the event without a
        // subscription in the state the lookups find, so every lookup by event reports
        // NotSubscribed.
        sql("update t_kem_sub set fstatus='A' where fid=?", saved);
        long disabled = subscription("SUB_NS_OFF", ev, ds, Retry.NO_RETRY.getCode());
        sql("update t_kem_sub set fenable='0' where fid=?", disabled);

        String msg = assertCode(KemCommonError.NotSubscribed, () -> service.publishByEventId(ev, ds, DATA));
        assertTrue(msg.contains("EV_NS"), msg);
        assertCode(KemCommonError.NotSubscribed, () -> service.publishByEventNumber("EV_NS", ds, DATA));
        // publishBySubId also reports NotSubscribed for an existing but disabled id, and its
        // message names the id.
        msg = assertCode(KemCommonError.NotSubscribed, () -> service.publishBySubId(disabled, DATA));
        assertTrue(msg.contains(String.valueOf(disabled)), msg);
        assertCode(KemCommonError.NotSubscribed, () -> service.publishBySubId(saved, DATA));
        assertFailed(KemCommonError.NotSubscribed, "EV_NS", service.publishByEventNumberWithApiResult("EV_NS", ds, DATA));

        long off = event("EV_NS_OFF", EventType.SDK.getCode(), ds);
        subscription("SUB_NS_EVOFF", off, ds, Retry.NO_RETRY.getCode());
        // Disabling the event hides it even though it has a findable subscription, giving
        // EventNotExists just as an unknown number does.
        sql("update t_kem_event set fenable='0' where fid=?", off);
        assertCode(KemCommonError.EventNotExists, () -> service.publishByEventNumber("EV_NS_OFF", ds, DATA));
        assertCode(KemCommonError.EventNotExists, () -> service.publishByEventNumber("EV_NS_NONE", ds, DATA));
    }

    @Test
    void dataOverTheBodySizeSettingIsTooLargeBeforeAnyLookup() {
        long ds = dataSource("DS_BIG", "self", 7200);
        event("EV_BIG", EventType.SDK.getCode(), ds);
        Map<String, Object> data = Collections.singletonMap("k", "0123456789");
        // length is 18, the size the map is expected to take as JSON; the limit is then set one
        // under it, to 17.
        int length = "{\"k\":\"0123456789\"}".length();
        System.setProperty(ConfigHelper.KEM_MAX_BODY_SIZE, String.valueOf(length - 1));
        try {
            // Ids of -1 match nothing, yet TooLarge comes back, so the size check runs before any
            // lookup.
            assertCode(KemCommonError.TooLarge, () -> service.publishByEventId(-1, -1, data));
            assertCode(KemCommonError.TooLarge, () -> service.publishBySubId(-1, data));
            assertCode(KemCommonError.TooLarge, () -> service.publishByEventNumber("EV_BIG", ds, data));
            assertCode(KemCommonError.TooLarge, () -> service.publishCustomEvent("EV_BIG_NONE", data));
            // publishByUUID returns a failed result whose message carries the actual length, 18.
            assertFailed(KemCommonError.TooLarge, String.valueOf(length), service.publishByUUID("EV_BIG-uuid", 7200, data));
            // exactly at the limit passes the check and reaches the lookup
            System.setProperty(ConfigHelper.KEM_MAX_BODY_SIZE, String.valueOf(length));
            // With the limit at 18 the same data passes, and the -1 id then fails at the
            // subscription lookup.
            assertCode(KemCommonError.NotSubscribed, () -> service.publishBySubId(-1, data));
        } finally {
            System.clearProperty(ConfigHelper.KEM_MAX_BODY_SIZE);
        }
    }

    @Test
    void publishCustomEventFindsOnlyPublishedSubscriptionsOfEnabledSdkEventsOnASelfDataSource() {
        // Arranges one matching subscription, SUB_CU, beside near misses: a disabled sibling on
        // the same event, and events that have only a status-A subscription, sit on a data source
        // of another connection type, are of WebHook type, or are disabled.
        long self = dataSource("DS_CU", "self", 0);
        long other = dataSource("DS_CU_OTHER", "other", 0);
        long ev = event("EV_CU", EventType.SDK.getCode(), self);
        subscription("SUB_CU", ev, self, Retry.NO_RETRY.getCode());
        sql("update t_kem_sub set fstatus='A' where fid=?", subscription("SUB_CU_SAVED", event("EV_CU_SAVED", EventType.SDK.getCode(), self), self, Retry.NO_RETRY.getCode()));
        sql("update t_kem_sub set fenable='0' where fid=?", subscription("SUB_CU_OFF", ev, self, Retry.NO_RETRY.getCode()));
        subscription("SUB_CU_OTHER", event("EV_CU_OTHER", EventType.SDK.getCode(), other), other, Retry.NO_RETRY.getCode());
        subscription("SUB_CU_HOOK", event("EV_CU_HOOK", EventType.WebHook.getCode(), self), self, Retry.NO_RETRY.getCode());
        long off = event("EV_CU_OFF", EventType.SDK.getCode(), self);
        subscription("SUB_CU_EVOFF", off, self, Retry.NO_RETRY.getCode());
        sql("update t_kem_event set fenable='0' where fid=?", off);

        // Only SUB_CU comes back; its error code is publishByMulDataSource and its message carries
        // the licence text.
        List<EventPubInfo> list = service.publishCustomEvent("EV_CU", DATA);
        assertEquals(1, list.size());
        EventPubInfo info = list.get(0);
        assertEquals("SUB_CU", info.getSubNumber());
        assertEquals("publishByMulDataSource", info.getSubErrCode());
        assertTrue(info.getMsg().contains("kem_event_mesh"), info.getMsg());

        // publishCustomEvent2 gives the same result as maps keyed subNumber, subErrCode and msg.
        List<Map<String, Object>> maps = service.publishCustomEvent2("EV_CU", DATA);
        assertEquals(1, maps.size());
        assertEquals("SUB_CU", maps.get(0).get("subNumber"));
        assertEquals("publishByMulDataSource", maps.get(0).get("subErrCode"));
        assertEquals(info.getMsg(), maps.get(0).get("msg"));

        // Each near miss and an unknown number throw, with error code publishCustomEvent and the
        // number in the message.
        for (String number : new String[]{"EV_CU_SAVED", "EV_CU_OTHER", "EV_CU_HOOK", "EV_CU_OFF", "EV_CU_NONE"}) {
            KemException ex = assertThrows(KemException.class, () -> service.publishCustomEvent(number, DATA));
            assertEquals("publishCustomEvent", ex.getErrorCode().getCode());
            assertTrue(ex.getMessage().contains(number), ex.getMessage());
        }
    }

    @Test
    void publishByUUIDPublishesPerDataSourceOfTheLink() {
        // Two data sources share link 7301, but the event exists only on the first.
        long ds1 = dataSource("DS_UU1", "self", 7301);
        long ds2 = dataSource("DS_UU2", "self", 7301);
        event("EV_UU", EventType.SDK.getCode(), ds1);

        // An unknown uuid is not a failure: the status is true, with one EventNotExists entry per
        // data source of the link, and the messages name both data source ids.
        CustomApiResult<List<EventPubInfo>> missing = service.publishByUUID("EV_UU_NONE-uuid", 7301, DATA);
        assertTrue(missing.isStatus());
        assertEquals(2, missing.getData().size());
        for (EventPubInfo info : missing.getData()) {
            assertEquals(KemCommonError.EventNotExists.getCode(), info.getSubErrCode());
        }
        String msgs = missing.getData().get(0).getMsg() + missing.getData().get(1).getMsg();
        assertTrue(msgs.contains(String.valueOf(ds1)) && msgs.contains(String.valueOf(ds2)), msgs);

        // With the event present on ds1 but not subscribed, the list is empty, and no entry is
        // added for ds2 either.
        CustomApiResult<List<EventPubInfo>> noSub = service.publishByUUID("EV_UU-uuid", 7301, DATA);
        assertTrue(noSub.isStatus());
        assertTrue(noSub.getData().isEmpty());

        // A link with no data source still yields one EventNotExists entry.
        CustomApiResult<List<EventPubInfo>> noDs = service.publishByUUID("EV_UU-uuid", 7399, DATA);
        assertTrue(noDs.isStatus());
        assertEquals(1, noDs.getData().size());
        assertEquals(KemCommonError.EventNotExists.getCode(), noDs.getData().get(0).getSubErrCode());
    }

    @Test
    void subscriptionListIsReadOncePerKeyAndServedFromTheCacheUntilClearCache() {
        long ds = dataSource("DS_CA", "self", 0);
        long ev = event("EV_CA", EventType.SDK.getCode(), ds);
        // The first lookup for this event and data source caches an empty subscription list, so
        // the subscription inserted next is still not seen by publishByEventId.
        assertCode(KemCommonError.NotSubscribed, () -> service.publishByEventId(ev, ds, DATA));
        long sub = subscription("SUB_CA", ev, ds, Retry.NO_RETRY.getCode());
        assertCode(KemCommonError.NotSubscribed, () -> service.publishByEventId(ev, ds, DATA));
        // publishBySubId keys by the new id, reads it fresh and reaches the licence check.
        assertCode(KemCommonError.LicenseRefused, () -> service.publishBySubId(sub, DATA));

        // Disabling in the database does not change the cached answer for this id, even through a
        // service fetched again from the factory, until clearCache.
        sql("update t_kem_sub set fenable='0' where fid=?", sub);
        assertCode(KemCommonError.LicenseRefused, () -> KemEventFactory.getEventService().publishBySubId(sub, DATA));
        service.clearCache();
        // After clearCache the id is read again and found disabled.
        assertCode(KemCommonError.NotSubscribed, () -> service.publishBySubId(sub, DATA));
        sql("update t_kem_sub set fenable='1' where fid=?", sub);
        // Once re-enabled, the lookup by event reads fresh and finds the subscription.
        assertCode(KemCommonError.LicenseRefused, () -> service.publishByEventId(ev, ds, DATA));
    }

    /**
     * Runs call, which must throw KemException with the error's code; returns its message.
     */
    private static String assertCode(KemCommonError error, Executable call) {
        // The expected code is compared with the exception's code, with the message as the
        // assertion text so a mismatch shows it.
        KemException ex = assertThrows(KemException.class, call);
        assertEquals(error.getCode(), ex.getErrorCode().getCode(), ex.getMessage());
        return ex.getMessage();
    }

    /**
     * Checks the non-throwing forms: a false status, the error code at top level and a message
     * containing msgPart.
     */
    private static void assertFailed(KemCommonError error, String msgPart, CustomApiResult<List<EventPubInfo>> result) {
        assertFalse(result.isStatus());
        assertEquals(error.getCode(), result.getErrorCode());
        assertTrue(result.getMessage().contains(msgPart), result.getMessage());
    }
}
