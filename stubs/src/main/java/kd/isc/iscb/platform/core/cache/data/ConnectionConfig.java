package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the integration platform's connection config cache: loads the connection row
 * (entity isc_database_link) afresh on every call.
 */
public class ConnectionConfig {

    public static final String ENTITY = "isc_database_link";

    /**
     * The connection with this id, or null when there is none.
     */
    public static DynamicObject getConfig(long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY, new QFilter("id", "=", id).toArray());
    }
}
