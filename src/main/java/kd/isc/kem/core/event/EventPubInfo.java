/*
 * Result of publishing an event to one subscription. It holds the subscription instance id, the
 * subscription and event numbers, a failure message and a subscription error code. Success is not
 * passed in but derived from the instance id.
 */
package kd.isc.kem.core.event;

import java.io.Serializable;
import java.util.Objects;

/**
 * 事件发布包装的类
 */
public class EventPubInfo implements Serializable {
    private static final long serialVersionUID = 3434751134092L;

    /**
     * 是否发布成功
     */
    private boolean status;
    /**
     * 事件实例id
     */
    private long subInstanceId;
    /**
     * 订阅的编码
     */
    private String subNumber;
    /**
     * 事件的编码
     */
    private String eventNumber;
    /**
     * 发布失败的消息
     */
    private String msg;

    /**
     * 事件关联的订阅错误码
     */
    private String subErrCode;

    public boolean isStatus() {
        return status;
    }

    public long getSubInstanceId() {
        return subInstanceId;
    }

    public String getSubNumber() {
        return subNumber;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public String getMsg() {
        return msg;
    }

    public String getSubErrCode() {
        return subErrCode;
    }

    public EventPubInfo(long subInstanceId, String subNumber, String eventNumber, String msg, String subErrCode) {
        // Any positive id counts as success, and 0 or a negative id marks a failed publish. For
        // example, new EventPubInfo(0, ...) has status false.
        this.status = subInstanceId > 0;
        this.subInstanceId = subInstanceId;
        this.subNumber = subNumber;
        this.eventNumber = eventNumber;
        this.msg = msg;
        this.subErrCode = subErrCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EventPubInfo that = (EventPubInfo) o;
        // Equality and hashing use only the instance id and the two numbers; msg, subErrCode and
        // status, which follows from the id, are ignored.
        return subInstanceId == that.subInstanceId &&
                Objects.equals(subNumber, that.subNumber) &&
                Objects.equals(eventNumber, that.eventNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(subInstanceId, subNumber, eventNumber);
    }
}
