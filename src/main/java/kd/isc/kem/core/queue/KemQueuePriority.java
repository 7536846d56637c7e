package kd.isc.kem.core.queue;

/**
 * 队列消息优先级. The code is stored in t_kem_queue.fpriority; among items due at the same time the
 * lower code is loaded first.
 */
public enum KemQueuePriority {
    Normal(5);

    private final int code;

    KemQueuePriority(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The priority of a stored code; an unknown code gives Normal.
     */
    public static KemQueuePriority getPriority(int code) {
        for (KemQueuePriority priority : values()) {
            if (priority.code == code) {
                return priority;
            }
        }
        return Normal;
    }
}
