/*
 * A queue backed by database rows. publish checks its arguments, then builds a KemQueueItem in
 * status C1 that holds the message as JSON and the publishing user's id and name; it saves the
 * item and then notifies. For Cron messages the CronEvent's isPub flag decides: when false,
 * nothing is saved and all rows of that subscription are removed, which is how a timer is stopped.
 * The name given to the constructor is only stored and returned; items use the queue argument.
 */
package kd.isc.kem.core.queue.impl.db;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.CronEvent;
import kd.isc.kem.core.queue.KemQueue;
import kd.isc.kem.core.queue.KemQueueItem;
import kd.isc.kem.core.queue.KemQueueItemStatus;
import kd.isc.kem.core.queue.KemQueuePriority;
import kd.isc.kem.core.queue.KemQueueRequestContext;
import kd.isc.kem.core.queue.KemQueueType;

/**
 * 提供基于DB存储队列服务
 */
public class KemDbQueueImpl implements KemQueue {

    private String name;

    public String getName() {
        return this.name;
    }

    public KemDbQueueImpl(String name) {
        this.name = name;
    }

    @Override
    public void publish(long msgId, String queue, KemQueueType type, KemQueuePriority priority, Date scheduleTime, int deliveryCount, Object msg, long subId, long subInstanceId, String remark) {
        // msg, type, msgId and subId are required; subInstanceId, priority and schedule time are
        // not checked.
        if (msg == null || msgId <= 0 || type == null || subId <= 0) {
            throw new KemException(KemCommonError.CommonError, new Object[]{"Push msg to queue: msg or subId cannot be null."});
        }
        KemQueueItem item = buildKemQueueItem(msgId, queue, type, priority, scheduleTime, deliveryCount, msg, subId, subInstanceId,
                remark);

        boolean isPubToQueue = true;//是否发布到队列中
        if (type == KemQueueType.Cron) {
            // The cast requires every Cron message to be a CronEvent; any other type throws
            // ClassCastException.
            isPubToQueue = ((CronEvent) msg).isPub();//定时器是否启动
        }

        if (isPubToQueue) {
            // The row is saved before notify runs, so it already exists when the notification goes
            // out.
            KemDbQueueSaver.add(item);
            KemDbQueueNotifier.notify(item);
        } else {//删除定时器
            KemDbQueueSaver.removeBySubId(subId);
        }

    }

    private KemQueueItem buildKemQueueItem(long msgId, String queue, KemQueueType type, KemQueuePriority priority, Date scheduleTime, int deliveryCount,
                                           Object msg, long subId, long subInstanceId, String remark) {
        KemQueueItem item = new KemQueueItem();

        if (msgId <= 0) {
            msgId = ID.genLongId();
        }
        item.setId(msgId);
        item.setType(type);
        item.setQueue(queue);
        try {
            item.setData(JacksonUtil.writeValueAsString(msg));
        } catch (Exception e) {
        }
        item.setStatus(KemQueueItemStatus.C1);
        item.setScheduleTime(scheduleTime);
        item.setPriority(priority);
        item.setDeliveryCount(deliveryCount);
        item.setSubId(subId);
        item.setSubInstanceId(subInstanceId);
        item.setRemark(remark);
        // The error text starts empty; deny and discard in the acker later write their own text.
        item.setErrMsg("");
        // The user id and name come from the publishing thread's RequestContext and are stored
        // with the item.
        KemQueueRequestContext rc = new KemQueueRequestContext();
        rc.setUserId(RequestContext.get().getUserId());
        rc.setUserName(RequestContext.get().getUserName());
        item.setRequestContext(rc);
        return item;
    }

    @Override
    public void deleteByMsgId(long msgId) {
        KemDbQueueSaver.deleteByMsgId(msgId);
    }

    @Override
    public void deleteBySubId(long subId) {
        KemDbQueueSaver.removeBySubId(subId);
    }
}
