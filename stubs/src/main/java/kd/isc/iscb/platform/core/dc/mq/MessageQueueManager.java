package kd.isc.iscb.platform.core.dc.mq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the integration platform's message queue manager: one in-JVM server per
 * isc_mq_server row, made on first use; a group id with no such row is refused.
 */
public class MessageQueueManager {

    private static final Map<Long, MessageQueueServer> SERVERS = new ConcurrentHashMap<>();

    public static MessageQueueServer get(long groupId) {
        if (QueryServiceHelper.queryOne("isc_mq_server", "id", new QFilter("id", "=", groupId).toArray()) == null) {
            throw new KDBizException("message queue server " + groupId + " does not exist");
        }
        return SERVERS.computeIfAbsent(groupId, MessageQueueServer::new);
    }
}
