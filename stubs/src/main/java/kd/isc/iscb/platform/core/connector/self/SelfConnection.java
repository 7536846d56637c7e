package kd.isc.iscb.platform.core.connector.self;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.isc.iscb.util.script.feature.sql.SqlRuntime;

/**
 * Stand-in for the integration platform's connection to its own database: the SQL of scripts runs
 * through DB on the module's route "kem", values always bound as parameters.
 */
public class SelfConnection extends SqlRuntime {

    private static final long serialVersionUID = 1L;

    private static final DBRoute ROUTE = DBRoute.of("kem");

    @Override
    public int executeUpdate(String sql, Object[] params) {
        return DB.update(ROUTE, sql, params);
    }

    @Override
    public void executeCall(String sql, Object[] params) {
        DB.execute(ROUTE, sql, params);
    }
}
