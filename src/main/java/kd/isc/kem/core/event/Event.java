/*
 * Immutable, serializable event instance holding the event's id, number, data source id, event
 * type and JSON data map. The Jackson constructor validates every field for normal events. It
 * skips validation for the cron marker, an event whose id is -1 and whose number is KemCronEvent,
 * and isCronEvent recognizes exactly that pair.
 */
package kd.isc.kem.core.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.KemAssert;

public class Event implements Serializable {

    private static final long serialVersionUID = 1269751134093L;

    /**
     * 定时事件的编码
     */
    public static final String CRON_EVENT_NUMBER = "KemCronEvent";
    /**
     * 事件的id
     */
    private final long eventId;
    /**
     * 事件的编码
     */
    private final String eventNumber;
    /**
     * 事件所属的数据源id
     */
    private final long dataSourceId;
    /**
     * 事件类型
     */
    private final EventType eventType;
    /**
     * 事件数据
     */
    private final JsonHashMap data;

    @JsonCreator
    public Event(@JsonProperty("eventId") long eventId,
                 @JsonProperty("eventNumber") String eventNumber,
                 @JsonProperty("dataSourceId") long dataSourceId,
                 @JsonProperty("eventType") EventType eventType,
                 @JsonProperty("data") JsonHashMap data) {
        // Validation is skipped only when both conditions hold: the id is -1 and the number equals
        // the cron constant. For example, id -1 with number "X" is still validated and fails on
        // eventId > 0.
        if (eventId != -1 || !CRON_EVENT_NUMBER.equals(eventNumber)) {
            KemAssert.isTrue(eventId > 0, "eventId must not be null");
            KemAssert.notNull(eventNumber, "eventNumber must not be null");
            KemAssert.isTrue(dataSourceId > 0, "dataSourceId must not be null");
            KemAssert.notNull(eventType, "eventType must not be null");
            KemAssert.notNull(data, "data must not be null");
        }
        this.eventId = eventId;
        this.eventNumber = eventNumber;
        this.dataSourceId = dataSourceId;
        this.eventType = eventType;
        this.data = data;
    }

    @Override
    public String toString() {
        // data is printed through the map's own toString, so the whole payload appears wherever an
        // event is printed.
        return "Event{" +
                "eventId=" + eventId +
                ", eventNumber='" + eventNumber + '\'' +
                ", dataSourceId=" + dataSourceId +
                ", eventType=" + eventType +
                ", data=" + data +
                '}';
    }

    public long getEventId() {
        return eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public long getDataSourceId() {
        return dataSourceId;
    }

    public EventType getEventType() {
        return eventType;
    }

    public JsonHashMap getData() {
        return data;
    }

    public static boolean isCronEvent(Event event) {
        // Same test as the constructor's skip condition, so exactly the events built without
        // validation are reported as cron events.
        return CRON_EVENT_NUMBER.equals(event.getEventNumber()) && event.getEventId() == -1;
    }

    public boolean isCronEvent() {
        return isCronEvent(this);
    }

}
