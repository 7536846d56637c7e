/*
 * Maps schedule period units to integer codes 1 to 6, from seconds up to months, and resolves a
 * code back to its unit.
 */
package kd.isc.kem.core.task;

import java.util.Arrays;

import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.core.exception.KemCoreError;

public enum KemCronDateType {
    Sec(1), Min(2), Hour(3), Day(4), Week(5), Month(6);

    private int mCode = 1;

    KemCronDateType(int value) {
        mCode = value;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * 根据编码获取周期类型
     *
     * @param code
     * @return
     */
    public static KemCronDateType getCronDateType(int code) {
        // Returns the first constant whose code matches; an unknown code such as 0 or 7 throws
        // KemException naming the code.
        return Arrays.stream(KemCronDateType.values()).filter(it -> it.getCode() == code).findFirst()
                .orElseThrow(() -> new KemException(KemCoreError.CoreError, "KemCronDateType “" + code + "” is not supported"));
    }
}
