package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the integration platform's service flow cache: loads the isc_service_flow row
 * (number, enable, is_released, inputs, outputs, script) afresh on every call.
 */
public class ServiceFlow {

    public static final String ENTITY = "isc_service_flow";

    /**
     * The flow with this id; throws when there is none.
     */
    public static DynamicObject get(long id) {
        DynamicObject flow = BusinessDataServiceHelper.loadSingleFromCache(ENTITY, new QFilter("id", "=", id).toArray());
        if (flow == null) {
            throw new KDBizException("service flow " + id + " does not exist");
        }
        return flow;
    }
}
