package kd.isc.kem.core.queue;

/**
 * 队列消息类型. The code is stored in t_kem_queue.ftype; the name picks the consumer.
 */
public enum KemQueueType {
    None(0), Event(1), Cron(2), Action(3);

    private final int code;

    KemQueueType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The type of a stored code; an unknown code gives None, whose consumer only logs the payload.
     */
    public static KemQueueType getQueueType(int code) {
        for (KemQueueType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return None;
    }
}
