package kd.isc.iscb.platform.core.connector;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the integration platform's connector helper.
 */
public class ConnectorUtil {

    /**
     * The hub that a connection's events come back to: this account and the connection's number,
     * e.g. "kem_account/erp01".
     */
    public static String getIscHub(DynamicObject config) {
        return RequestContext.get().getAccountId() + "/" + config.getString("number");
    }
}
