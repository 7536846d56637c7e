/*
 * Shifts a date by seconds; the long multiplication keeps large amounts from overflowing int.
 */
package kd.isc.kem.common.util;

import java.util.Date;

/**
 * Date arithmetic.
 */
public class DateUtil {

    private DateUtil() {
    }

    public static Date addSeconds(Date date, int amount) {
        return new Date(date.getTime() + amount * 1000L);
    }
}
