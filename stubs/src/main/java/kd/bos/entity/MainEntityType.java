package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.DynamicProperty;

/**
 * Stand-in for the platform's main entity type: an entity kept in its own table.
 */
public class MainEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public MainEntityType(String name, String tableName) {
        super(name, tableName);
    }

    /**
     * Every field of the entity by name: its columns, references and entries.
     */
    public Map<String, DynamicProperty> getAllFields() {
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty p : getProperties()) {
            fields.put(p.getName(), p);
        }
        return fields;
    }
}
