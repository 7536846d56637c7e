package kd.isc.kem.core.queue;

/**
 * 队列执行器: claims a queue item and runs it with its consumer.
 */
public interface KemQueueExecutor {

    /**
     * Claims the item; false when it is not (or no longer) this executor's to run.
     */
    boolean canHandle(KemQueueItem item);

    void handle(KemQueueItem item, KemQueueConsumer consumer);
}
