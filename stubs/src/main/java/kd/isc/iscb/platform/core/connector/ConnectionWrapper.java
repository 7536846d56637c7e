package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the integration platform's open connection: its config row and its connector.
 * It can no longer be used once closed.
 */
public class ConnectionWrapper implements AutoCloseable {

    private static final Log log = LogFactory.getLog(ConnectionWrapper.class);

    private final DynamicObject config;
    private final ConnectionFactory factory;
    private boolean closed;

    public ConnectionWrapper(DynamicObject config, ConnectionFactory factory) {
        this.config = config;
        this.factory = factory;
    }

    public long getId() {
        return config.getLong("id");
    }

    public DynamicObject getConfig() {
        checkOpen();
        return config;
    }

    public ConnectionFactory getFactory() {
        checkOpen();
        return factory;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("connection " + getId() + " is closed");
        }
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            log.info("connection {} closed", getId());
        }
    }
}
