/*
 * Entry points for running a published subscription or retrying part of one. Each public method
 * except retryQueue loads the kem_subscribe row for the id with status B through getSubPublish,
 * and throws a KemException when no row matches. Runs are then handed to a new KemSubscriber.
 * execute runs a given SubscribeInfo; retrySub rebuilds the info from stored node output and runs
 * the whole subscription; retryTarget reruns one target entry. retryQueue republishes the output
 * as a new event through the event service instead of running it here.
 */
package kd.isc.kem.core.subscribe;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.kem.common.constants.LogStatus;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.core.event.Event;
import kd.isc.kem.core.event.EventPubInfo;
import kd.isc.kem.core.event.EventServiceImpl;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.core.exception.KemCoreError;
import kd.isc.kem.core.subscribe.builder.Subscriber;
import kd.isc.kem.core.subscribe.handler.LogHandler;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;
import kd.isc.kem.core.subscribe.subscriber.KemSubscriber;

public class SubscriberManager {
    private static final Log LOG = LogFactory.getLog(SubscriberManager.class);

    /**
     * The Prepare log entry is written inside getSubscriber, before execute is called. An
     * Exception thrown by the subscriber's configure is caught and logged inside
     * Subscriber.execute, so it does not reach this method's caller.
     */
    public static void execute(SubscribeInfo info) {
        DynamicObject sub = getSubPublish(info.getSubId());
        if (sub == null) {
            throw new KemException(KemCoreError.CoreError, "subId: " + info.getSubId() + " does not exist or subscription is not published.");
        }
        Subscriber subscriber = getSubscriber(info);
        subscriber.execute();
    }

    /**
     * Returns only the first publish record from the event service's list; an empty list makes
     * get(0) throw IndexOutOfBoundsException.
     */
    public static EventPubInfo retryQueue(long subId, NodeOutput sourceNodeOutput) {
        List<EventPubInfo> infoList = KemEventFactory.getEventService().publishBySubId(subId, sourceNodeOutput.getOutput());
        return infoList.get(0);
    }

    /**
     * A null instance id is passed, so the rerun gets a freshly generated instance id instead of
     * the original one.
     */
    public static void retrySub(long subId, NodeOutput sourceNodeOutput) {
        SubscribeInfo subInfo = getSubscribeInfo(null, subId, sourceNodeOutput.getOutput());
        execute(subInfo);
    }

    /**
     * Rebuilds the event from the subscription's event id and data source id plus the given data;
     * null data becomes an empty map.
     */
    private static SubscribeInfo getSubscribeInfo(Long subInstanceId, long subId, Map<String, Object> eventData) {
        DynamicObject sub = getSubPublish(subId);
        if (sub == null) {
            throw new KemException(KemCoreError.CoreError, "subId: " + subId + " does not exist or subscription is not published.");
        }
        long eventId = sub.getLong("eventid.id");
        long dataSourceId = sub.getLong("eventdatasourceid.id");
        // 重新构建事件
        Event event = EventServiceImpl.getEvent(eventId, dataSourceId, eventData == null ? Collections.emptyMap() : eventData);
        // 重建订阅
        long insId = subInstanceId != null && subInstanceId > 0 ? subInstanceId : ID.genLongId();
        return new SubscribeInfo(
                insId,
                subId,
                sub.getString("number"),
                event,
                new Date()
        );
    }

    /**
     * Manual retry: it reuses the original instance id and passes isAutoRetry as false; a null
     * nodeOutput yields an event built from an empty map.
     */
    public static void retryTarget(long subInstanceId, long subId, NodeOutput nodeOutput, long targetId, int retrySeq) {
        Map<String, Object> data = nodeOutput == null ? null : nodeOutput.getOutput();
        SubscribeInfo subInfo = getSubscribeInfo(subInstanceId, subId, data);
        // 重新构建目标
        TargetRetryModel targetRetryModel = new TargetRetryModel(subInfo, targetId, retrySeq, ID.genLongId(), null);
        retryTarget(targetRetryModel, false);
    }

    public static void retryTarget(TargetRetryModel model, boolean isAutoRetry) {
        DynamicObject sub = getSubPublish(model.getInfo().getSubId());
        if (sub == null) {
            throw new KemException(KemCoreError.CoreError, "subId: " + model.getInfo().getSubId() + " does not exist or subscription is not published.");
        }
        // The target must still be an entry of the published subscription, so a removed target is
        // rejected before any subscriber is built.
        if (sub.getDynamicObjectCollection("target_entry").stream().noneMatch(it -> it.getLong("id") == model.getTargetId())) {
            throw new KemException(KemCoreError.CoreError, "subId: " + model.getInfo().getSubId() + ", targetId: " + model.getTargetId() + " does not exist or has deleted.");
        }
        KemSubscriber kemSubscriber = new KemSubscriber(model.getInfo());
        kemSubscriber.executeTargetRetry(model, isAutoRetry);
    }


    private static Subscriber getSubscriber(SubscribeInfo info) {
        KemSubscriber kemSubscriber = new KemSubscriber(info);
        LogHandler.initLog(info, LogStatus.Prepare, null);
        return kemSubscriber;
    }

    private static DynamicObject getSubPublish(long subId) {
        // Matching on status B as well as id makes an unpublished subscription come back null, and
        // every caller turns that null into a KemException.
        QFilter[] qFilters = QFilterUtil.builder()
                .put("id", "=", subId)
                .put("status", "=", "B") // 订阅已发布
                .build();
        return BusinessDataServiceHelper.loadSingleFromCache("kem_subscribe", qFilters);
    }
}
