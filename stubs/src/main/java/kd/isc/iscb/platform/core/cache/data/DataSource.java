package kd.isc.iscb.platform.core.cache.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the integration platform's data source cache: the isc_data_source rows, loaded
 * afresh on every call.
 */
public class DataSource {

    public static final String ENTITY = "isc_data_source";

    private final DynamicObject object;

    public DataSource(DynamicObject object) {
        this.object = object;
    }

    /**
     * The data sources whose connection (dblink_id) is the given one.
     */
    public static List<DataSource> getAllByDbLink(long dbLinkId) {
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(ENTITY, new QFilter("dblink_id", "=", dbLinkId).toArray());
        List<DataSource> list = new ArrayList<>(map.size());
        for (DynamicObject object : map.values()) {
            list.add(new DataSource(object));
        }
        return list;
    }

    public Long getId() {
        return object.getLong("id");
    }
}
