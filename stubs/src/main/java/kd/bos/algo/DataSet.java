package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the platform's data set: holds the rows of a query in memory.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Row> rows = new ArrayList<>();

    public DataSet(String[] fieldNames, List<Object[]> values) {
        this.meta = new RowMeta(fieldNames);
        for (Object[] v : values) {
            rows.add(new Row(meta, v));
        }
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * Counts the rows whose field is not null, each value once when distinct.
     */
    public int count(String field, boolean distinct) {
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Row row : rows) {
            Object v = row.get(field);
            if (v != null && (!distinct || seen.add(v))) {
                n++;
            }
        }
        return n;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
        rows.clear();
    }
}
