/*
 * Serializable, JSON-mappable record of one scheduled firing of a subscription. It holds the
 * subscription id and number, its cron expression, the scheduled time, a published flag and
 * optional subscription info. Jackson builds it through the annotated constructor, which validates
 * the required fields. The no-arg constructor and the setters skip those checks, so values set
 * through them are not checked.
 */
package kd.isc.kem.core.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

/**
 * 定时任务事件
 */
public class CronEvent implements Serializable {

    /**
     * Fixed so that serialized instances stay compatible as long as the fields are unchanged.
     */
    private static final long serialVersionUID = 1269751135023L;
    /**
     * 订阅关系的id
     */
    private long subId;
    /**
     * 订阅关系的编码
     */
    private String subNumber;
    /**
     * 定时表达式
     */
    private String cronExpress;
    /**
     * 发布时间
     */
    private Date scheduleTime;
    /**
     * 是否已发布
     */
    private boolean isPub;

    /**
     * Not checked by the constructor, so it may be null.
     */
    private SubscribeInfo subInfo;

    /**
     * Leaves every field at its default: subId 0, null references and isPub false. No checks run.
     */
    public CronEvent() {
    }

    /**
     * subId must be positive, and subNumber, cronExpress and scheduleTime must be non-null; isPub
     * and subInfo are not checked. For example, subId 0 fails the first assertion.
     */
    @JsonCreator
    public CronEvent(@JsonProperty("subId") long subId,
                     @JsonProperty("subNumber") String subNumber,
                     @JsonProperty("cronExpress") String cronExpress,
                     @JsonProperty("scheduleTime") Date scheduleTime,
                     @JsonProperty("isPub") boolean isPub,
                     @JsonProperty("subInfo") SubscribeInfo subInfo) {
        KemAssert.isTrue(subId > 0, "subId must not be null");
        KemAssert.notNull(subNumber, "subNumber must not be null");
        KemAssert.notNull(cronExpress, "cronExpress must not be null");
        KemAssert.notNull(scheduleTime, "scheduleTime must not be null");

        this.subId = subId;
        this.cronExpress = cronExpress;
        this.isPub = isPub;
        this.subNumber = subNumber;
        this.scheduleTime = scheduleTime;
        this.subInfo = subInfo;
    }

    @Override
    public String toString() {
        // scheduleTime.toString() is called directly, so an instance whose scheduleTime is null
        // throws NullPointerException here. subInfo is not included in the text.
        return "CronEvent{" +
                "subId=" + subId +
                ", subNumber=" + subNumber +
                ", isPub=" + isPub +
                ", scheduleTime=" + scheduleTime.toString() +
                ", cronExpress='" + cronExpress + '\'' +
                '}';
    }

    public long getSubId() {
        return subId;
    }

    public void setSubId(long subId) {
        this.subId = subId;
    }

    public String getSubNumber() {
        return subNumber;
    }

    public void setSubNumber(String subNumber) {
        this.subNumber = subNumber;
    }

    public String getCronExpress() {
        return cronExpress;
    }

    public void setCronExpress(String cronExpress) {
        this.cronExpress = cronExpress;
    }

    public boolean isPub() {
        return isPub;
    }

    public void setPub(boolean pub) {
        isPub = pub;
    }

    public Date getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(Date scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public SubscribeInfo getSubInfo() {
        return subInfo;
    }

    public void setSubInfo(SubscribeInfo subInfo) {
        this.subInfo = subInfo;
    }
}
