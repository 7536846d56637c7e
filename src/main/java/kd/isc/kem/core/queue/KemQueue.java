package kd.isc.kem.core.queue;

import java.util.Date;

/**
 * 队列服务: puts messages on a named queue and removes them.
 */
public interface KemQueue {

    /**
     * Stores msg as one queue item of the given type, due at scheduleTime.
     */
    void publish(long msgId, String queue, KemQueueType type, KemQueuePriority priority, Date scheduleTime, int deliveryCount,
                 Object msg, long subId, long subInstanceId, String remark);

    void deleteByMsgId(long msgId);

    /**
     * Removes the subscription's waiting items.
     */
    void deleteBySubId(long subId);
}
