/*
 * Maps the integer codes stored in an event's eventtype field to constants and back. getEventType
 * checks the codes of the four constants and throws KemException for any code outside them.
 */
package kd.isc.kem.common.constants;

import java.util.Arrays;

import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;

/**
 * Event types, stored by code in the event's eventtype field.
 */
public enum EventType {
    SDK(1),
    WebHook(2),
    Pool(3),
    ENTITY(5);

    private final int code;

    EventType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * No constant has code 4, so getEventType(4) throws like any other unlisted code.
     */
    public static EventType getEventType(int code) {
        return Arrays.stream(values()).filter(it -> it.code == code).findFirst()
                .orElseThrow(() -> new KemException(KemCommonError.CommonError, "EventType code " + code + " is not supported"));
    }
}
