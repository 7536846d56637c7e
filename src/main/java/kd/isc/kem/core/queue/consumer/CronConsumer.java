/*
 * Handles a fired cron event. It first schedules the next firing by publishing a clone to the
 * KemCronEvent queue, then runs the subscription for the current firing, acks, and records the
 * instance id. publishCron works on the clone, so its new subscribe info and schedule time are set
 * on the copy and execute still gets the current firing's info. Any exception, including one
 * raised while scheduling, discards the message with its error text.
 */
package kd.isc.kem.core.queue.consumer;

import java.util.Date;

import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.SerializationUtils;
import kd.isc.kem.core.event.CronEvent;
import kd.isc.kem.core.event.Event;
import kd.isc.kem.core.queue.KemQueueAcker;
import kd.isc.kem.core.queue.KemQueueConsumer;
import kd.isc.kem.core.queue.KemQueueFactory;
import kd.isc.kem.core.queue.KemQueuePriority;
import kd.isc.kem.core.queue.KemQueueType;
import kd.isc.kem.core.queue.impl.db.KemDbQueueSaver;
import kd.isc.kem.core.subscribe.SubscriberManager;
import kd.isc.kem.core.subscribe.handler.LogHandler;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.task.KemCronJobUtil;
import kd.isc.kem.core.task.KemSubscribeTask;

/**
 * 定时事件执行订阅动作的消费者
 */
public class CronConsumer implements KemQueueConsumer<CronEvent> {

    private static Log logger = LogFactory.getLog(KemSubscribeTask.class);

    @Override
    public void onMessage(CronEvent msg, long msgId, boolean resend, KemQueueAcker acker) {
        try {
            CronEvent newMsg = SerializationUtils.clone(msg);
            publishCron(newMsg);
            SubscribeInfo subscribeInfo = msg.getSubInfo();
            SubscriberManager.execute(subscribeInfo);
            acker.ack(msgId);
            if (subscribeInfo != null) {
                KemDbQueueSaver.updateSubInstanceId(msgId, subscribeInfo.getSubInstanceId());
            }
        } catch (Exception e) {
            logger.error(CronConsumer.class.getSimpleName(), e);
            acker.discard(msgId, LogHandler.getExMsg(e));
        }
    }

    private void publishCron(CronEvent msg) {
        //发起下次定时
        long subInstanceId = ID.genLongId();
        Date scheduleTime = KemCronJobUtil.getNextScheduleTime(msg.getCronExpress());

        Date now = new Date();
        long cronMinInterval = 30000L;
        // A next firing less than 30 seconds away is pushed to now plus 30 seconds. For example,
        // if the cron gives now+10s, the item is scheduled at now+30s.
        if (scheduleTime.getTime() - now.getTime() < cronMinInterval) {//给定时增加最小时间
            scheduleTime = new Date(now.getTime() + cronMinInterval);
        }

        //更新下次定时时间
        Event event = msg.getSubInfo().getEvent();
        // The next firing's event data carries its own schedule time under "scheduleTime".
        if (event != null && event.getData() != null) {
            JsonHashMap jsonEventData = event.getData();
            jsonEventData.put("scheduleTime", scheduleTime);
        }

        // A fresh instance id makes each firing a separate subscription instance.
        SubscribeInfo subInfo = new SubscribeInfo(subInstanceId, msg.getSubId(), msg.getSubNumber(), event, scheduleTime);
        msg.setSubInfo(subInfo);
        msg.setScheduleTime(scheduleTime);
        //send next cron
        String queueName = "KemCronEvent";
        //日志显示为: 事件编号:定时时间
        String remark = event != null ? event.getEventNumber() + ":" + scheduleTime : "";
        long msgId = subInstanceId; //生成的id作为队列数据保存的id主键
        // Published with Normal priority and delivery count 1. KemDbQueueImpl saves it only when
        // the event's isPub flag is set; otherwise it deletes the subscription's queued rows,
        // which ends the chain of firings.
        KemQueueFactory.getQueue(queueName).publish(msgId, queueName, KemQueueType.Cron, KemQueuePriority.Normal, scheduleTime, 1, msg, msg.getSubId(), subInstanceId,
                remark);
    }
}
