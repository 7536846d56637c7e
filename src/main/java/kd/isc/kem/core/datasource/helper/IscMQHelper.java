/*
 * Publishes a message string to a message-queue topic. The topic record's group_id picks the queue
 * server, and the message is sent with the fixed tag "KEM:kem_subscribe", returning the long that
 * MQUtil.publish gives.
 */
package kd.isc.kem.core.datasource.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;

public class IscMQHelper {

    public static long send(DynamicObject topicMeta, String msg) {
        MessageQueueServer server = MessageQueueManager.get(topicMeta.getLong("group_id"));
        return MQUtil.publish(msg, server, topicMeta, "KEM:kem_subscribe");
    }
}
