/*
 * Kinds of chain node, each with a numeric code; getError returns the KemCoreError constant of the
 * same name.
 */
package kd.isc.kem.core.subscribe.definition;

import kd.isc.kem.core.exception.KemCoreError;

public enum NodeType {
    START(0),
    SOURCE(1),
    FILTER(2),
    TARGET(4),
    LOG(9),
    ;

    private int code;

    public KemCoreError getError() {
        return KemCoreError.valueOf(this.name());
    }

    NodeType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
