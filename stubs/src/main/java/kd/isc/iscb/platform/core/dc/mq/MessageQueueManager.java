package kd.isc.iscb.platform.core.dc.mq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the integration platform's message queue manager: one in-JVM server per server
 * group id, made on first use.
 */
public class MessageQueueManager {

    private static final Map<Long, MessageQueueServer> SERVERS = new ConcurrentHashMap<>();

    public static MessageQueueServer get(long groupId) {
        return SERVERS.computeIfAbsent(groupId, MessageQueueServer::new);
    }
}
