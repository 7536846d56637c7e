/*
 * Record of one retry message for a target: the subscription instance info, target id, retry
 * sequence, retry message id and target name. All fields are final. The constructor checks its
 * arguments through KemAssert, and Jackson deserialization runs those checks too.
 */
package kd.isc.kem.core.subscribe.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import kd.isc.kem.common.util.KemAssert;

/**
 * 任务重试单数据
 */
public class TargetRetryModel implements Serializable {

    private static final long serialVersionUID = 12398334092L;

    private final SubscribeInfo info;
    /** 目标ID*/
    private final long targetId;
    /** 识别同一个目标的不同重试消息*/
    private final int retrySeq;
    /**重试单Id*/
    private final long msgId;
    /**
     * 目标名称
     */
    private final String targetName;

    @JsonCreator
    public TargetRetryModel(
            @JsonProperty("info") SubscribeInfo info,
            @JsonProperty("targetId") long targetId,
            @JsonProperty("retrySeq") int retrySeq,
            @JsonProperty("msgId") long msgId,
            @JsonProperty("targetName") String targetName) {

        // Limits differ: targetId must be above zero, while retrySeq and msgId may be zero.
        // targetName is not checked and may be null. For example, targetId 5 with retrySeq 0 and
        // msgId 0 passes, but targetId 0 fails.
        KemAssert.notNull(info, "SubscribeInfo must not be null");
        KemAssert.isTrue(targetId > 0, "targetId must not be null");
        KemAssert.isTrue(retrySeq >= 0, "retrySeq must not be null");
        KemAssert.isTrue(msgId >= 0, "msgId must not be null");
        this.info = info;
        this.targetId = targetId;
        this.retrySeq = retrySeq;
        this.msgId = msgId;
        this.targetName = targetName;
    }

    public SubscribeInfo getInfo() {
        return info;
    }

    public long getTargetId() {
        return targetId;
    }

    public int getRetrySeq() {
        return retrySeq;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getTargetName() {
        return targetName;
    }
}
