package kd.isc.kem.common.constants;

import kd.bos.db.DBRoute;

/**
 * Shared configuration constants of the event mesh.
 */
public class ConfigConstant {

    /**
     * Database route of the event mesh's own tables.
     */
    public static final DBRoute DB_ROUTE = DBRoute.of("kem");

    /**
     * Id of the third-party app that signs webhook callback tokens.
     */
    public static final String KEM_EVENT_THIRD_ID = "kem_webhook";

    private ConfigConstant() {
    }
}
