/*
 * Turns a batch of operation-event records into payloads shaped by a subscribed event's parameter
 * tree, then publishes each one. handle loads the subscription and its event from cache and
 * rejects missing data, a missing subscription or event, or a disabled event. getDataList then
 * builds one filtered map per record, and each map is published through the event service by
 * subscription id. getData walks the event's "data_entry" rows as a tree keyed by parent id. It
 * validates or converts each value by its declared type and recurses into structures and
 * multilingual values. Errors that are not KemException are logged and rewrapped as KemException.
 */
package kd.isc.kem.core.event.operate;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.TriggerHandler;
import kd.isc.iscb.util.dt.D;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.ParamType;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.StringUtil;
import kd.isc.kem.core.event.EventPubInfo;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.core.exception.KemCoreError;

public class SubOperateEventHandler implements TriggerHandler {

    private static final Log LOG = LogFactory.getLog(SubOperateEventHandler.class);
    /**
     * Key that getData adds to each root-level ENTITY payload, holding the record's "#EVENT"
     * value.
     */
    public static final String $OPERATION = "_$OPERATION";
    /**
     * Key that getDataList adds to each non-null payload, holding the event's "bizobjectnumber".
     */
    public static final String $ENTITY_NUMBER = "_$ENTITY_NUMBER";

    /**
     * Returns every EventPubInfo produced for all records, with duplicates removed; an exception
     * from any record aborts the whole batch.
     */
    @Override
    public Object handle(long subId, List<?> list) {
        LOG.info("KEM_LOG:SubOperateEventHandler.handle InstanceId：{},  TraceId：{}, subId = {}, list = {}",
                Instance.getInstanceId(), RequestContext.get().getTraceId(), subId, JacksonUtil.writeValueAsString(list));
        try {
            // A null or empty batch is rejected before any cache lookup is made.
            if (CollectionUtil.isEmpty(list)) {
                throw new KemException(KemCoreError.CoreError, MessageFormat.format("subId {0} operate event data must not be null", subId));
            }
            DynamicObject sub = BusinessDataServiceHelper.loadSingleFromCache(subId, "kem_subscribe");
            if (sub == null) {
                throw new KemException(KemCoreError.CoreError, MessageFormat.format("subId {0} does not exist", subId));
            }
            long eventId = sub.getLong("eventid.id");
            DynamicObject event = BusinessDataServiceHelper.loadSingleFromCache(eventId, "kem_event");
            if (event == null) {
                throw new KemException(KemCoreError.CoreError, MessageFormat.format("eventId {0} does not exist", eventId));
            }
            // Only an "enable" value of exactly "1" counts as enabled; any other value, including
            // null, rejects the call.
            if (!"1".equals(event.getString("enable"))) {
                throw new KemException(KemCoreError.CoreError, MessageFormat.format("event 【{0}】 is disabled", event.getString("number")));
            }
        
            // Each element is treated as a map from input field name to value, which getData reads
            // by parameter name.
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) list;


            List<Map<String, Object>> newDataList = getDataList(event, dataList);

            List<EventPubInfo> result = new ArrayList<>(16);
            for (Map<String, Object> map : newDataList) {
                List<EventPubInfo> eventPubInfoList = KemEventFactory.getEventService().publishBySubId(subId, map);
                result.addAll(eventPubInfoList);
            }
            // distinct() relies on EventPubInfo equality, so equal results from different records
            // are kept once.
            return result.stream().distinct().collect(Collectors.toList());
        } catch (Exception e) {
            // KemException is rethrown unchanged so its error is not wrapped twice; other failures
            // keep the original as the cause.
            if (e instanceof KemException) {
                throw e;
            }
            LOG.error("KEM_LOG:SubOperateEventHandler.handle", e);
            throw new KemException(e,KemCoreError.CoreError, e.getMessage());
        }
    }

    /**
     * When the event defines no parameters, this returns an empty list and handle publishes
     * nothing.
     */
    private static List<Map<String, Object>> getDataList(DynamicObject event, List<Map<String, Object>> dataList) {
        DynamicObjectCollection entry = event.getDynamicObjectCollection("data_entry");
        if (entry.isEmpty()) {
            return Collections.emptyList();
        }
        // Groups parameter rows by parent id; root rows have pid 0. For example, rows A(id 10, pid
        // 0) and B(id 11, pid 10) give {0:[A], 10:[B]}.
        Map<Long, List<DynamicObject>> pidMap = entry.stream().collect(Collectors.groupingBy(it -> it.getLong("pid")));
        List<Map<String, Object>> result = new ArrayList<>(dataList.size());
        for (Map<String, Object> data : dataList) {
            Map<String, Object> map = getData(data,0,pidMap,null, EventType.ENTITY);
            // getData returns null when no root rows exist; that null entry is still added to the
            // result.
            if (map != null) {
                map.put(SubOperateEventHandler.$ENTITY_NUMBER, event.getString("bizobjectnumber"));
            }
            result.add(map);
        }
        return result;
    }

    /**
     * Builds a map with one key per parameter row under pid, so input keys with no configured row
     * are dropped. A null or absent input value is kept as an explicit null. fullParent
     * accumulates a dotted path for validator messages, e.g. "order" then "order.customer".
     */
    public static Map<String, Object> getData(
            Map<String, Object> data, long pid, Map<Long, List<DynamicObject>> pidMap, String fullParent, EventType eventType) {
        List<DynamicObject> params = pidMap.get(pid);
        // No rows under this parent means there is no nested definition; callers use the null
        // result to fall back to the raw or validated value.
        if (CollectionUtil.isEmpty(params)) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(params.size());
        for (DynamicObject it : params) {
            String param = it.getString("paraname");
            Object value = data.get(param);
            if (value == null) {
                result.put(param,null);
                continue;
            }
            String fullParam = StringUtil.isBlank(fullParent) ? param : (fullParent + "." + param);
            ParamType paramType = ParamType.getParamType(it.getString("paratype"));
            boolean isMul = it.getBoolean("ismultivalue");
            // A multilingual value becomes a nested map when child rows exist under this row;
            // otherwise it collapses to the current-locale text through LocaleString.
            if (ParamType.Multilingual == paramType) {
                Map<String, String> map = (Map<String, String>) paramType.validator(fullParam, value, isMul);
                Map<String, Object> mapVal = getData(new HashMap<>(map), it.getLong("id"), pidMap, fullParam,eventType);
                Object val = mapVal == null ? LocaleString.fromMap(map).getLocaleValue() : mapVal;
                result.put(param,val);
            } else if (ParamType.Struct == paramType) {
                // Each element of a multi-valued struct is filtered against this row's children;
                // an element becomes null when the row has no children.
                if(isMul){
                    List<Map<String, Object>> list = (List<Map<String, Object>>) paramType.validator(fullParam, value, isMul);
                    List<Map<String, Object>> mapList = new ArrayList<>(list.size());
                    for(Map<String, Object> map : list){
                        mapList.add(getData(map,it.getLong("id"),pidMap,fullParam,eventType));
                    }
                    result.put(param,mapList);
                }else {
                    Map<String, Object> map;
                    try {
                        map = (Map<String, Object>) paramType.validator(fullParam, value, isMul);
                    } catch (Exception e) {
                        if (eventType == EventType.ENTITY) {
                            List<DynamicObject> objects = pidMap.get(it.getLong("id"));
                            if (CollectionUtil.isEmpty(objects)) {
                                // 允许过滤字段有structs，会把结构体字段的值用id代替
                                result.put(param,D.isLong(value.toString()) ? D.l(value) : value);
                                continue;
                            }
                        }
                        throw new KemException(e,KemCoreError.CoreError, kd.isc.iscb.util.misc.StringUtil.getMessage(e));
                    }
                    result.put(param,getData(map,it.getLong("id"),pidMap,fullParam,eventType));
                }
           } else {
                // Date and time values are validated but stored unchanged, so the sender's format
                // is preserved.
                if (ParamType.DateTime == paramType || ParamType.Date == paramType || ParamType.Time == paramType) {
                    // 日期时间类型只做校验不转换，返回原值
                    paramType.validator(fullParam, value, isMul);
                    result.put(param,value);
                } else {
                    // All other types store whatever the validator returns, which may be a
                    // converted value.
                    result.put(param,paramType.validator(fullParam, value, isMul));
                }
            }
        }
        // Nested calls pass a non-zero pid, so only the top level of an ENTITY payload gets the
        // operation marker.
        if (eventType == EventType.ENTITY && pid == 0L) {
            result.put(SubOperateEventHandler.$OPERATION, data.get("#EVENT"));
        }
        return result;
    }

}
