package kd.isc.kem.core.queue;

/**
 * 队列消费者: handles one decoded message and settles it through the acker.
 */
public interface KemQueueConsumer<T> {

    /**
     * @param msg    the decoded message
     * @param msgId  the queue item id
     * @param resend true when the item was delivered before
     * @param acker  settles the item: ack, deny or discard
     */
    void onMessage(T msg, long msgId, boolean resend, KemQueueAcker acker);
}
