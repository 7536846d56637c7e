/*
 * Settles one queue message once. The first call to ack, deny or discard sets isAck and changes
 * the item's status through KemDbQueueSaver; later calls on the same instance do nothing. ack
 * moves the item from R1 to F1 only while it is still R1, deny re-enqueues it with the error text,
 * and discard sets it to E1 with the error text. Because isAck ignores msgId, one acker can settle
 * only one message.
 */
package kd.isc.kem.core.queue.impl.db;

import java.util.Collections;

import kd.isc.kem.core.queue.KemQueueAcker;
import kd.isc.kem.core.queue.KemQueueItemStatus;

/**
 * 应答确认器
 */
public class KemDbQueueAcker implements KemQueueAcker {

    private boolean isAck = false;

    @Override
    public void ack(long msgId) {
        if (isAck) {
            return;
        }
        isAck = true;
        KemDbQueueSaver.cmpAndSetQueueItemStatus(msgId, Collections.singleton(KemQueueItemStatus.R1), KemQueueItemStatus.F1);
    }

    @Override
    public void deny(long msgId, String errMsg) {
        if (isAck) {
            return;
        }
        isAck = true;
        KemDbQueueSaver.reEnQueue(msgId, errMsg);
    }

    @Override
    public void discard(long msgId, String errMsg) {
        if (isAck) {
            return;
        }
        isAck = true;
        KemDbQueueSaver.setQueueItemStatus(msgId, KemQueueItemStatus.E1, errMsg);
    }
}
