package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's query service: flat objects keyed by the selected names (dotted names
 * walk references; names under an entry give a row per entry row).
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return EntityStore.query(entity, selectFields, filters, 0);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.query(entity, selectFields, filters, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
