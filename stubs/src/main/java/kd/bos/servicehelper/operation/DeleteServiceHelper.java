package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's delete service: removes objects and their entry rows.
 */
public class DeleteServiceHelper {

    public static int delete(DynamicObjectType type, Object[] pks) {
        return EntityStore.delete(type.getName(), pks);
    }

    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> objects = EntityStore.load(entity, filters);
        Object[] pks = new Object[objects.size()];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = objects.get(i).getPkValue();
        }
        return EntityStore.delete(entity, pks);
    }
}
