package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;

/**
 * Stand-in for the platform's query filter: property, operator (=, <>, !=, >, >=, <, <=, in,
 * not in) and value, joined by and(). It is matched in memory on loaded objects; a dotted
 * property walks references and entry rows (any row may match).
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The filters joined to this one with and().
     */
    public List<QFilter> getAnds() {
        return Collections.unmodifiableList(ands);
    }

    /**
     * True when the object meets this condition and every one joined to it.
     */
    public boolean match(DynamicObject obj) {
        boolean hit = false;
        for (Object left : values(obj, property)) {
            if (test(left)) {
                hit = true;
                break;
            }
        }
        if (!hit) {
            return false;
        }
        for (QFilter f : ands) {
            if (!f.match(obj)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the object meets all the filters (none means all objects).
     */
    public static boolean matchAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.match(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<Object> values(Object from, String path) {
        List<Object> out = new ArrayList<>();
        if (from instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) from) {
                out.addAll(values(row, path));
            }
            return out;
        }
        if (!(from instanceof DynamicObject)) {
            out.add(null);
            return out;
        }
        DynamicObject obj = (DynamicObject) from;
        if (obj.containsProperty(path)) {
            out.add(obj.get(path));
            return out;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(obj.get(path));
            return out;
        }
        return values(obj.get(path.substring(0, dot)), path.substring(dot + 1));
    }

    private boolean test(Object left) {
        switch (cp) {
            case "=":
            case "==":
                return compare(left, value) == 0;
            case "<>":
            case "!=":
                return compare(left, value) != 0;
            case ">":
                return left != null && value != null && compare(left, value) > 0;
            case ">=":
                return left != null && value != null && compare(left, value) >= 0;
            case "<":
                return left != null && value != null && compare(left, value) < 0;
            case "<=":
                return left != null && value != null && compare(left, value) <= 0;
            case "in":
                return in(left);
            case "not in":
                return !in(left);
            // Any operator outside this list, such as "like", throws here in this stub, whereas
            // the platform's QFilter accepts "like" as a filter condition.
            default:
                throw new IllegalArgumentException("unsupported filter operator: " + cp);
        }
    }

    private boolean in(Object left) {
        for (Object v : list(value)) {
            if (compare(left, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> list(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    /**
     * Compares as numbers when both sides are numbers, as times when one is a date, else as text.
     */
    private static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = (Date) ObjectConverter.convert(a, Date.class, false);
            Date db = (Date) ObjectConverter.convert(b, Date.class, false);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return (BigDecimal) ObjectConverter.convert(v, BigDecimal.class, false);
        }
        String s = v.toString().trim();
        if (s.isEmpty() || !s.matches("-?\\d+(\\.\\d+)?")) {
            return null;
        }
        return new BigDecimal(s);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (QFilter f : ands) {
            sb.append(" and ").append(f);
        }
        return sb.toString();
    }
}
