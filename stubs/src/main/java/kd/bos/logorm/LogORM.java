package kd.bos.logorm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's log store: log entities (kem_log, kem_nodelog) kept in their tables
 * like any other entity.
 */
public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    /**
     * Stores the objects, assigning ids where missing; returns their ids.
     */
    public long[] insert(List<DynamicObject> objects) {
        long[] ids = new long[objects.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Number) EntityStore.save(objects.get(i))).longValue();
        }
        return ids;
    }

    public int update(List<DynamicObject> objects) {
        for (DynamicObject obj : objects) {
            EntityStore.save(obj);
        }
        return objects.size();
    }

    /**
     * The whole objects that match, from row start, at most limit of them (limit &lt;= 0: all).
     */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, int limit, int start) {
        List<DynamicObject> all = EntityStore.load(entity, filters);
        DynamicObjectCollection out = new DynamicObjectCollection(EntityStore.getType(entity));
        for (int i = Math.max(start, 0); i < all.size() && (limit <= 0 || out.size() < limit); i++) {
            out.add(all.get(i));
        }
        return out;
    }

    /**
     * The selected fields of the matching objects as a data set, from row start, at most limit rows.
     */
    public DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, int limit, int start) {
        DynamicObjectCollection rows = EntityStore.query(entity, selectFields, filters, 0);
        List<String> names = new ArrayList<>();
        for (String s : selectFields.split(",")) {
            if (!s.trim().isEmpty()) {
                names.add(s.trim().toLowerCase(Locale.ROOT));
            }
        }
        List<Object[]> values = new ArrayList<>();
        for (int i = Math.max(start, 0); i < rows.size() && (limit <= 0 || values.size() < limit); i++) {
            Object[] v = new Object[names.size()];
            for (int j = 0; j < v.length; j++) {
                v[j] = rows.get(i).get(names.get(j));
            }
            values.add(v);
        }
        return new DataSet(names.toArray(new String[0]), values);
    }
}
