package kd.isc.kem.common.constants;

/**
 * Status of one node's log (kem_nodelog.status).
 */
public enum NodeLogStatus {
    Success("1"),
    Fail("2");

    private final String code;

    NodeLogStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
