/*
 * Holds one row's values keyed by lower-cased property name, with entry properties starting as
 * empty collections. get follows dotted paths and gives null when a link is null. set converts
 * values to the property type and loads a reference from a nonzero id through EntityStore. Number
 * getters give 0 for null.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.orm.EntityStore;

/**
 * Stand-in for the platform's data object: the values of one entity (or entry, or query) row by
 * property name. Names take any case; a dotted path walks references ("eventid.number"); the
 * getters convert ("1" → true, "5" → 5).
 */
public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            values.put(key(p.getName()), p.isEntry() ? new DynamicObjectCollection(p.getEntryType()) : null);
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name));
    }

    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        int dot = k.indexOf('.');
        if (dot > 0) {
            Object head = get(k.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(k.substring(dot + 1));
            }
        }
        throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
    }

    /**
     * Sets a value converted to the property's type. A reference takes its object or its id (then
     * it loads the referred object).
     */
    public void set(String name, Object value) {
        String k = key(name);
        DynamicProperty p = type.getProperty(k);
        if (p == null) {
            int dot = k.indexOf('.');
            if (dot > 0 && get(k.substring(0, dot)) instanceof DynamicObject) {
                ((DynamicObject) get(k.substring(0, dot))).set(k.substring(dot + 1), value);
                return;
            }
            if (type.getTableName() != null) {
                throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
            }
            values.put(k, value);
            return;
        }
        if (p.isEntry()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(p.getEntryType());
            if (value != null) {
                rows.addAll((DynamicObjectCollection) value);
            }
            values.put(k, rows);
        } else if (p.isReference()) {
            values.put(k, toReference(p, value));
        } else {
            values.put(k, value == null || p.getPropertyType() == null ? value
                    : ObjectConverter.convert(value, p.getPropertyType(), true));
        }
    }

    private static DynamicObject toReference(DynamicProperty p, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        Object pk = ObjectConverter.convert(value, Long.class, true);
        if (pk == null || ((Long) pk) == 0L) {
            return null;
        }
        return EntityStore.loadReference(p.getRefEntity(), pk);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return (String) ObjectConverter.convert(v, String.class, true);
    }

    public long getLong(String name) {
        Long v = (Long) ObjectConverter.convert(get(name), Long.class, true);
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Integer v = (Integer) ObjectConverter.convert(get(name), Integer.class, true);
        return v == null ? 0 : v;
    }

    public boolean getBoolean(String name) {
        Boolean v = (Boolean) ObjectConverter.convert(get(name), Boolean.class, true);
        return v != null && v;
    }

    public Date getDate(String name) {
        return (Date) ObjectConverter.convert(get(name), Date.class, true);
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = (BigDecimal) ObjectConverter.convert(get(name), BigDecimal.class, true);
        return v == null ? BigDecimal.ZERO : v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * The value of the id property.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
