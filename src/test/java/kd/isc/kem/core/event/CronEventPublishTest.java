/*
 * Checks two paths against the database. Publishing a cron event for a subscription id with true
 * writes one waiting Cron row to t_kem_queue, and publishing again with false deletes it. A
 * subscription saved and submitted through OperationServiceHelper can be loaded back by its
 * event's number, with its target entries in order and a published, enabled row in t_kem_sub.
 */
package kd.isc.kem.core.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.kem.KemTestSupport;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.queue.KemQueueType;

/**
 * A cron event is queued, and a subscription round-trips through the platform's entity helpers.
 */
class CronEventPublishTest {

    @Test
    void publishCronEventQueuesOneWaitingRowAndRemovesItWhenStopped() throws InterruptedException {
        long subId = 1001L;
        // The database starts first, and the row is published at least 3 s before it falls due,
        // so nothing runs it before it is removed.
        KemTestSupport.rows("select fid from t_kem_queue where fsubid=?", subId);
        // rest is the time left to the next multiple of 5000 ms. If the clock mod 5000 is 2500,
        // rest is 2500, which is under 3000, so the test sleeps 2550 ms and publishes just after
        // the boundary, with almost 5 s before the next firing.
        long rest = 5000 - System.currentTimeMillis() % 5000;
        if (rest < 3000) {
            Thread.sleep(rest + 50);
        }
        long before = System.currentTimeMillis();
        // The final true queues the schedule; the data map travels inside the stored CronEvent.
        KemEventFactory.getEventService().publishCronEvent(subId, "SUB_CRON", "0/5 * * * * ?", Collections.singletonMap("k", "v"), true);

        List<Map<String, Object>> rows = KemTestSupport.rows("select ftype,fstatus,fscheduletime,fdata from t_kem_queue where fsubid=?", subId);
        assertEquals(1, rows.size());
        Map<String, Object> row = rows.get(0);
        assertEquals(KemQueueType.Cron.getCode(), ((Number) row.get("ftype")).intValue());
        assertEquals("C1", row.get("fstatus"));
        // The schedule time must be the next multiple of 5 s after the publish, matching the 0/5
        // seconds field: strictly after before and at most 5000 ms later.
        long at = ((Date) row.get("fscheduletime")).getTime();
        assertEquals(0, at % 5000);
        assertTrue(at > before && at <= before + 5000);
        // fdata holds the CronEvent as JSON, and the published map is read back through its
        // subscription's event.
        CronEvent cron = JacksonUtil.readValue((String) row.get("fdata"), CronEvent.class);
        assertEquals("v", cron.getSubInfo().getEvent().getData().get("k"));

        // Publishing with false and null data removes the queued row instead of adding one.
        KemEventFactory.getEventService().publishCronEvent(subId, "SUB_CRON", "0/5 * * * * ?", null, false);
        assertTrue(KemTestSupport.rows("select fid from t_kem_queue where fsubid=?", subId).isEmpty());
    }

    @Test
    void savedAndSubmittedSubscriptionIsFoundByEventNumberWithItsTargetsInOrder() {
        long ds = KemTestSupport.dataSource("DS_RT", "self", 0);
        KemTestSupport.event("EV_RT", EventType.SDK.getCode(), ds);
        // The event inserted by raw SQL is found through the entity layer by its number.
        DynamicObject event = BusinessDataServiceHelper.loadSingleFromCache("kem_event", new QFilter("number", "=", "EV_RT").toArray());
        DynamicObject sub = BusinessDataServiceHelper.newDynamicObject("kem_subscribe");
        sub.set("number", "SUB_RT");
        // eventid takes the loaded event object, while eventdatasourceid takes the raw id.
        sub.set("eventid", event);
        sub.set("eventdatasourceid", ds);
        sub.set("enable", "1");
        DynamicObjectCollection targets = sub.getDynamicObjectCollection("target_entry");
        for (String name : new String[]{"first", "second"}) {
            DynamicObject target = new DynamicObject(targets.getDynamicObjectType());
            target.set("actionname", name);
            targets.add(target);
        }
        // save returns the new primary key; get(0) fails if the save produced none.
        Object id = OperationServiceHelper.executeOperate("save", "kem_subscribe", new DynamicObject[]{sub}, OperateOption.create()).getSuccessPkIds().get(0);
        assertTrue(OperationServiceHelper.executeOperate("submit", "kem_subscribe", new Object[]{id}, OperateOption.create()).isSuccess());

        // The filter follows eventid to the event's number, so the subscription is found through
        // its event.
        DynamicObject found = BusinessDataServiceHelper.loadSingleFromCache("kem_subscribe", new QFilter("eventid.number", "=", "EV_RT").toArray());
        assertEquals(id, found.getPkValue());
        // After submit the loaded status must be B.
        assertEquals("B", found.getString("status"));
        // Index 1 must be the second entry added, so entry order survives save and reload.
        assertEquals("second", found.getDynamicObjectCollection("target_entry").get(1).getString("actionname"));
        // The raw row must show the enabled, B state that the service tests' lookups find.
        assertEquals(1, KemTestSupport.rows("select fid,fnumber from t_kem_sub where fenable='1' and fstatus='B' and fid=?", id).size());
    }
}
