package kd.isc.kem.common.constants;

/**
 * Status of a subscription run's log (kem_log.status).
 */
public enum LogStatus {
    Prepare("0"),
    Success("1"),
    Fail("2"),
    Partial_Success("3"),
    Ignore("4");

    private final String code;

    LogStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
