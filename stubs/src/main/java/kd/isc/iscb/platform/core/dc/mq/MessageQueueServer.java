package kd.isc.iscb.platform.core.dc.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the integration platform's message queue server: an in-JVM broker for one server
 * group that keeps the published messages per queue (topic), in order.
 */
public class MessageQueueServer {

    private final long groupId;
    private final Map<String, List<String>> queues = new ConcurrentHashMap<>();

    public MessageQueueServer(long groupId) {
        this.groupId = groupId;
    }

    public long getGroupId() {
        return groupId;
    }

    void put(String queue, String message) {
        queues.computeIfAbsent(queue, k -> Collections.synchronizedList(new ArrayList<>())).add(message);
    }

    /**
     * The messages published to the queue so far, oldest first.
     */
    public List<String> getMessages(String queue) {
        List<String> list = queues.get(queue);
        if (list == null) {
            return Collections.emptyList();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }
}
