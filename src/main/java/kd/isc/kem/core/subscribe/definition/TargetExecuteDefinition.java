/*
 * Runs the configured target entries of a subscription, records a node log per entry and sets the
 * overall log status of the subscription instance. The chain is TargetDefinition.forEach(), then
 * TargetForEachDefinition.execute(...), optionally log(...), then endTarget(); without a log call
 * no node logs are written. endTarget loads the subscription's target_entry rows and calls the
 * for-each definition once per entry. It derives Success, Partial_Success or Fail from the
 * outcomes and writes that status under a distributed lock named after the instance id.
 */
package kd.isc.kem.core.subscribe.definition;

import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.kem.common.constants.LogStatus;
import kd.isc.kem.common.constants.NodeLogStatus;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.core.subscribe.handler.LogHandler;
import kd.isc.kem.core.subscribe.handler.TargetRetryHandler;
import kd.isc.kem.core.subscribe.model.NodeLogModel;
import kd.isc.kem.core.subscribe.model.TargetResult;

public class TargetExecuteDefinition {

    private static final Log LOG = LogFactory.getLog(TargetExecuteDefinition.class);

    private final TargetDefinition targetDefinition;
    private final TargetForEachDefinition targetForEachDefinition;
    /**
     * Stays null unless a log method is called, and while null doLog does nothing.
     */
    private TargetLog targetLog;

    public TargetExecuteDefinition(TargetDefinition targetDefinition, TargetForEachDefinition targetForEachDefinition) {
        this.targetDefinition = targetDefinition;
        this.targetForEachDefinition = targetForEachDefinition;
    }

    /**
     * With no consumer, node logs go to LogHandler.recordNodeLog.
     */
    public TargetExecuteDefinition log() {
        this.targetLog = new TargetLog();
        return this;
    }

    /**
     * The consumer replaces LogHandler.recordNodeLog and receives each node log together with the
     * retry flag.
     */
    public TargetExecuteDefinition log(BiConsumer<NodeLogModel, Boolean> consumer) {
        this.targetLog = new TargetLog(consumer);
        return this;
    }

    /**
     * 结束目标
     */
    public TargetDefinition endTarget() {
        boolean isRetry = targetDefinition.isRetry();
        DynamicObject subscribe = BusinessDataServiceHelper.loadSingleFromCache(targetDefinition.getSubscribeInfo().getSubId(),
                "kem_subscribe");
        DynamicObjectCollection targetEntry = subscribe.getDynamicObjectCollection("target_entry");
        long subInstanceId = targetDefinition.getSubscribeInfo().getSubInstanceId();
        // With no target entries a first run is marked Success at once, while a retry leaves the
        // instance status untouched.
        if (CollectionUtil.isEmpty(targetEntry)) {
            if (isRetry) {
                return targetDefinition;
            }
            LogHandler.updateLog(subInstanceId, LogStatus.Success);
            return targetDefinition;
        }
        // status starts at Success and is only lowered by failures; succeeded records whether any
        // entry has worked so far.
        LogStatus status = LogStatus.Success;
        boolean succeeded = false;
        try {
            for (int i = 0; i < targetEntry.size(); i++) {
                DynamicObject target = targetEntry.get(i);
                long entryId = target.getLong("id");
                // On a retry, every entry other than the retried target id is skipped.
                if (isRetry && !targetDefinition.getTargetIds().contains(entryId)) {
                    continue;
                }
                NodeLogModel nodeLogModel = new NodeLogModel(subInstanceId, entryId, NodeType.TARGET, null, null, null, null, true,
                        targetDefinition.getRetrySeq(), 0);
                // A first run uses the instance id as the message id, and a retry reuses the
                // message id stored in the retry model.
                nodeLogModel.setTargetMsgId(isRetry ? targetDefinition.getTargetRetryModel().getMsgId()
                        : targetDefinition.getSubscribeInfo().getSubInstanceId());
                nodeLogModel.setAutoRetry(targetDefinition.isAutoRetry());
                DynamicObject actionType = target.getDynamicObject("actiontype");
                nodeLogModel.setActionName("【" + actionType.getString("name") + "】" + target.getString("actionname"));
                nodeLogModel.setActionTypeId(actionType.getLong("id"));
                Stopwatch stopwatch = Stopwatch.createStarted();
                TargetResult executeResult = null;
                try {
                    executeResult = targetForEachDefinition.doExecute(target,
                        targetDefinition.getSubscriberContext(), targetDefinition.getTargetRetryModel());
                    // A null result means no executor was set; the entry gets no status, but the
                    // finally block still logs it.
                    if (null == executeResult) {
                        continue;
                    }
                    nodeLogModel.setInput(executeResult.getInput());
                    nodeLogModel.setOutput(executeResult.getOutput());
                    if (!executeResult.isStatus()) {
                        // A failed result rethrows its own exception so that the catch block
                        // handles it like any other failure.
                        throw executeResult.getException();
                    }
                    nodeLogModel.setNodeLogStatus(NodeLogStatus.Success);
                    succeeded = true;
                    // A success after an earlier failure raises Fail to Partial_Success, and
                    // Success or Partial_Success stay as they are.
                    if (LogStatus.Fail == status) {
                        status = LogStatus.Partial_Success;
                    }
                    nodeLogModel.setCost(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
                } catch (Throwable e) {
                    nodeLogModel.setCost(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
                    LOG.error("TargetExecuteDefinition.endTarget", e);
                    nodeLogModel.setNodeLogStatus(NodeLogStatus.Fail);
                    nodeLogModel.setException(e);
                    // A failure before any entry has succeeded gives Fail. A later failure turns
                    // Success into Partial_Success and keeps the rest as they are. For two
                    // entries, fail then succeed ends as Partial_Success.
                    status = !succeeded ? LogStatus.Fail : LogStatus.Success == status ? LogStatus.Partial_Success : status;
                    try {
                        // Errors while queuing a retry are only logged, so one entry's retry
                        // problem doesn't stop the loop or the final status update.
                        if (targetDefinition.isAutoRetry()) {
                            TargetRetryHandler.doRetry(target, targetDefinition.getSubscriberContext(), executeResult,
                                targetDefinition.getRetrySeq());
                        }
                    } catch (Exception ex) {
                        LOG.error("重试入队失败：", ex);
                    }
                } finally {
                    doLog(nodeLogModel, isRetry);
                }
            }
        } finally {
            // The lock keyed by instance id serializes the status work, so runs or retries of the
            // same instance don't interleave their count and write.
            try (DLock lock = DLock.create("KemSubLog-" + subInstanceId)){
                lock.lock();
                if (isRetry) {
                    // A retry runs only one entry, so the status comes from the stored count of
                    // successful target node logs: 0 gives Fail, 3 of 3 entries gives Success, and
                    // 1 of 3 gives Partial_Success.
                    int successCount = LogHandler.getSuccessTargetNodeCount(subInstanceId);
                    if (successCount == 0) {
                        status = LogStatus.Fail;
                    } else {
                        status = successCount == targetEntry.size() ? LogStatus.Success : LogStatus.Partial_Success;
                    }
                }
                LogHandler.updateLog(subInstanceId, status);
            }
        }
        return targetDefinition;
    }

    private void doLog(NodeLogModel nodeLogModel, boolean isRetry) {
        if (targetLog != null) {
            targetLog.doAction(nodeLogModel, isRetry);
        }
    }

    /**
     * Holds the optional consumer, and doAction calls it instead of LogHandler.recordNodeLog,
     * never both.
     */
    static class TargetLog {

        private BiConsumer<NodeLogModel, Boolean> consumer;

        public TargetLog() {

        }

        public TargetLog(BiConsumer<NodeLogModel, Boolean> consumer) {
            this.consumer = consumer;
        }

        public void doAction(NodeLogModel nodeLogModel, boolean isRetry) {
            if (consumer != null) {
                consumer.accept(nodeLogModel, isRetry);
                return;
            }
            LogHandler.recordNodeLog(nodeLogModel, isRetry);
        }
    }

}
