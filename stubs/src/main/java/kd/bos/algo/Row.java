/*
 * Reads values by field name in any case, throwing for unknown names; typed getters convert via
 * ObjectConverter.
 */
package kd.bos.algo;

import java.util.Date;

import kd.bos.dataentity.entity.ObjectConverter;

/**
 * Stand-in for the platform's data set row; getters take field names in any case and convert.
 */
public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("field not in data set: " + field);
        }
        return values[i];
    }

    public String getString(String field) {
        return (String) ObjectConverter.convert(get(field), String.class, true);
    }

    public Long getLong(String field) {
        return (Long) ObjectConverter.convert(get(field), Long.class, true);
    }

    public Integer getInteger(String field) {
        return (Integer) ObjectConverter.convert(get(field), Integer.class, true);
    }

    public Date getDate(String field) {
        return (Date) ObjectConverter.convert(get(field), Date.class, true);
    }
}
