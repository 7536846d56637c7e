package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.util.NetAddressUtils;

/**
 * Stand-in for the platform's request context: the current thread's account, tenant, user, org,
 * trace id, login IP and client base URL. A new thread starts from the settings kem.accountId,
 * kem.tenantId, kem.tenantCode, kem.userId, kem.userName, kem.orgId and kem.loginIP; the base URL is
 * the open API gateway's (kem.openapi.host, kem.openapi.port).
 */
public class RequestContext implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::create);

    private String accountId;
    private String tenantId;
    private String tenantCode;
    private String userId;
    private String userName;
    private long orgId;
    private String traceId;
    private String loginIP;

    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * Makes ctx the current thread's context (a new one from the settings when null).
     */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx == null ? create() : ctx);
    }

    public static RequestContext create() {
        RequestContext rc = new RequestContext();
        rc.accountId = System.getProperty("kem.accountId", "kem_account");
        rc.tenantId = System.getProperty("kem.tenantId", "kem_tenant");
        rc.tenantCode = System.getProperty("kem.tenantCode", rc.tenantId);
        rc.userId = System.getProperty("kem.userId", "1");
        rc.userName = System.getProperty("kem.userName", "administrator");
        rc.orgId = Long.parseLong(System.getProperty("kem.orgId", "1"));
        rc.loginIP = System.getProperty("kem.loginIP", NetAddressUtils.getLocalIpAddress());
        rc.traceId = UUID.randomUUID().toString().replace("-", "");
        return rc;
    }

    public RequestContext copy() {
        try {
            return (RequestContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The user id as a number; -1 when there is no valid user.
     */
    public long getCurrUserId() {
        try {
            return Long.parseLong(userId);
        } catch (RuntimeException e) {
            return -1L;
        }
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getClientFullContextPath() {
        return "http://" + System.getProperty("kem.openapi.host", "localhost") + ":" + System.getProperty("kem.openapi.port", "8090") + "/";
    }
}
