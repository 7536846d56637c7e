package kd.isc.iscb.platform.core.connector;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.webapi.SupportWebhookEvent;
import kd.isc.iscb.util.connector.EventBindingUtil;

/**
 * Stand-in for the integration platform's connector: the one connector of this JVM. It records the
 * event bindings per connection (attach, detach) in memory, and answers a webhook with what it
 * received.
 */
public class ConnectionFactory implements SupportWebhookEvent {

    private static final Log log = LogFactory.getLog(ConnectionFactory.class);

    /** connection id → subscription id → binding */
    private static final Map<Long, Map<Long, Map<String, Object>>> BINDINGS = new ConcurrentHashMap<>();

    public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long subId,
                             String entity, String[] operations, Map<String, Object> requires) {
        Map<String, Object> binding = new HashMap<>(8);
        binding.put("iscHub", iscHub);
        binding.put("triggerType", type.name());
        binding.put("subId", subId);
        binding.put("entity", entity);
        binding.put("operations", Arrays.asList(operations));
        binding.put("requires", requires);
        BINDINGS.computeIfAbsent(cn.getId(), k -> new ConcurrentHashMap<>()).put(subId, binding);
        log.info("event binding attached: connection={}, {}", cn.getId(), binding);
    }

    public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long subId, String entity) {
        Map<Long, Map<String, Object>> map = BINDINGS.get(cn.getId());
        Map<String, Object> removed = map == null ? null : map.remove(subId);
        log.info("event binding detached: connection={}, hub={}, type={}, subId={}, entity={}, found={}",
                cn.getId(), iscHub, type, subId, entity, removed != null);
    }

    /**
     * The bindings now attached on a connection, by subscription id.
     */
    public static Map<Long, Map<String, Object>> getEventBindings(long connectionId) {
        Map<Long, Map<String, Object>> map = BINDINGS.get(connectionId);
        return map == null ? Collections.emptyMap() : new HashMap<>(map);
    }

    @Override
    public Object webhookMsgHandle(ConnectionWrapper cn, Map<String, Object> data) {
        log.info("webhook received on connection {}: {}", cn.getId(), data);
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", true);
        result.put("connectionId", cn.getId());
        result.put("connection", cn.getConfig().getString("number"));
        result.put("received", data);
        return result;
    }
}
