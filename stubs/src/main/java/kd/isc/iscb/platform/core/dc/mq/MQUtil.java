package kd.isc.iscb.platform.core.dc.mq;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the integration platform's message queue helper: publishes a message to the queue
 * named by the publisher row's "queue" field on the in-JVM server, and returns the message's new id.
 */
public class MQUtil {

    private static final Log log = LogFactory.getLog(MQUtil.class);

    public static long publish(String msg, MessageQueueServer server, DynamicObject topicMeta, String source) {
        String queue = topicMeta.getString("queue");
        if (queue == null || queue.trim().isEmpty()) {
            throw new IllegalArgumentException("publisher " + topicMeta.getString("number") + " has no queue");
        }
        long id = ID.genLongId();
        server.put(queue, msg);
        log.info("mq publish: id={}, server group={}, queue={}, source={}, message={}",
                id, server.getGroupId(), queue, source, msg);
        return id;
    }
}
