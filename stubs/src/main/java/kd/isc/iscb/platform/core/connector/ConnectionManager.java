package kd.isc.iscb.platform.core.connector;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;

/**
 * Stand-in for the integration platform's connection manager: opens a connection to a connection
 * config row through the one connector (ConnectionFactory). pushResLicense / popResLicense keep, per
 * thread, a stack of the resource-licence flags that connections opened meanwhile are logged with.
 */
public class ConnectionManager {

    private static final Log log = LogFactory.getLog(ConnectionManager.class);

    private static final ConnectionFactory FACTORY = new ConnectionFactory();

    private static final ThreadLocal<Deque<Boolean>> RES_LICENSE = ThreadLocal.withInitial(ArrayDeque::new);

    public static void pushResLicense(boolean resLicense) {
        RES_LICENSE.get().push(resLicense);
    }

    public static void popResLicense() {
        RES_LICENSE.get().poll();
    }

    /**
     * Opens the connection with this id; throws when there is no such connection config.
     */
    public static ConnectionWrapper getConnection(long id) {
        DynamicObject config = ConnectionConfig.getConfig(id);
        if (config == null) {
            throw new KDBizException("connection " + id + " does not exist");
        }
        log.info("connection {} ({}) opened, resLicense={}", id, config.getString("number"), RES_LICENSE.get().peek());
        return new ConnectionWrapper(config, FACTORY);
    }
}
