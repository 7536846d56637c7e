package kd.isc.kem.core.queue;

/**
 * 队列消息状态, stored by name in t_kem_queue.fstatus.
 */
public enum KemQueueItemStatus {
    /**
     * 等待执行
     */
    C1,
    /**
     * 执行中
     */
    R1,
    /**
     * 执行完成
     */
    F1,
    /**
     * 执行失败
     */
    E1,
    /**
     * 执行超时
     */
    T1
}
