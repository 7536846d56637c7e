/*
 * Runtime record of one subscription: its id and number, the event id, the event's data source id
 * and srcSubType. The constructor takes all five values, and each has a setter for later changes.
 */
package kd.isc.kem.core.subscribe.model;

import java.io.Serializable;

/**
 * 运行时订阅项
 */
public class SubscribeModel implements Serializable {

    private static final long serialVersionUID = 30987634134092L;

    private long subId;
    private String subNumber;
    private long eventId;
    private long eventDataSourceId;
    private String srcSubType;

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

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public String getSrcSubType() {
        return srcSubType;
    }

    public void setSrcSubType(String srcSubType) {
        this.srcSubType = srcSubType;
    }

    public long getEventDataSourceId() {
        return eventDataSourceId;
    }

    public void setEventDataSourceId(long eventDataSourceId) {
        this.eventDataSourceId = eventDataSourceId;
    }

    /**
     * Arguments are positional, and subId, eventId and eventDataSourceId are all long, so swapping
     * them still compiles.
     */
    public SubscribeModel(long subId, String subNumber, long eventId, long eventDataSourceId, String srcSubType) {
        this.subId = subId;
        this.subNumber = subNumber;
        this.eventId = eventId;
        this.eventDataSourceId = eventDataSourceId;
        this.srcSubType = srcSubType;
    }
}
