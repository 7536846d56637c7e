package kd.isc.kem.core.queue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.kem.core.queue.impl.db.KemDbQueueImpl;

/**
 * 队列工厂: hands out the database queue of a name, one instance per name.
 */
public class KemQueueFactory {

    private static final Map<String, KemQueue> queues = new ConcurrentHashMap<>();

    private KemQueueFactory() {
    }

    public static KemQueue getQueue(String name) {
        return queues.computeIfAbsent(name == null ? "" : name, KemDbQueueImpl::new);
    }
}
