package kd.bos.servicehelper;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the platform's developer (ISV) service: the developer id of this deployment is the
 * setting kem.isv.id, else the request context's tenant.
 */
public class ISVServiceHelper {

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("kem.isv.id", RequestContext.get().getTenantId()));
    }

    /**
     * The developer this deployment belongs to.
     */
    public static class ISVInfo {

        private final String id;

        public ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
