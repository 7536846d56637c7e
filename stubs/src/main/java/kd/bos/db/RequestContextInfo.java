package kd.bos.db;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the platform's context switch: runs a block as another tenant and account.
 */
public class RequestContextInfo {

    private final String tenantId;
    private final String accountId;

    public RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    /**
     * Swaps in a context of this tenant and account; closing puts the previous one back.
     */
    public AutoCloseable setupThreadRequestContext() {
        RequestContext previous = RequestContext.get();
        RequestContext rc = previous.copy();
        rc.setTenantId(tenantId);
        rc.setAccountId(accountId);
        RequestContext.set(rc);
        return () -> RequestContext.set(previous);
    }
}
