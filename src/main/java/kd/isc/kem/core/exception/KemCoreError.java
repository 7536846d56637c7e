/*
 * Core error constants, each pairing a code under kem.core with the message pattern {0}, exposed
 * through the KemError getters.
 */
package kd.isc.kem.core.exception;

import kd.isc.kem.common.exception.KemError;

/**
 * Errors of the core. START to LOG are named like the node types (NodeType.getError).
 */
public enum KemCoreError implements KemError {
    CoreError("kem.core.CoreError", "{0}"),
    ScriptError("kem.core.ScriptError", "{0}"),
    NOT_RECORD_LOG("kem.core.NotRecordLog", "{0}"),
    START("kem.core.StartError", "{0}"),
    SOURCE("kem.core.SourceError", "{0}"),
    FILTER("kem.core.FilterError", "{0}"),
    TARGET("kem.core.TargetError", "{0}"),
    LOG("kem.core.LogError", "{0}");

    /**
     * Both fields are fixed per constant and read only through getCode and getMessage.
     */
    private final String code;
    private final String message;

    KemCoreError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
