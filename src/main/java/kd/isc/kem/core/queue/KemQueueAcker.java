package kd.isc.kem.core.queue;

/**
 * 应答确认: settles the outcome of one queue item.
 */
public interface KemQueueAcker {

    /**
     * The item is done.
     */
    void ack(long msgId);

    /**
     * The item goes back to the queue to be delivered again.
     */
    void deny(long msgId, String errMsg);

    /**
     * The item failed and is not delivered again.
     */
    void discard(long msgId, String errMsg);
}
