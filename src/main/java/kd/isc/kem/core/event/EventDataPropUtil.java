/*
 * Converts multilingual values in an event's data into MultiLangString objects, guided by the
 * event definition's property tree. The tree is rebuilt from the data_entry rows of the kem_event
 * record. The data is then walked along the tree: each map under a mulilang property, or each map
 * element of a multi-valued one, is replaced by a MultiLangString built from its valid language
 * keys. Nested properties are followed through single maps and through each map in a list. The
 * data map is changed in place and nothing is returned.
 */
package kd.isc.kem.core.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.model.MultiLangString;

public class EventDataPropUtil {

    private EventDataPropUtil() {

    }

    public static void fixEventDataType(Event event) {
        // Loads the full kem_event record for the event's id; the overload below accepts a record
        // that is already loaded.
        DynamicObject eventDO = BusinessDataServiceHelper.loadSingle(event.getEventId(), "kem_event");
        fixEventDataType(event, eventDO);
    }

    public static void fixEventDataType(Event event, DynamicObject eventDO) {
        JsonHashMap data = event.getData();
        DynamicObjectCollection dataEntry = eventDO.getDynamicObjectCollection("data_entry");
        Map<Long, EventDataProp> dataPropMap = new HashMap<>(1);
        List<EventDataProp> rootProp = new ArrayList<>(1);
        // Rows are linked by pid, and pid 0 marks a root. A child is attached only if its parent
        // row came earlier, because the map fills as rows are read; a child listed before its
        // parent is dropped.
        for (DynamicObject row : dataEntry) {
            long id = row.getLong("id");
            long pid = row.getLong("pid");
            boolean isMulti = row.getBoolean("ismultivalue");
            String type = row.getString("paratype");
            String name = row.getString("paraname");
            EventDataProp prop = new EventDataProp();
            prop.setId(id);
            prop.setName(name);
            prop.setType(type);
            prop.setMulti(isMulti);

            if (pid == 0) {
                rootProp.add(prop);
            } else {
                EventDataProp parentProp = dataPropMap.get(pid);
                if (parentProp != null) {
                    parentProp.addSubProp(prop);
                }
            }
            // Registered after linking so that later rows can find this one as their parent. A
            // duplicate id replaces the earlier entry for children that follow.
            dataPropMap.put(id, prop);
        }

        // Only roots are walked here; children are reached recursively through getSubProps.
        for (EventDataProp prop : rootProp) {
            fixEventDataType(prop, data);
        }
    }

    /**
     * Returns null both for a missing key and for a value of another type, so callers treat both
     * as nothing to fix.
     */
    private static Map<String, Object> getMapDataAsMap(Map<String, Object> map, String key) {
        Object val = map.get(key);
        if (val instanceof Map) {
            return (Map<String, Object>) val;
        }
        return null;
    }

    private static List<Object> getMapDataAsList(Map<String, Object> map, String key) {
        Object val = map.get(key);
        if (val instanceof List) {
            return (List<Object>) val;
        }
        return null;
    }

    private static void fixEventDataType(EventDataProp prop, Map<String, Object> data) {
        // Null data ends the walk, for example the unchecked data of a cron marker event. mulilang
        // properties are converted and not descended; other types are descended only if they have
        // sub-properties.
        if (data == null) {
            return;
        }
        if ("mulilang".equals(prop.getType())) {
            if (prop.isMulti()) {
                fixListMLStr(prop, data);
            } else {
                fixMLStr(prop, data);
            }
        } else {
            if (prop.getSubProps() == null || prop.getSubProps().isEmpty()) {
                return;
            }
            if (prop.isMulti()) {
                fixListSubProp(prop, data);
            } else {
                fixSubProp(prop, data);
            }
        }
    }

    private static void fixSubProp(EventDataProp prop, Map<String, Object> data) {
        Map<String, Object> value = getMapDataAsMap(data, prop.getName());
        if (value == null) {
            return;
        }
        for (EventDataProp subProp : prop.getSubProps()) {
            fixEventDataType(subProp, value);
        }
    }

    private static void fixListSubProp(EventDataProp prop, Map<String, Object> data) {
        List<Object> listData = getMapDataAsList(data, prop.getName());
        if (listData == null) {
            return;
        }
        // Elements that are not maps are skipped, and each map element is walked with the same
        // sub-properties.
        listData.forEach((lv) -> {
            if (!(lv instanceof Map)) {
                return;
            }
            for (EventDataProp subProp : prop.getSubProps()) {
                fixEventDataType(subProp, (Map<String, Object>) lv);
            }
        });
    }

    private static void fixMLStr(EventDataProp prop, Map<String, Object> data) {
        // A missing or non-map value gives null, and so does a map with no valid language keys; in
        // both cases the entry is left untouched.
        Map<String, Object> value = getMapDataAsMap(data, prop.getName());
        MultiLangString mlStr = convertMap2MLString(value);
        if (mlStr != null) {
            data.put(prop.getName(), mlStr);
        }
    }

    private static void fixListMLStr(EventDataProp prop, Map<String, Object> data) {
        List<Object> listData = getMapDataAsList(data, prop.getName());
        if (listData == null) {
            return;
        }
        int len = listData.size();
        // Elements are replaced by index in the same list, so the list must support set; non-map
        // elements are left as they are.
        for (int i = 0; i < len; i++) {
            Object lv = listData.get(i);
            if (!(lv instanceof Map)) {
                continue;
            }

            MultiLangString mlStr = convertMap2MLString((Map<String, Object>) lv);
            if (mlStr != null) {
                listData.set(i, mlStr);
            }
        }
    }

    private static MultiLangString convertMap2MLString(Map<String, Object> mapData) {
        if (mapData == null) {
            return null;
        }
        Map<String, Object> mlData = new HashMap<>();
        // Keys are turned into strings, and keys that MultiLangString.isInvalidKey rejects are
        // dropped. A map with only invalid keys yields null rather than an empty MultiLangString.
        for (Map.Entry<?, ?> entry : mapData.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (!MultiLangString.isInvalidKey(key)) {
                mlData.put(key, entry.getValue());
            }
        }
        if (!mlData.isEmpty()) {
            return new MultiLangString(mlData);
        }
        return null;
    }
}
