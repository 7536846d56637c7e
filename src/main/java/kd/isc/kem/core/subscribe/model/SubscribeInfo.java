/*
 * Describes one triggered subscription instance: instance id, subscription id and number, the
 * event and the trigger time. The constructor checks its arguments through KemAssert, so Jackson
 * deserialization runs the same checks. newInfo makes a copy that keeps every field but replaces
 * the event's data.
 */
package kd.isc.kem.core.subscribe.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.core.event.Event;

/**
 * 触发订阅实例信息
 */
public class SubscribeInfo implements Serializable {

    private static final long serialVersionUID = 340933134092L;

    /** 订阅实例ID */
    private final long subInstanceId;
    /** 订阅ID */
    private final long subId;
    /** 订阅编码 */
    private final String subNumber;
    /** 事件内容 */
    private final Event event;
    /** 订阅触发时间 */
    private final Date date;

    @JsonCreator
    public SubscribeInfo(
            @JsonProperty("subInstanceId") long subInstanceId,
            @JsonProperty("subId") long subId,
            @JsonProperty("subNumber") String subNumber,
            @JsonProperty("event") Event event,
            @JsonProperty("date") Date date) {
        // A primitive long cannot be null, so these checks require ids above zero; for example,
        // subId 0 or -1 fails the assertion.
        KemAssert.isTrue(subInstanceId > 0, "subInstanceId must not be null");
        KemAssert.isTrue(subId > 0, "subId must not be null");
        KemAssert.notNull(subNumber, "subNumber must not be null");
        KemAssert.notNull(event, "event must not be null");
        KemAssert.notNull(date, "date must not be null");
        this.subInstanceId = subInstanceId;
        this.subId = subId;
        this.subNumber = subNumber;
        this.event = event;
        this.date = date;
    }

    @Override
    public String toString() {
        return "SubscribeInfo{" +
                "subInstanceId=" + subInstanceId +
                ", subId=" + subId +
                ", subNumber='" + subNumber + '\'' +
                ", event=" + event +
                ", date=" + date +
                '}';
    }

    public long getSubInstanceId() {
        return subInstanceId;
    }

    public long getSubId() {
        return subId;
    }

    public String getSubNumber() {
        return subNumber;
    }

    public Event getEvent() {
        return event;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Builds a new Event with the old event's id, number, data source id and type but new data,
     * then wraps it with the same instance id, subscription id, number and date. A null data gives
     * an empty JsonHashMap with initial capacity 1; otherwise data goes through the JsonHashMap
     * constructor. The original SubscribeInfo and its event are left untouched.
     */
    public SubscribeInfo newInfo(JsonHashMap data) {
        // 用新数据复制事件
        Event infoEvent = getEvent();
        JsonHashMap map = data == null ? new JsonHashMap(1) : new JsonHashMap(data);
        Event event = new Event(infoEvent.getEventId(), infoEvent.getEventNumber(), infoEvent.getDataSourceId(), infoEvent.getEventType(), map);
        return new SubscribeInfo(getSubInstanceId(), getSubId(), getSubNumber(), event, getDate());
    }
}
