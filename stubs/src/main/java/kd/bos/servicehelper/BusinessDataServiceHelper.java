package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's business data service: loads whole entity objects (with references
 * and entries) from their tables. Nothing is cached: a "FromCache" call loads afresh, and the
 * select fields only narrow what the platform would load, so all fields come back.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityStore.getType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return first(EntityStore.load(entity, new QFilter("id", "=", pk).toArray()));
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return first(EntityStore.load(entity, filters));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    /**
     * The matching objects by id.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : EntityStore.load(entity, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    private static DynamicObject first(List<DynamicObject> list) {
        return list.isEmpty() ? null : list.get(0);
    }
}
