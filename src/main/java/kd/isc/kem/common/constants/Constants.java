package kd.isc.kem.common.constants;

import kd.bos.db.DBRoute;

/**
 * Common constants.
 */
public class Constants {

    private Constants() {
    }

    /**
     * Database routes.
     */
    public static class KemDBRoute {

        /**
         * Route of the log tables (kem_log, kem_nodelog).
         */
        public static final DBRoute DB_LOG_ROUTE = DBRoute.of("log");

        private KemDBRoute() {
        }
    }
}
