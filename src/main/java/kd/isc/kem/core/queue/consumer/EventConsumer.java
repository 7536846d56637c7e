/*
 * Consumes event-subscription messages. formatEventData reshapes the event data, the subscription
 * runs with the reshaped info, and then the message is acked and the instance id recorded.
 * Formatting errors are wrapped in a KemException that carries the cause text, so they reach the
 * same outer catch that discards the message. formatEventData returns its input unchanged unless
 * four things hold: the event has data, it is not a cron event, it is an SDK or WebHook event, and
 * its kem_event record has data_entry rows.
 */
package kd.isc.kem.core.queue.consumer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.core.event.Event;
import kd.isc.kem.core.event.operate.SubOperateEventHandler;
import kd.isc.kem.core.exception.KemCoreError;
import kd.isc.kem.core.queue.KemQueueAcker;
import kd.isc.kem.core.queue.KemQueueConsumer;
import kd.isc.kem.core.queue.impl.db.KemDbQueueSaver;
import kd.isc.kem.core.subscribe.SubscriberManager;
import kd.isc.kem.core.subscribe.handler.LogHandler;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

public class EventConsumer implements KemQueueConsumer<SubscribeInfo> {

    private static Log logger = LogFactory.getLog(EventConsumer.class);

    @Override
    public void onMessage(SubscribeInfo subscribeInfo, long msgId, boolean resend, KemQueueAcker acker) {
        try {
            SubscribeInfo newSubscribeInfo;
            try {
                newSubscribeInfo = formatEventData(subscribeInfo);//格式化事件数据
            } catch (Exception e) {
                // The fixed prefix in the discard reason shows that formatting failed rather than
                // execution.
                throw new KemException(e, KemCoreError.CoreError,
                        new Object[]{"event params format error:" + StringUtil.getMessage(e)});
            }
            SubscriberManager.execute(newSubscribeInfo);
            acker.ack(msgId);
            if (subscribeInfo != null) {
                KemDbQueueSaver.updateSubInstanceId(msgId, subscribeInfo.getSubInstanceId());
            }
        } catch (Exception e) {
            logger.error(EventConsumer.class.getSimpleName(), e);
            acker.discard(msgId, LogHandler.getExMsg(e));
        }
    }


    /**
     * 格式化SDK、WebHook事件的数据
     */
    private SubscribeInfo formatEventData(SubscribeInfo subscribeInfo) {
        Event event = subscribeInfo.getEvent();
        JsonHashMap eventData = event.getData();

        if (CollectionUtil.isEmpty(eventData)) {
            return subscribeInfo;//没有数据，不需要处理
        }
        if (event.isCronEvent()) {
            return subscribeInfo;//定时器不需要处理
        }
        if (event.getEventType() != EventType.SDK && event.getEventType() != EventType.WebHook) {
            return subscribeInfo;//非SDK、WebHook事件不需要格式化
        }
        // The event id is parsed to a Long here, so a non-numeric id throws and is reported as a
        // format error.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(event.getEventId()), "kem_event");
        DynamicObjectCollection dataEntry;
        if (obj == null || CollectionUtil.isEmpty(dataEntry = obj.getDynamicObjectCollection("data_entry"))) {
            return subscribeInfo;
        }

        //按pid对数据项分组
        Map<Long, List<DynamicObject>> pidMap = dataEntry.stream().collect(Collectors.groupingBy(it -> it.getLong("pid")));
        Map<String, Object> data = SubOperateEventHandler.getData(eventData, 0, pidMap, null, event.getEventType());
        Event newEvent = new Event(event.getEventId(), event.getEventNumber(), event.getDataSourceId(), event.getEventType(), new JsonHashMap(data));
        // The instance id, subscription id, number and date are carried over unchanged; only the
        // event data is replaced.
        return new SubscribeInfo(subscribeInfo.getSubInstanceId(), subscribeInfo.getSubId(),
                subscribeInfo.getSubNumber(), newEvent, subscribeInfo.getDate());//这里对象复制一份，避免对本地缓存的对象引起线程安全问题
    }
}
