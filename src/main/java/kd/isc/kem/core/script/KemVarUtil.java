/*
 * Builds the $event variable map for a subscription: event number, time, message id, data source
 * details and a nested "req" map describing the current request.
 */
package kd.isc.kem.core.script;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.core.event.Event;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

public class KemVarUtil {

    private KemVarUtil() {
    }

    /**
     * 构建ctx内置变量
     */
    public static HashMap<String, Object> getEventVar(SubscribeInfo info) {
        HashMap<String, Object> eventVar = new HashMap<>(16);

        // 构建事件变量
        eventVar.put("number", info.getEvent().getEventNumber());
        eventVar.put("time", info.getDate());
        eventVar.put("msgId", info.getSubInstanceId());

        // 构建数据源变量
        if (Event.isCronEvent(info.getEvent())) {
            eventVar.put("dataSourceNumber", null);
            eventVar.put("dataSourceName", null);
            eventVar.put("name", info.getEvent().getData().getString("cronExpress"));
        } else {
            QFilter[] filters =
                    new QFilter[] {new QFilter("number", "=", info.getEvent().getEventNumber())};
            // For other events, the kem_event record is looked up by number through the cache, and
            // the assertion rejects a missing record with a message naming the number. Data source
            // number, data source name and event name then come from that record.
            DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache("kem_event", filters);
            KemAssert.notNull(data, "eventNumber：" + info.getEvent().getEventNumber() + " not exist");
            eventVar.put("dataSourceNumber", data.getString("datasourceid.number"));
            eventVar.put("dataSourceName", data.getString("datasourceid.name"));
            eventVar.put("name", data.getString("name"));
        }

        // 构造请求变量
        HashMap<String, Object> req = new HashMap<>(8);
        // These values come from the thread's current RequestContext, so this method needs an
        // active request context.
        req.put("userId", RequestContext.get().getCurrUserId());
        req.put("accountId", RequestContext.get().getAccountId());
        req.put("orgId", RequestContext.get().getOrgId());
        req.put("tenantId", RequestContext.get().getTenantId());
        req.put("tenantCode", RequestContext.get().getTenantCode());
        eventVar.put("req", req);

        return eventVar;
    }

}
