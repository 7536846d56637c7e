package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.DynamicProperty;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's ORM: every entity is a table of the schemas. The table comment names
 * the entity ('kem_subscribe') or an entry ('kem_subscribe.target_entry', with fentryid, fid of the
 * owner and fseq); a property is its column without the leading f; a column with a foreign key to
 * another entity's table is a reference. Objects are loaded afresh on every call and matched in
 * memory by the filters.
 */
public class EntityStore {

    /** References deeper than this load with their id only. */
    private static final int MAX_DEPTH = 3;

    /** Entity types by database URL (read once per database, after its schemas ran). */
    private static final Map<String, Map<String, MainEntityType>> TYPES = new ConcurrentHashMap<>();

    /**
     * The type of an entity; an unknown name throws.
     */
    public static MainEntityType getType(String entity) {
        MainEntityType type = types().get(entity.toLowerCase(Locale.ROOT));
        if (type == null) {
            throw new IllegalArgumentException("unknown entity: " + entity);
        }
        return type;
    }

    private static Map<String, MainEntityType> types() {
        String url = DB.getUrl();
        Map<String, MainEntityType> types = TYPES.get(url);
        if (types == null) {
            try (Connection con = DB.getConnection()) {
                types = readTypes(con);
                TYPES.put(url, types);
            } catch (SQLException e) {
                throw new IllegalStateException("cannot read the schema: " + e.getMessage(), e);
            }
        }
        return types;
    }

    private static Map<String, MainEntityType> readTypes(Connection con) throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        Map<String, String> tableToName = new LinkedHashMap<>();
        try (ResultSet rs = md.getTables(null, "PUBLIC", "%", null)) {
            while (rs.next()) {
                String remarks = rs.getString("REMARKS");
                if (remarks != null && !remarks.trim().isEmpty()) {
                    tableToName.put(rs.getString("TABLE_NAME").toUpperCase(Locale.ROOT), remarks.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        Map<String, MainEntityType> result = new HashMap<>();
        Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
        for (Map.Entry<String, String> t : tableToName.entrySet()) {
            String name = t.getValue();
            int dot = name.indexOf('.');
            DynamicObjectType type = dot < 0 ? new MainEntityType(name, t.getKey())
                    : new DynamicObjectType(name.substring(dot + 1), t.getKey());
            Map<String, String> refs = new HashMap<>();
            try (ResultSet rs = md.getImportedKeys(null, "PUBLIC", t.getKey())) {
                while (rs.next()) {
                    String target = tableToName.get(rs.getString("PKTABLE_NAME").toUpperCase(Locale.ROOT));
                    if (target != null && target.indexOf('.') < 0) {
                        refs.put(rs.getString("FKCOLUMN_NAME").toUpperCase(Locale.ROOT), target);
                    }
                }
            }
            try (ResultSet rs = md.getColumns(null, "PUBLIC", t.getKey(), "%")) {
                while (rs.next()) {
                    String column = rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT);
                    String prop = column.toLowerCase(Locale.ROOT);
                    if (dot >= 0 && "fid".equals(prop)) {
                        continue;
                    }
                    if (dot >= 0 && "fentryid".equals(prop)) {
                        prop = "id";
                    } else if (prop.startsWith("f")) {
                        prop = prop.substring(1);
                    }
                    type.addProperty(new DynamicProperty(prop, column, javaType(rs.getInt("DATA_TYPE")), refs.get(column), null));
                }
            }
            if (dot < 0) {
                result.put(name, (MainEntityType) type);
            } else {
                entries.put(name, type);
            }
        }
        for (Map.Entry<String, DynamicObjectType> e : entries.entrySet()) {
            String owner = e.getKey().substring(0, e.getKey().indexOf('.'));
            MainEntityType ownerType = result.get(owner);
            if (ownerType != null) {
                ownerType.addProperty(new DynamicProperty(e.getValue().getName(), null, null, null, e.getValue()));
            }
        }
        return result;
    }

    private static Class<?> javaType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return Long.class;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return Integer.class;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return BigDecimal.class;
            case Types.BOOLEAN:
                return Boolean.class;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return Date.class;
            default:
                return String.class;
        }
    }

    /**
     * All objects of the entity that meet the filters, with their references and entries.
     */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        MainEntityType type = getType(entity);
        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                pushDown(type, f, where, params);
            }
        }
        try (Connection con = DB.getConnection()) {
            Map<String, DynamicObject> seen = new HashMap<>();
            List<DynamicObject> out = new ArrayList<>();
            for (DynamicObject obj : loadRows(con, type, where.toString(), params.toArray(), 0, seen)) {
                if (QFilter.matchAll(filters, obj)) {
                    out.add(obj);
                }
            }
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot load " + entity + ": " + e.getMessage(), e);
        }
    }

    /**
     * Narrows the SQL by the plain "=" conditions on columns (the in-memory match still decides).
     */
    private static void pushDown(MainEntityType type, QFilter f, StringBuilder where, List<Object> params) {
        if (f == null) {
            return;
        }
        DynamicProperty p = type.getProperty(f.getProperty());
        Object v = f.getValue();
        if (p != null && p.getColumn() != null && "=".equals(f.getCP()) && v != null
                && (p.getPropertyType() == String.class && !p.isReference() ? v instanceof String
                : (p.getPropertyType() == Long.class || p.getPropertyType() == Integer.class) && isInteger(v))) {
            where.append(where.length() == 0 ? " where " : " and ").append(p.getColumn()).append("=?");
            params.add(p.getPropertyType() == String.class ? v : ObjectConverter.convert(v, Long.class, true));
        }
        for (QFilter and : f.getAnds()) {
            pushDown(type, and, where, params);
        }
    }

    private static boolean isInteger(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof String && ((String) v).trim().matches("-?\\d{1,18}");
    }

    /**
     * The referred object by id; null when there is no such row.
     */
    public static DynamicObject loadReference(String entity, Object pk) {
        try (Connection con = DB.getConnection()) {
            return reference(con, getType(entity), pk, 1, new HashMap<>());
        } catch (SQLException e) {
            throw new IllegalStateException("cannot load " + entity + ": " + e.getMessage(), e);
        }
    }

    private static DynamicObject reference(Connection con, MainEntityType type, Object pk, int depth, Map<String, DynamicObject> seen) throws SQLException {
        String key = type.getName() + ":" + pk;
        if (seen.containsKey(key)) {
            return seen.get(key);
        }
        DynamicObject obj;
        if (depth > MAX_DEPTH) {
            obj = new DynamicObject(type);
            obj.set("id", pk);
        } else {
            List<DynamicObject> rows = loadRows(con, type, " where " + type.getPrimaryKey().getColumn() + "=?", new Object[]{pk}, depth, seen);
            obj = rows.isEmpty() ? null : rows.get(0);
        }
        seen.put(key, obj);
        return obj;
    }

    private static List<DynamicObject> loadRows(Connection con, DynamicObjectType type, String where, Object[] params,
                                                int depth, Map<String, DynamicObject> seen) throws SQLException {
        String sql = "select * from " + type.getTableName() + where
                + (type instanceof MainEntityType ? "" : " order by fseq");
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, DB.toJdbc(params[i]));
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnName(i).toUpperCase(Locale.ROOT), DB.readValue(rs, i));
                    }
                    rows.add(row);
                }
            }
        }
        List<DynamicObject> out = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            DynamicObject obj = new DynamicObject(type);
            for (DynamicProperty p : type.getProperties()) {
                if (p.isEntry()) {
                    DynamicObjectCollection coll = obj.getDynamicObjectCollection(p.getName());
                    coll.addAll(loadRows(con, p.getEntryType(), " where fid=?", new Object[]{row.get("FID")}, depth, seen));
                } else if (p.isReference()) {
                    Object pk = row.get(p.getColumn());
                    boolean empty = pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L;
                    obj.set(p.getName(), empty ? null : reference(con, getType(p.getRefEntity()), pk, depth + 1, seen));
                } else {
                    obj.set(p.getName(), row.get(p.getColumn()));
                }
            }
            out.add(obj);
        }
        return out;
    }

    /**
     * Flat objects keyed by the selected names (dotted names walk references; names under an entry
     * give one object per entry row). limit &gt; 0 keeps that many.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, int limit) {
        MainEntityType type = getType(entity);
        List<String> names = new ArrayList<>();
        for (String s : selectFields.split(",")) {
            if (!s.trim().isEmpty()) {
                names.add(s.trim().toLowerCase(Locale.ROOT));
            }
        }
        DynamicObjectType flat = new DynamicObjectType(type.getName(), null);
        String entryName = null;
        for (String n : names) {
            flat.addProperty(new DynamicProperty(n, null, null, null, null));
            int dot = n.indexOf('.');
            DynamicProperty head = type.getProperty(dot < 0 ? n : n.substring(0, dot));
            if (head != null && head.isEntry() && dot > 0) {
                entryName = head.getName();
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(flat);
        for (DynamicObject obj : load(entity, filters)) {
            List<DynamicObject> rows = new ArrayList<>();
            if (entryName != null) {
                rows.addAll(obj.getDynamicObjectCollection(entryName));
            }
            if (rows.isEmpty()) {
                rows.add(null);
            }
            for (DynamicObject entryRow : rows) {
                DynamicObject flatRow = new DynamicObject(flat);
                for (String n : names) {
                    Object v;
                    if (entryName != null && n.startsWith(entryName + ".")) {
                        v = entryRow == null ? null : entryRow.get(n.substring(entryName.length() + 1));
                    } else {
                        v = obj.get(n);
                    }
                    flatRow.set(n, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                out.add(flatRow);
                if (limit > 0 && out.size() >= limit) {
                    return out;
                }
            }
        }
        return out;
    }

    /**
     * Inserts or updates the object and replaces its entry rows, assigning ids where missing.
     * Returns the object's id.
     */
    public static Object save(DynamicObject obj) {
        try (Connection con = DB.getConnection()) {
            con.setAutoCommit(false);
            try {
                Object pk = save(con, obj);
                con.commit();
                return pk;
            } catch (SQLException | RuntimeException e) {
                con.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot save " + obj.getDynamicObjectType().getName() + ": " + e.getMessage(), e);
        }
    }

    private static Object save(Connection con, DynamicObject obj) throws SQLException {
        DynamicObjectType type = obj.getDynamicObjectType();
        if (type.getTableName() == null) {
            throw new IllegalArgumentException("not an entity object: " + type.getName());
        }
        Object pk = ensureId(obj);
        String pkColumn = type.getPrimaryKey().getColumn();
        boolean exists;
        try (PreparedStatement ps = con.prepareStatement("select 1 from " + type.getTableName() + " where " + pkColumn + "=?")) {
            ps.setObject(1, pk);
            try (ResultSet rs = ps.executeQuery()) {
                exists = rs.next();
            }
        }
        Map<String, Object> columns = columns(obj);
        if (exists) {
            columns.remove(pkColumn);
            StringBuilder sql = new StringBuilder("update " + type.getTableName() + " set ");
            int i = 0;
            for (String c : columns.keySet()) {
                sql.append(i++ == 0 ? "" : ",").append(c).append("=?");
            }
            List<Object> params = new ArrayList<>(columns.values());
            params.add(pk);
            if (!columns.isEmpty()) {
                run(con, sql.append(" where ").append(pkColumn).append("=?").toString(), params);
            }
        } else {
            insert(con, type.getTableName(), columns);
        }
        for (DynamicProperty p : type.getProperties()) {
            if (!p.isEntry()) {
                continue;
            }
            DynamicObjectType entryType = p.getEntryType();
            run(con, "delete from " + entryType.getTableName() + " where fid=?", List.of(pk));
            int seq = 1;
            for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                ensureId(row);
                if (entryType.getProperty("seq") != null) {
                    row.set("seq", seq++);
                }
                Map<String, Object> rowColumns = columns(row);
                rowColumns.put("FID", pk);
                insert(con, entryType.getTableName(), rowColumns);
            }
        }
        return pk;
    }

    private static Object ensureId(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L || "".equals(pk)) {
            obj.set("id", ID.genLongId());
            pk = obj.getPkValue();
        }
        return pk;
    }

    private static Map<String, Object> columns(DynamicObject obj) {
        Map<String, Object> columns = new LinkedHashMap<>();
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p.getColumn() == null) {
                continue;
            }
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            columns.put(p.getColumn(), DB.toJdbc(v));
        }
        return columns;
    }

    /**
     * Inserts the non-null columns, so the others take their defaults.
     */
    private static void insert(Connection con, String table, Map<String, Object> columns) throws SQLException {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> c : columns.entrySet()) {
            if (c.getValue() != null) {
                names.append(params.isEmpty() ? "" : ",").append(c.getKey());
                marks.append(params.isEmpty() ? "?" : ",?");
                params.add(c.getValue());
            }
        }
        run(con, "insert into " + table + " (" + names + ") values (" + marks + ")", params);
    }

    private static int run(Connection con, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, DB.toJdbc(params.get(i)));
            }
            return ps.executeUpdate();
        }
    }

    /**
     * Deletes the objects with these ids and their entry rows; returns how many objects went.
     */
    public static int delete(String entity, Object[] pks) {
        MainEntityType type = getType(entity);
        try (Connection con = DB.getConnection()) {
            con.setAutoCommit(false);
            int count = 0;
            try {
                for (Object pk : pks) {
                    Object id = ObjectConverter.convert(pk, type.getPrimaryKey().getPropertyType(), true);
                    for (DynamicProperty p : type.getProperties()) {
                        if (p.isEntry()) {
                            run(con, "delete from " + p.getEntryType().getTableName() + " where fid=?", List.of(id));
                        }
                    }
                    count += run(con, "delete from " + type.getTableName() + " where " + type.getPrimaryKey().getColumn() + "=?", List.of(id));
                }
                con.commit();
            } catch (SQLException | RuntimeException e) {
                con.rollback();
                throw e;
            }
            return count;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot delete " + entity + ": " + e.getMessage(), e);
        }
    }

    /**
     * Sets the status column of the objects with these ids; returns how many rows changed.
     */
    public static int setStatus(String entity, Object[] pks, String status) {
        MainEntityType type = getType(entity);
        DynamicProperty statusProp = type.getProperty("status");
        if (statusProp == null || statusProp.getColumn() == null) {
            throw new IllegalArgumentException("entity " + entity + " has no status");
        }
        try (Connection con = DB.getConnection()) {
            int count = 0;
            for (Object pk : pks) {
                Object id = ObjectConverter.convert(pk, type.getPrimaryKey().getPropertyType(), true);
                count += run(con, "update " + type.getTableName() + " set " + statusProp.getColumn() + "=? where "
                        + type.getPrimaryKey().getColumn() + "=?", List.of(status, id));
            }
            return count;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot set status of " + entity + ": " + e.getMessage(), e);
        }
    }
}
