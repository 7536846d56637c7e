/*
 * Decides whether a failed target node is retried. It reads the subscription's retry code, builds
 * a TargetRetryModel from the incoming node output, the next sequence number and a fresh message
 * id, and passes the model to RetryType. RetryType either schedules the retry or declines it.
 */
package kd.isc.kem.core.subscribe.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.SubscriberContext;
import kd.isc.kem.core.subscribe.model.TargetResult;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

/**
 * 目标重试处理
 */
public class TargetRetryHandler {

    private static final Log LOG = LogFactory.getLog(TargetRetryHandler.class);

    /**
     * @param target   节点信息
     * @param context  上下文
     * @param retrySeq 重试次数
     * @return 本次消息是否允许重试
     */
    public static boolean doRetry(DynamicObject target, SubscriberContext context, TargetResult targetResult, int retrySeq) {
        // Only the retry field of the subscription is loaded, because that is all this method
        // needs.
        DynamicObject sub = BusinessDataServiceHelper.loadSingle(context.getInfo().getSubId(), "kem_subscribe", "retry");
        int retryCode = sub.getInt("retry");

        long targetId = target.getLong("id");
        // The output of the incoming node becomes the payload of a new SubscribeInfo, so the
        // retried target receives the same input data.
        JsonHashMap input = context.getNodeIn().getOutput();
        SubscribeInfo info = context.getInfo().newInfo(input);

        String targetName = null;
        // The display name has the form 【action type name】action name; if the action type cannot
        // be read, the name stays null and the retry still goes ahead.
        try {
            DynamicObject actionType = target.getDynamicObject("actiontype");
            targetName = "【" + actionType.getString("name") + "】" + target.getString("actionname");
        } catch (Exception e) {
            // 取不到触发类型时不影响重试
            LOG.warn(e);
        }
        // The sequence is raised by one and a newly generated id serves as this retry's message
        // id.
        TargetRetryModel model = new TargetRetryModel(info, targetId, retrySeq + 1, ID.genLongId(), targetName);
        return RetryType.retry(retryCode, model, context);
    }
}
