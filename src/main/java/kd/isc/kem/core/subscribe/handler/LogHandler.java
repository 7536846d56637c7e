/*
 * Writes and updates subscription execution logs through LogORM. initLog inserts one kem_log row
 * whose id is the subscription instance id. recordNodeLog inserts one kem_nodelog row per node
 * execution, linked to that row through logid. updateLog rewrites the parent row's status, and
 * recordNodeLog calls it to mark the parent failed when a non-target node fails. Most methods
 * catch their own failures, log them and return a neutral value, but getSuccessTargetNodeCount
 * lets query errors propagate.
 */
package kd.isc.kem.core.subscribe.handler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.kem.common.constants.Constants;
import kd.isc.kem.common.constants.LogStatus;
import kd.isc.kem.common.constants.NodeLogStatus;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.common.util.ConfigHelper;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.common.util.LogUtil;
import kd.isc.kem.core.event.Event;
import kd.isc.kem.core.exception.KemCoreError;
import kd.isc.kem.core.subscribe.definition.NodeType;
import kd.isc.kem.core.subscribe.model.NodeLogModel;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

public class LogHandler {

    private static final Log LOG = LogFactory.getLog(LogHandler.class);

    /**
     * 创建日志
     *
     * @param info      订阅信息
     * @param logStatus 日志状态
     * @param e         异常
     * @return 日志ID，失败时返回0
     */
    public static long initLog(SubscribeInfo info, LogStatus logStatus, Throwable e) {
        LogUtil.info(LOG, "SubInstanceId = {}", info.getSubInstanceId());
        try {
            // The subscription is read from cache and asserted non-null, so an unknown subId goes
            // to the catch below and yields 0 instead of a row.
            DynamicObject sub = BusinessDataServiceHelper.loadSingleFromCache(info.getSubId(), "kem_subscribe");
            KemAssert.notNull(sub, "subId：" + info.getSubId() + " not exist");
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("kem_log");
            // The row id equals the subscription instance id, which is the key that updateLog
            // filters on and that recordNodeLog writes into logid.
            log.set("id", info.getSubInstanceId());
            log.set("cost", 0);
            log.set("status", logStatus.getCode());
            log.set("subid", info.getSubId());
            log.set("subnumber", info.getSubNumber());
            log.set("subname", sub.getString("name"));
            log.set("datasourceid", sub.getString("eventdatasourceid.id"));
            log.set("datasourcenumber", sub.getString("eventdatasourceid.name"));
            log.set("eventid", info.getEvent().getEventId());
            log.set("eventnumber", info.getEvent().getEventNumber());
            // For cron-triggered events the cron expression from the event data is saved as the
            // event name; other events must have a kem_event record, or the assertion fails and
            // the method returns 0.
            if (Event.isCronEvent(info.getEvent())) {
                log.set("eventname", info.getEvent().getData().getString("cronExpress"));
            } else {
                DynamicObject event = BusinessDataServiceHelper.loadSingleFromCache(info.getEvent().getEventId(), "kem_event");
                KemAssert.notNull(event, "eventId：" + info.getEvent().getEventId() + " not exist");
                log.set("eventname", event.getString("name"));
            }
            log.set("msgid", info.getSubInstanceId());
            log.set("srcsubtype", sub.get("srcsubtype"));
            // 记录所有目标的动作名称，以逗号分隔
            log.set("actionname", sub.getDynamicObjectCollection("target_entry").stream().map(it -> it.getString("actionname")).collect(Collectors.joining(",")));
            log.set("username", RequestContext.get().getUserName());
            // A single row is inserted, so the first element of the returned array is this log's
            // id.
            long[] insert = LogORM.create().insert(Collections.singletonList(log));
            return insert[0];
        } catch (Throwable ex) {
            LOG.error("KEM_LOG:: SubInstanceId = " + info.getSubInstanceId(), ex);
            return 0L;
        }
    }

    /**
     * 修改订阅日志
     *
     * @param subInstanceId 订阅、执行该消息时生成的实例id
     * @param logStatus     日志状态
     * @return 执行更新记录数
     */
    public static int updateLog(long subInstanceId, LogStatus logStatus) {
        LogUtil.info(LOG, "SubInstanceId = {}, logStatus={}", subInstanceId, logStatus);
        try {
            // The select list is all entity fields plus the primary key, so the loaded object is
            // complete when it is written back by update.
            MainEntityType type = MetadataServiceHelper.getDataEntityType("kem_log");
            Set<String> fields = new HashSet<>(type.getAllFields().keySet());
            fields.add(type.getPrimaryKey().getName());
            QFilter filter = new QFilter("id", "=", subInstanceId);
            DynamicObjectCollection objects = null;
            LogORM logORM = LogORM.create();
            // The loop makes at most 21 attempts (count 0 to 20) and sleeps 300 ms after each
            // empty result, so a row that never appears costs about 6.3 seconds before giving up.
            for (int count = 0; count <= 20; count++) {
                objects = logORM.query("kem_log", String.join(",", fields), new QFilter[]{filter}, 10, 0);
                // 查询不到则每隔300ms重试
                if (CollectionUtil.isEmpty(objects)) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(300);
                    } catch (InterruptedException e) {
                        LOG.error(e);
                    }
                } else {
                    break;
                }
            }

            // If every attempt found nothing, the thrown KemException is caught below and the
            // method returns 0.
            if (objects == null || CollectionUtil.isEmpty(objects)) {
                throw new KemException(KemCoreError.CoreError, "KEM_LOG:log not found");
            }
            DynamicObject log = objects.get(0);
            log.set("status", logStatus.getCode());
            // Only status is changed, and the return value is the number of rows updated.
            return logORM.update(Collections.singletonList(log));
        } catch (Throwable e) {
            LOG.error("KEM_LOG:: SubInstanceId = " + subInstanceId + ", logStatus=" + logStatus, e);
            return 0;
        }
    }

    /**
     * @description 记录订阅消息中各节点执行详情日志
     */
    public static void recordNodeLog(NodeLogModel model, boolean isRetry) {
        try {
            // The configured limit caps the output text and the exception text; the input text is
            // stored without trimming.
            int maxLogSize = getMaxLogSize();
            DynamicObject nodeLog = BusinessDataServiceHelper.newDynamicObject("kem_nodelog");
            nodeLog.set("id", ID.genLongId());
            nodeLog.set("logid", model.getSubInstanceId());
            nodeLog.set("nodetype", String.valueOf(model.getNodeType().getCode()));
            nodeLog.set("cost", model.getCost());
            nodeLog.set("status", model.getNodeLogStatus().getCode());
            // Only a KDException carrying an ErrorCode gives a code here; any other exception
            // gives null, and the value is cut to 40 characters.
            nodeLog.set("errorcode", StringUtil.trim(getErrorCode(model.getException()), 40));
            nodeLog.set("nodeid", model.getNodeId());

            String inputJson = model.isRecordInput() ? getJson(model.getInput()) : "";
            nodeLog.set("input_tag", inputJson);

            String jsonStr = getJson(model.getOutput());
            nodeLog.set("output_tag", StringUtil.trim(jsonStr, maxLogSize));
            String exMsg = getExMsg(model.getException());
            // Target nodes report their own target message id, and all other node types report the
            // subscription instance id.
            long msgId = NodeType.TARGET == model.getNodeType() ? model.getTargetMsgId() : model.getSubInstanceId();
            // The detail message starts with three header lines (instance, trace id, msgId) and a
            // blank line, followed by the trimmed exception text, which is empty when there is no
            // exception.
            String errMsg = "InstanceId：" + Instance.getInstanceId() + "\r\n" +
                    "TraceId：" + RequestContext.get().getTraceId() + "\r\n" +
                    "msgId：" + msgId + "\r\n\r\n" + StringUtil.trim(exMsg, maxLogSize);
            nodeLog.set("message_tag", errMsg);
            // 异常简要描述，为了更方便展示
            nodeLog.set("message", model.getException() != null ? StringUtil.trim(StringUtil.getMessage(model.getException()), 200) : null);
            // The login IP is preferred, with the local address as the fallback; a failure here
            // leaves hostIp null and does not stop the record from being written.
            String hostIp = null;
            try {
                hostIp = RequestContext.get().getLoginIP();
                if (StringUtil.isEmpty(hostIp)) {
                    hostIp = NetAddressUtils.getLocalIpAddress();
                }
            } catch (Throwable e) {
                LOG.error("KEM_LOG:", e);
            }
            nodeLog.set("hostip", StringUtil.trim(hostIp, 40));
            String uName = StringUtil.trim(RequestContext.get().getUserName(), 50);
            // A retry with no user in the request context is attributed to a localized
            // automatic-retry label.
            if (isRetry && StringUtil.isEmpty(uName)) {
                uName = ResManager.loadKDString("自动重试", "LogHandle_0", "isc-kem-core");
            }
            nodeLog.set("username", uName);
            nodeLog.set("opdesc", StringUtil.trim(model.getActionName(), 200));
            nodeLog.set("actiontypeid", model.getActionTypeId());
            // 0 marks an automatic retry and 1 marks any other case.
            nodeLog.set("retrytype", model.isAutoRetry() ? 0 : 1);

            // The retry sequence for a target is the highest existing fretryseq for the same log
            // and node plus one: with rows 1 and 2 the new row gets 3, and with no rows max yields
            // SQL NULL, which getInt reads as 0, giving 1. The insert stays inside the lock so the
            // next writer sees this row.
            if (NodeType.TARGET == model.getNodeType()) {
                // 加锁计算重试序号，避免并发写入时序号重复
                try (DLock lock = DLock.create("KemSubNodeLog-" + RequestContext.get().getAccountId() + "-" + model.getSubInstanceId())) {
                    lock.lock();
                    String sql = "select max(fretryseq) from t_kem_nodelog where flogid = " + model.getSubInstanceId() + " and fnodeid = " + model.getNodeId();
                    int max = DB.query(Constants.KemDBRoute.DB_LOG_ROUTE, sql,
                            rs -> {
                                if (rs.next()) {
                                    return rs.getInt(1);
                                }
                                return 0;
                            });
                    nodeLog.set("retryseq", max + 1);
                    LogORM.create().insert(Collections.singletonList(nodeLog));
                }
            } else {
                // Non-target nodes always get sequence 1.
                nodeLog.set("retryseq", 1);
                LogORM.create().insert(Collections.singletonList(nodeLog));
            }

            // A failed non-target node marks the whole subscription log as failed; target failures
            // leave the parent status to other code.
            if (NodeLogStatus.Fail == model.getNodeLogStatus() && NodeType.TARGET != model.getNodeType()) {
                updateLog(model.getSubInstanceId(), LogStatus.Fail);
            }
        } catch (Throwable ex) {
            LOG.error("KEM_LOG:", ex);
        }
    }

    /**
     * The full exception text is tried first; if building it throws, only the message of that
     * secondary exception is returned.
     */
    public static String getExMsg(Throwable e) {
        if (e == null) {
            return "";
        }
        try {
            return StringUtil.toString(e);
        } catch (Throwable ex) {
            return StringUtil.getMessage(ex);
        }
    }

    /**
     * A string that is already JSON is kept as is; anything else is serialized, a null result
     * becomes "", and a serialization failure falls back to toString.
     */
    private static String getJson(Object obj) {
        if (obj instanceof String && JacksonUtil.isJson((String) obj)) {
            return (String) obj;
        }
        try {
            String result = JacksonUtil.writeValueAsString(obj);
            return result == null ? "" : result;
        } catch (Throwable e) {
            return obj.toString();
        }
    }

    private static String getErrorCode(Throwable exception) {
        if (exception == null) {
            return null;
        }
        if (exception instanceof KDException) {
            ErrorCode errorCode = ((KDException) exception).getErrorCode();
            return errorCode == null ? null : errorCode.getCode();
        }
        return null;
    }


    /**
     * 获取该消息分发状态为成功的目标节点个数
     *
     * @param subInstanceId 订阅实例id
     * @return 分发成功的目标节点数（按节点去重）
     */
    public static int getSuccessTargetNodeCount(long subInstanceId) {
        // The filter selects successful target-node rows for one subscription instance, and the
        // distinct count on nodeid makes a node that succeeded on several attempts count once.
        QFilter filter = new QFilter("logid", "=", subInstanceId)
                .and(new QFilter("nodetype", "=", String.valueOf(NodeType.TARGET.getCode()))
                .and(new QFilter("status", "=", String.valueOf(NodeLogStatus.Success.getCode()))));
        try (DataSet dataSet = LogORM.create().queryDataSet("kem_nodelog", "nodeid", new QFilter[]{filter}, Integer.MAX_VALUE, 0)) {
            return dataSet.count("nodeid", true);
        }
    }

    public static int getMaxLogSize() {
        try {
            // The kem_log_maxlength system parameter defaults to 10240; a value that is not a
            // number is logged and also falls back to 10240.
            String str = ConfigHelper.getSystemParam("kem_log_maxlength", String.valueOf(10240));
            return Integer.parseInt(str);
        } catch (Throwable e) {
            LOG.error("KEM_LOG:getMaxLogSize", e);
            return 10240;
        }
    }
}
