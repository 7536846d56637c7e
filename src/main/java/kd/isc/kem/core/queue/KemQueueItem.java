/*
 * A plain mutable bean for one queue entry. Fields are set and read through their accessors, with
 * no checks or defaults beyond null handling in the numeric setters, and an instance of this class
 * is what KemQueueExecutor.canHandle and handle receive.
 */
package kd.isc.kem.core.queue;

import java.util.Date;

/**
 * 队列元素: one row of t_kem_queue. Numeric setters take boxed values so that an empty column reads
 * as 0.
 */
public class KemQueueItem {

    /**
     * Primitive, so an unset id reads as 0 rather than null; callers cannot tell an id set to null
     * from one never set.
     */
    private long id;
    private KemQueueType type;
    private String queue;
    private String data;
    private KemQueueItemStatus status;
    private KemQueuePriority priority;
    /**
     * Stored and returned as the same Date object, not a copy, so changing that Date elsewhere
     * changes this item's due time.
     */
    private Date scheduleTime;
    private int deliveryCount;
    private long subId;
    private long subInstanceId;
    private String queueTag;
    private String errMsg;
    private String remark;
    /**
     * Null until setRequestContext is called; no other setter fills it.
     */
    private KemQueueRequestContext requestContext;

    public long getId() {
        return id;
    }

    public void setId(Long id) {
        // Example: setId(null) stores 0 and setId(42L) stores 42; assigning the null Long directly
        // would throw NullPointerException on unboxing.
        this.id = id == null ? 0L : id;
    }

    public KemQueueType getType() {
        return type;
    }

    public void setType(KemQueueType type) {
        this.type = type;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public KemQueueItemStatus getStatus() {
        return status;
    }

    public void setStatus(KemQueueItemStatus status) {
        this.status = status;
    }

    public KemQueuePriority getPriority() {
        return priority;
    }

    public void setPriority(KemQueuePriority priority) {
        this.priority = priority;
    }

    public Date getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(Date scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public int getDeliveryCount() {
        return deliveryCount;
    }

    public void setDeliveryCount(Integer deliveryCount) {
        // Same rule for the count: null gives 0, so a fresh item has a count of 0 either way.
        this.deliveryCount = deliveryCount == null ? 0 : deliveryCount;
    }

    public long getSubId() {
        return subId;
    }

    public void setSubId(Long subId) {
        this.subId = subId == null ? 0L : subId;
    }

    public void setSubInstanceId(Long subInstanceId) {
        this.subInstanceId = subInstanceId == null ? 0L : subInstanceId;
    }

    public void setQueueTag(String queueTag) {
        this.queueTag = queueTag;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public KemQueueRequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(KemQueueRequestContext requestContext) {
        this.requestContext = requestContext;
    }
}
