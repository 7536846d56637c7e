/*
 * Creates, unsubmits and deletes the kem_subscribe record bound to a PBC flow definition, and
 * builds a sample payload for an event from its parameter tree. The three PBC methods share one
 * lookup, srcsubtype "2" plus srcsubid equal to the flow id, so a repeated create for the same
 * flow reuses the record found. Creation saves, optionally attaches operation events, then
 * submits, undoing earlier steps when a later one fails. Unsubmit and delete detach operation
 * events first for entity events; save and unsubmit also clear the event service cache.
 */
package kd.isc.kem.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.ParamType;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.model.SubscribeDto;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.common.util.StringUtil;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.core.exception.KemCoreError;

public class KemHelper {

    private static final Log LOGGER = LogFactory.getLog(KemHelper.class);

    /**
     * Entity name of the subscription records that are loaded, saved, submitted, unsubmitted and
     * deleted here.
     */
    private static final String FORM_KEM_SUBSCRIBE = "kem_subscribe";
    private static final String ID = "Id";
    private static final String KEY_TARGET_ENTRY = "target_entry";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESC = "desc";
    private static final String KEY_RETRY = "retry";
    private static final String KEY_SUBID = "subid";
    private static final String KEY_TRIGGERTYPE = "triggertype";
    private static final String KEY_PBC_FLOW = "pbc_flow";
    private static final String KEY_TARGETAPPNAME = "targetappname";
    private static final String KEY_ACTIONTYPE = "actiontype";
    private static final String KEY_TARGETTYPE = "targetType";
    private static final String KEY_ACTIONNAME = "actionname";
    private static final String KEY_ACTION_BASETYPE = "action_basetype";
    private static final String KEY_ACTION_BASEDATA = "action_basedata";
    private static final String KEY_ACTIONCONFIG_TAG = "actionconfig_tag";
    private static final String KEY_ENABLE = "enable";
    private static final String KEY_EVENTID = "eventid";
    private static final String KEY_STATUS = "status";
    private static final String KEY_CREATOR = "creator";
    private static final String KEY_EVENTDATASOURCEID = "eventdatasourceid";
    /**
     * Together with srcsubid, identifies the subscription made for a PBC flow: srcsubtype "2" and
     * srcsubid the flow definition id form the lookup key.
     */
    private static final String KEY_SRCSUBTYPE="srcsubtype";
    private static final String KEY_SRCSUBID="srcsubid";
    private static final String KEY_ISVID="isvid";


    /**
     * 根据PBC订阅结构创建订阅并提交
     *
     * @param dto
     * @return
     */
    public static long createSubscribeByPbc(SubscribeDto dto) {
        LOGGER.info("KEM_LOG:" + dto.toString());
        // Filled only when the event type is "5", by the operation-event attach step.
        Map<DynamicObject, RuntimeException> error = null;
        // 1. 校验 PBC 流程定义
        DynamicObject flow = QueryServiceHelper.queryOne("pbc_flow_def", "Id,number,name,comment", new QFilter("id", "=", dto.getPbcFlowDefineId()).toArray());
        // The flow is checked before anything is written; its number, name and comment feed the
        // subscription and its target.
        if (flow == null) {
            throw new KemException(KemCoreError.CoreError, "pbc flow def “" + dto.getPbcFlowDefineId() + "” not found");
        }

        // 2. 查询事件
        DynamicObject event = BusinessDataServiceHelper.loadSingleFromCache("kem_event", new QFilter("number", "=", dto.getEventNumber()).toArray());
        if (event == null) {
            throw new KemException(KemCoreError.CoreError, "event “" + dto.getEventNumber() + "” not found");
        }

        // An event whose enable field is "0" cannot be subscribed.
        if(event.getString(KEY_ENABLE).equals("0")){
            throw new KemException(KemCoreError.CoreError, "event “" + dto.getEventNumber() + "” is disable");
        }


        // The number is flow number, underscore, then a freshly generated id, e.g. flow F01 gives
        // "F01_" followed by that id; a new id is drawn on every call, so a reused record also
        // gets a new number.
        StringBuilder str = new StringBuilder();

        // 3. 构建订阅
        // 3.1. 主表
        str.append(flow.getString(KEY_NUMBER));
        str.append('_');
        str.append(DBServiceHelper.genStringIds("kem_subscribe", 1)[0]);
        DynamicObject subData = null;
        // Looks for a record earlier created for this flow, so a repeated call updates it rather
        // than adding another.
        subData= BusinessDataServiceHelper.loadSingle(FORM_KEM_SUBSCRIBE, new QFilter(KEY_SRCSUBTYPE, "=","2")
                .and(new QFilter(KEY_SRCSUBID,"=",Long.valueOf(dto.getPbcFlowDefineId()))).toArray());

        // No record: a new one is created with the lookup key. Status "B": rejected. Any other
        // status falls through and the found record is overwritten below.
        if(null==subData){
            subData = BusinessDataServiceHelper.newDynamicObject(FORM_KEM_SUBSCRIBE);
            subData.set(KEY_SRCSUBID, dto.getPbcFlowDefineId());
            subData.set(KEY_SRCSUBTYPE, "2");
        }else if("B".equals(subData.getString("status"))){
            //已提交状态，不允许重复订阅
            throw new KemException(KemCoreError.CoreError,ResManager.loadKDString("订阅发布失败：存在相同数据，请修改。", "KemHelper_0", "isc-kem-core"));
        }

        subData.set(KEY_NUMBER, str.toString());
        subData.set(KEY_NAME, flow.getString(KEY_NAME));
        //产品在视图层定义好的值
        String isvid = ISVServiceHelper.getISVInfo().getId();
        subData.set(KEY_ISVID,isvid);
        subData.set(KEY_DESC, ResManager.loadKDString("PBC同步创建事件订阅", "KemHelper_1", "isc-kem-core"));

        //事件任务默认原则
        // 重试次数
        subData.set(KEY_RETRY, dto.getRetry().getCode());
        //订阅类型(触发规则)
        subData.set(KEY_TRIGGERTYPE, "1");
        // 采集期限数
        subData.set("period", 1);
        // 事件采集期限
        subData.set("triggerperiod", "0");
        // 事件及目标应用名称
        subData.set(KEY_EVENTID, event);
        subData.set(KEY_TARGETAPPNAME, flow.getString(KEY_NAME));
        // Status "A" and enable "1" are set even on a reused record, ahead of the submit step.
        subData.set(KEY_STATUS, "A");
        subData.set(KEY_ENABLE, "1");
        //创建人
        subData.set(KEY_CREATOR, RequestContext.get().getUserId());
        // An unknown data source number leaves the data source field null instead of failing.
        DynamicObject dataSource = QueryServiceHelper.queryOne("isc_data_source", "Id", new QFilter(KEY_NUMBER, "=", dto.getDataSourceNumber()).toArray());
        subData.set(KEY_EVENTDATASOURCEID, dataSource != null ? dataSource.get("Id") : null);

        // 3.2. 订阅目标
        DynamicObjectCollection targets = subData.getDynamicObjectCollection(KEY_TARGET_ENTRY);
        // Old target rows of a reused record are removed so the subscription ends with exactly
        // this one PBC target.
        targets.clear();
        DynamicObject target = new DynamicObject(targets.getDynamicObjectType());
        //处理PBC的actiontype为空情况
        DynamicObject type = QueryServiceHelper.queryOne("kem_actiontype", "id", new QFilter("number", "=", "pbc").toArray());
        // The action type is the kem_actiontype record numbered "pbc", found by number rather than
        // taken from the dto.
        target.set(KEY_ACTIONTYPE, type.get("Id"));

        // 保存 pbc 流程定义信息
        Map<String, Object> data = new HashMap<>(2);
        // The target config is stored as a JSON string holding target type "pbc", the flow id and
        // the flow's number, name and comment.
        data.put(KEY_TARGETTYPE, "pbc");
        data.put(KEY_PBC_FLOW, dto.getPbcFlowDefineId());
        data.put("number", flow.get(KEY_NUMBER));
        data.put(KEY_NAME, flow.getString(KEY_NAME));
        data.put(KEY_DESC, flow.get("comment"));
        target.set(KEY_ACTIONCONFIG_TAG, JacksonUtil.writeValueAsString(data));

        target.set(KEY_ACTIONNAME, flow.getString(KEY_NAME));
        // Any exception while setting the base type name and flow reference is dropped, and the
        // target is kept without them.
        try {
            target.set(KEY_ACTION_BASETYPE, flow.getDynamicObjectType().getName());
            target.set(KEY_ACTION_BASEDATA, flow);
        } catch (Exception ignored) {
        }

        targets.add(target);

        OperationResult result;
        Object id = null;

        //保存订阅数据
        result = OperationServiceHelper.executeOperate("save", FORM_KEM_SUBSCRIBE, new DynamicObject[]{subData}, OperateOption.create());
        //清除事件缓存
        KemEventFactory.getEventService().clearCache();

        // The event cache is cleared after the save whatever its outcome; on success the new
        // primary key is the first success id.
        if (result.isSuccess()) {
            id = result.getSuccessPkIds().get(0);
            //操作事件订阅执行
            if(event.getString("eventtype").equals("5")){
                // For event type "5" operation events are attached before submit; a non-null
                // exception in the returned map means attach failed, so the saved record is
                // deleted and the exception rethrown, leaving no subscription behind.
                error = SubOperateEventUtil.attachEvents(new Object[]{id});
                RuntimeException ex = error.values().toArray(new RuntimeException[0])[0];
                if (ex != null) {
                    LOGGER.error("SubOperateEventUtil.attachEvents:", ex);
                    DeleteServiceHelper.delete(subData.getDynamicObjectType(), new Object[]{id});
                    throw ex;
                }
            }
            //提交订阅数据
            result = OperationServiceHelper.executeOperate("submit", FORM_KEM_SUBSCRIBE, new Object[]{result.getSuccessPkIds().get(0)}, OperateOption.create());
            // Submit succeeded: its first success id is returned as the subscription id.
            if (result.isSuccess()) {
                return (long)result.getSuccessPkIds().get(0);
            } else {
                //提交订阅失败，执行回滚
                try {
                    // Rollback detaches events and deletes the saved record, each in its own try
                    // so a failed detach still lets the delete run; detach runs whatever the event
                    // type.
                    SubOperateEventUtil.detachEvent(id);
                } catch (Exception ex) {
                    LOGGER.error("KEM_LOG:"+dto, ex);
                }
                try {
                    DeleteServiceHelper.delete(subData.getDynamicObjectType(), new Object[] {id});
                } catch (Exception ex) {
                    LOGGER.error("KEM_LOG:"+dto, ex);
                }
                LOGGER.error(result.getMessage());
                throw new KemException(KemCoreError.CoreError, String.format(ResManager.loadKDString("订阅发布失败：%s", "KemHelper_2", "isc-kem-core"), result.getMessage()));
            }
        } else {
            // Save failed, so no record is stored by this call; the save message goes into the
            // exception.
            LOGGER.error(result.getMessage());
            throw new KemException(KemCoreError.CoreError, String.format(ResManager.loadKDString("订阅保存失败：%s", "KemHelper_3", "isc-kem-core"), result.getMessage()));
        }
    }

    /**
     * 根据PBC订阅结构撤销提交订阅
     *
     * @param dto
     */
    public static void unSubmitSubscribeByPbc(SubscribeDto dto) {
        // Finds the subscription keyed by the flow id as deleteSubscribeByPbc does, unbinds the
        // operation events of an entity event and puts the subscription back to status "A".
        LOGGER.info("KEM_LOG:" + dto.toString());
        // Flow and event must both exist before the record is touched; afterwards only the event
        // type is used.
        DynamicObject flow = QueryServiceHelper.queryOne("pbc_flow_def", "Id,number,name", new QFilter("id", "=", dto.getPbcFlowDefineId()).toArray());
        if (flow == null) {
            throw new KemException(KemCoreError.CoreError, "pbc flow def “" + dto.getPbcFlowDefineId() + "” not found");
        }
        DynamicObject event = BusinessDataServiceHelper.loadSingleFromCache("kem_event", new QFilter("number", "=", dto.getEventNumber()).toArray());
        if (event == null) {
            throw new KemException(KemCoreError.CoreError, "event “" + dto.getEventNumber() + "” not found");
        }
        DynamicObject subData = BusinessDataServiceHelper.loadSingle(FORM_KEM_SUBSCRIBE, new QFilter(KEY_SRCSUBTYPE, "=", "2")
                .and(new QFilter(KEY_SRCSUBID, "=", Long.valueOf(dto.getPbcFlowDefineId()))).toArray());
        if (subData == null) {
            throw new KemException(KemCoreError.CoreError, "Subscribe “" + dto + "” not found");
        }
        // Detach runs before unsubmit; an exception from it propagates and unsubmit is not
        // attempted.
        if (EventType.ENTITY.getCode() == event.getInt("eventtype")) {
            //解绑消息事件
            SubOperateEventUtil.detachEvent(subData.get(ID));
        }
        OperationResult result = OperationServiceHelper.executeOperate("unsubmit", FORM_KEM_SUBSCRIBE, new Object[]{subData.get(ID)}, OperateOption.create());
        //清除事件缓存
        KemEventFactory.getEventService().clearCache();
        // The cache is cleared before the result is checked, so it is cleared on failure too.
        if (!result.isSuccess()) {
            throw new KemException(KemCoreError.CoreError, String.format(ResManager.loadKDString("订阅撤销失败：%s", "KemHelper_4", "isc-kem-core"), result.getMessage()));
        }
    }


    /**
     * 根据PBC订阅结构删除订阅
     *
     * @param dto
     */
    public static void deleteSubscribeByPbc(SubscribeDto dto) {
        LOGGER.info("KEM_LOG:" + dto.toString());
        // 1. 校验 PBC 流程定义
        DynamicObject flow = QueryServiceHelper.queryOne("pbc_flow_def", "Id,number,name", new QFilter("id", "=", dto.getPbcFlowDefineId()).toArray());
        if (flow == null) {
            throw new KemException(KemCoreError.CoreError, "pbc flow def “" + dto.getPbcFlowDefineId() + "” not found");
        }

        // 2. 查询事件
        DynamicObject event = BusinessDataServiceHelper.loadSingleFromCache("kem_event", new QFilter("number", "=", dto.getEventNumber()).toArray());
        if (event == null) {
            throw new KemException(KemCoreError.CoreError, "event “" + dto.getEventNumber() + "” not found");
        }

        // Same flow-keyed lookup as in createSubscribeByPbc; without a record there is nothing to
        // delete and an exception is thrown.
        DynamicObject subData = BusinessDataServiceHelper.loadSingle(FORM_KEM_SUBSCRIBE, new QFilter(KEY_SRCSUBTYPE, "=","2")
                .and(new QFilter(KEY_SRCSUBID,"=",Long.valueOf(dto.getPbcFlowDefineId()))).toArray());
        if (subData == null) {
            throw new KemException(KemCoreError.CoreError, "Subscribe “" + dto + "” not found");
        }

        // Collects failures of both steps: ex keeps the last exception and errMsg every message,
        // so the delete still runs after a failed detach.
        Exception ex = null;
        List<String> errMsg = new ArrayList<>();

        try {
            if (EventType.ENTITY.getCode() == event.getInt("eventtype")) {
                //解绑消息事件
                SubOperateEventUtil.detachEvent(subData.get(ID));
            }
        } catch (Exception e) {
            LOGGER.error("KEM_LOG:"+dto, e);
            ex = e;
            errMsg.add(e.getMessage());
        }

        // Deleted by primary key through a filter; the event cache is not cleared here.
        try {
            //删除相关绑定的订阅数据
            DeleteServiceHelper.delete(FORM_KEM_SUBSCRIBE, new QFilter("id", "=", subData.get(ID)).toArray());
        } catch (Exception e) {
            LOGGER.error("KEM_LOG:"+dto, e);
            ex = e;
            errMsg.add(e.getMessage());
        }


        //事件删除提示
        if (ex != null) {
            // One exception reports both steps: if detach fails with "a" and delete with "b", the
            // message is "[a, b]" and the cause is the delete exception.
            throw new KemException(ex, KemCoreError.CoreError, errMsg.toString());
        }

    }


    /**
     * 获取事件示例
     *
     * @return {@link Map}<{@link String}, {@link Object}> sys 事件示例
     */
    public static Map<String, Object> getEventExample(long eventId) {
        // eventId must be positive; zero or negative fails the assertion.
        KemAssert.isTrue(eventId > 0, "eventId must be not null");
        DynamicObject event = BusinessDataServiceHelper.loadSingle(eventId, "kem_event");
        KemAssert.notNull(event, "eventId not exist");

        // Each data_entry row is one parameter, linked to its parent row through pid.
        DynamicObjectCollection treeEntry = event.getDynamicObjectCollection("data_entry");
        if (CollectionUtil.isEmpty(treeEntry)) {
            return Collections.emptyMap();
        }
        // Rows are grouped by parent id; top-level rows have pid 0, where the walk starts.
        Map<Long, List<DynamicObject>> pidMap = treeEntry.stream()
                .collect(Collectors.groupingBy(it -> it.getLong("pid")));

        return getEventExample(0L, pidMap);
    }

    //获取事件示例节点
    private static Map<String, Object> getEventExample(Long pid, Map<Long, List<DynamicObject>> pidMap) {
        // Each parent's children are removed from the map as they are read, so each group is used
        // at most once.
        List<DynamicObject> roots = pidMap.remove(pid);
        if (CollectionUtils.isEmpty(roots)) {
            return Collections.emptyMap();
        }
        // Keyed by paraname; rows with the same name under one parent keep only the last.
        Map<String, Object> result = new HashMap<>(roots.size());
        for (DynamicObject root : roots) {
            ParamType paramType = ParamType.getParamType(root.getString("paratype"));
            String param = root.getString("paraname");
            Object value;
            boolean isMul = root.getBoolean("ismultivalue");
            switch (paramType) {
                case Struct:
                    // A Struct recurses on its own Id; if multi-valued the nested map is wrapped
                    // in a one-element list, e.g. rows A (Id 1, pid 0, Struct, multi) and B (pid
                    // 1) give {A: [{B: …}]}.
                    Map<String, Object> map = getEventExample(root.getLong(ID), pidMap);
                    value = isMul ? Collections.singletonList(map) : map;
                    break;
                default:
                    value = getExampleValue(param, isMul, root.getString("data_example"), paramType);
            }
            result.put(param, value);
        }
        return result;
    }

    /**
     * 获取数据示例值
     *
     * @param param
     *            参数
     * @param jsonValue
     *            示例值
     * @param paramType
     *            参数类型
     * @return {@link Object}
     */
    private static Object getExampleValue(String param, boolean isMul, String jsonValue, ParamType paramType) {
        // A blank sample falls back to the type's built-in example for single or multiple values.
        if (StringUtil.isBlank(jsonValue)) {
            return paramType.getExample(isMul);
        }
        try {
            // 非 JSON 的示例值先转为 JSON 字符串
            String json = JacksonUtil.isJson(jsonValue) ? jsonValue : JacksonUtil.writeValueAsString(jsonValue);
            // Any validation or parse exception below is logged and the built-in example is used
            // instead, so one bad sample does not fail the whole payload.
            paramType.validator(param, json, isMul);
            return JacksonUtil.readTree(json);
        } catch (Exception e) {
            LOGGER.error("KEM_LOG:"+jsonValue, e);
            return paramType.getExample(isMul);
        }
    }

}
