package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * Stand-in for the platform's entity property: one column of an entity table (its name is the
 * column without the leading f), a reference to another entity, or an entry.
 */
public class DynamicProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String column;
    private final Class<?> propertyType;
    private final String refEntity;
    private final DynamicObjectType entryType;

    public DynamicProperty(String name, String column, Class<?> propertyType, String refEntity, DynamicObjectType entryType) {
        this.name = name;
        this.column = column;
        this.propertyType = propertyType;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    public String getName() {
        return name;
    }

    /**
     * The table column, null for an entry or a property of a query result.
     */
    public String getColumn() {
        return column;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    /**
     * The entity this property refers to, or null.
     */
    public String getRefEntity() {
        return refEntity;
    }

    public boolean isReference() {
        return refEntity != null;
    }

    /**
     * The type of the entry rows when this property is an entry, else null.
     */
    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public boolean isEntry() {
        return entryType != null;
    }
}
