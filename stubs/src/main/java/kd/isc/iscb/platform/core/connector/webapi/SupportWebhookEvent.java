package kd.isc.iscb.platform.core.connector.webapi;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * Stand-in for the integration platform's mark of a connector that receives webhooks.
 */
public interface SupportWebhookEvent {

    Object webhookMsgHandle(ConnectionWrapper cn, Map<String, Object> data);
}
