package kd.bos.openapi.security.model;

/**
 * Stand-in for the platform's third-app basic sign-in record: the account, the encoded sign code,
 * the third app, the agent user and the system tag (the connection id) a token was made for.
 */
public class BaseAuthInfoDto {

    private final String accountId;
    private final String signCode;
    private final String thirdAppId;
    private final String userId;
    private final String sysTag;
    private final String number;

    public BaseAuthInfoDto(String accountId, String signCode, String thirdAppId, String userId, String sysTag, String number) {
        this.accountId = accountId;
        this.signCode = signCode;
        this.thirdAppId = thirdAppId;
        this.userId = userId;
        this.sysTag = sysTag;
        this.number = number;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * The encoded sign code.
     */
    public String getSignCode() {
        return signCode;
    }

    public String getSysTag() {
        return sysTag;
    }
}
