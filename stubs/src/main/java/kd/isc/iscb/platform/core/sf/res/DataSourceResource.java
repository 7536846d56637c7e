package kd.isc.iscb.platform.core.sf.res;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the integration platform's data source resources of a flow run: the database
 * stand-in opens a connection per call, so a pool here is only counted, per thread, from create to
 * dispose.
 */
public class DataSourceResource {

    private static final Log log = LogFactory.getLog(DataSourceResource.class);

    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    public static void createConnectionPool() {
        int depth = ++DEPTH.get()[0];
        log.info("connection pool opened (depth {})", depth);
    }

    public static void disposeConnectionPool() {
        int[] depth = DEPTH.get();
        if (depth[0] == 0) {
            throw new IllegalStateException("disposeConnectionPool without createConnectionPool");
        }
        depth[0]--;
        log.info("connection pool disposed (depth {})", depth[0]);
    }
}
