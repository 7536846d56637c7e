/*
 * Registers and unregisters entity-operation event bindings for subscription records on the
 * external system reached through each subscription's data source. The public batch methods load
 * subscriptions by id from cache and run a private per-record routine for each one. They return a
 * map from each loaded subscription to null on success or to a wrapped KemException on failure, so
 * one failing record does not stop the rest. Each per-record routine reloads the event, requires
 * the entity event type and resolves the data source's dblink. It then opens a connection inside
 * LambdaUtil.connectionManager and calls the connector factory with the Event_Mesh trigger type
 * and the subscription id.
 */
package kd.isc.kem.core.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.common.util.LambdaUtil;
import kd.isc.kem.common.util.StringUtil;
import kd.isc.kem.core.exception.KemCoreError;

public class SubOperateEventUtil {
    private static final Log LOG = LogFactory.getLog(SubOperateEventUtil.class);
    private static final String PARAM_NAME = "paraname";

    /**
     * 订阅
     *
     * @param subIds 订阅Ids
     * @return Map<订阅entity, 注册事件中产生的异常消息>
     */
    public static Map<DynamicObject, RuntimeException> attachEvents(Object[] subIds) {
        // Null or empty ids return an empty map without querying.
        if (subIds == null || subIds.length < 1) {
            return Collections.emptyMap();
        }
        QFilter[] qFilters = QFilterUtil.builder().put("id", "in", subIds).build();
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("kem_subscribe", qFilters);
        // Ids that match no record are simply absent from the result, so the map can have fewer
        // entries than subIds.
        if (CollectionUtil.isEmpty(map)) {
            return Collections.emptyMap();
        }
        Map<DynamicObject, RuntimeException> result = new HashMap<>(map.size());
        for (DynamicObject sub : map.values()) {
            // Failures are caught per subscription so the remaining ones are still processed; a
            // null value marks success.
            try {
                attachEvents(sub);
                result.put(sub, null);
            } catch (KDException e) {
                LOG.error(e);
                String msg = e.getMessage();
                // A KDException whose message shows a database string-length overflow gets the
                // localized message under key SubOperateEventUtil_0, while any other KDException
                // gets a generic message.
                if (msg != null && msg.contains("value too long for type character")) {
                    result.put(sub, new KemException(e, KemCoreError.CoreError, ResManager.loadKDString("事件注册失败，请检查事件和数据源配置是否正确。", "SubOperateEventUtil_0", "isc-kem-core", new Object[0])));
                } else {
                    result.put(sub, new KemException(e, KemCoreError.CoreError, "SubOperateEventUtil.attachEvents error"));
                }
            } catch (Throwable e) {
                LOG.error(e);
                result.put(sub, new KemException(e, KemCoreError.CoreError, "SubOperateEventUtil.attachEvents error"));
            }
        }
        return result;
    }

    private static void attachEvents(DynamicObject sub) {
        DynamicObject event = sub.getDynamicObject("eventid");
        long eventId = event.getLong("id");
        // The eventid reference is used only for its id; the full event is reloaded from cache to
        // read its type, operations and data entries.
        event = BusinessDataServiceHelper.loadSingleFromCache(eventId, "kem_event");
        // Non-entity events throw here, and the batch caller records this as that subscription's
        // error.
        if (EventType.ENTITY.getCode() != event.getInt("eventtype")) {
            throw new KemException(KemCoreError.CoreError, "not a entity event");
        }
        String entity = event.getString("bizobjectnumber");
        String operate = event.getString("operation");
        // Splits the comma list, drops blank items and removes duplicates through a set, so order
        // is not kept; for example "save,,audit,save" becomes save and audit.
        String[] ops = Arrays.stream(operate.split(",")).filter(it -> !StringUtil.isBlank(it)).collect(Collectors.toSet()).toArray(new String[0]);
        DynamicObjectCollection dataEntry = event.getDynamicObjectCollection("data_entry");
        if (CollectionUtil.isEmpty(dataEntry)) {
            throw new KemException(KemCoreError.CoreError, "event data must not be empty");
        }
        // Groups the parameter rows by parent id; rows with pid 0 are the top level, where
        // parseParamFlatten starts.
        Map<Long, List<DynamicObject>> map = dataEntry.stream().collect(Collectors.groupingBy(it -> it.getLong("pid")));
        Map<String, Object> requires = parseParamFlatten(map, 0L);
        long dataSourceId = sub.getLong("eventdatasourceid.id");
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");
        long dblinkId = dataSource.getLong("dblink_id");
        // The connection is closed by try-with-resources, and the lambda returns null because only
        // the registration side effect matters.
        LambdaUtil.connectionManager(true, () -> {
            try (ConnectionWrapper cn = ConnectionManager.getConnection(dblinkId)) {
                String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
                cn.getFactory().attachEvents(cn, iscHub, EventBindingUtil.TriggerType.Event_Mesh, sub.getLong("id"), entity, ops, requires);
            }

            return null;
        });
    }

    // Builds a nested parameter map from the parent/child entry rows; leaf parameters map to 1.
    private static Map<String, Object> parseParamFlatten(Map<Long, List<DynamicObject>> map, Long pid) {
        // Example: rows head(id 1, pid 0), no(id 2, pid 1) and amt(id 3, pid 0) give {head={no=1},
        // amt=1}. If two rows at one level share a paraname, the later row overwrites the earlier
        // one.
        List<DynamicObject> currList = map.get(pid);
        if (CollectionUtil.isEmpty(currList)) {
            return Collections.emptyMap();
        } else {
            Map<String, Object> requires = new HashMap(16);

            for (DynamicObject curr : currList) {
                String paraName = curr.getString("paraname");
                Map<String, Object> result = parseParamFlatten(map, curr.getLong("id"));
                requires.put(paraName, result.isEmpty() ? 1 : result);
            }

            return requires;
        }
    }

    /**
     * Detaches a single subscription by reusing the batch path and rethrows its stored error after
     * logging it with the id; an unknown id fails the not-empty assertion.
     */
    public static void detachEvent(Object subId) {
        KemAssert.notNull(subId, "subId must be not null");
        Map<DynamicObject, RuntimeException> map = detachEvents(new Object[]{subId});
        KemAssert.notEmpty(map, "subscription " + subId + " not found");
        // With a single id the map holds at most one entry, so the first value is that
        // subscription's outcome.
        RuntimeException e = map.values().toArray(new RuntimeException[0])[0];
        if (e != null) {
            LOG.error("KEM_LOG:" + subId, e);
            throw e;
        }
    }

    /**
     * Mirrors attachEvents, but every Throwable gets the same generic message with no special case
     * for length errors.
     */
    public static Map<DynamicObject, RuntimeException> detachEvents(Object[] subIds) {
        if (subIds != null && subIds.length >= 1) {
            QFilter[] qFilters = QFilterUtil.builder().put("id", "in", subIds).build();
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("kem_subscribe", qFilters);
            if (CollectionUtil.isEmpty(map)) {
                return Collections.emptyMap();
            }
            Map<DynamicObject, RuntimeException> result = new HashMap<>(map.size());
            for (DynamicObject sub : map.values()) {
                try {
                    detachEvents(sub);
                    result.put(sub, null);
                } catch (Throwable e) {
                    LOG.error(e);
                    result.put(sub, new KemException(e, KemCoreError.CoreError, "SubOperateEventUtil.detachEvents error"));
                }
            }
            return result;
        }
        return Collections.emptyMap();
    }

    /**
     * Uses the same event and data source lookups as attach, but needs no operations or
     * parameters: the connector detaches by subscription id and entity only.
     */
    private static void detachEvents(DynamicObject sub) {
        DynamicObject event = sub.getDynamicObject("eventid");
        long eventId = event.getLong("id");
        event = BusinessDataServiceHelper.loadSingleFromCache(eventId, "kem_event");
        if (EventType.ENTITY.getCode() != event.getInt("eventtype")) {
            throw new KemException(KemCoreError.CoreError, "not a entity event");
        }
        String entity = event.getString("bizobjectnumber");
        long dataSourceId = sub.getLong("eventdatasourceid.id");
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");
        long dblinkId = dataSource.getLong("dblink_id");
        LambdaUtil.connectionManager(true, () -> {
            try (ConnectionWrapper cn = ConnectionManager.getConnection(dblinkId)) {
                String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
                cn.getFactory().detachEvents(cn, iscHub, EventBindingUtil.TriggerType.Event_Mesh, sub.getLong("id"), entity);
            }
            return null;
        });
    }

}
