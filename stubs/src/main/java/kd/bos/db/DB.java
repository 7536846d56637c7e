/*
 * Each call opens its own JDBC connection, binds parameters through toJdbc and closes everything
 * before returning, so a DataSet from queryDataSet already holds all its rows in memory. The
 * schema scripts run once per URL inside a synchronized check; if a script fails, the URL is not
 * marked and the next call tries again. SQL failures surface as IllegalStateException carrying the
 * statement text.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the platform's database access: runs SQL through JDBC on one H2 database (URL from
 * the setting kem.db.url), a new connection per call. Every route leads to that database. On first
 * use it runs host-schema.sql and then kem-schema.sql from the classpath, as the platform's deploy does.
 */
public class DB {

    private static final Log log = LogFactory.getLog(DB.class);

    private static final String DEFAULT_URL = "jdbc:h2:mem:kem;DB_CLOSE_DELAY=-1";

    private static final Set<String> INITIALIZED = ConcurrentHashMap.newKeySet();

    /**
     * The database URL: the setting kem.db.url, default an in-memory database kept for the JVM.
     */
    public static String getUrl() {
        return System.getProperty("kem.db.url", DEFAULT_URL);
    }

    /**
     * A new connection to the database; the schemas are created on the first call for its URL.
     */
    public static Connection getConnection() throws SQLException {
        String url = getUrl();
        if (!INITIALIZED.contains(url)) {
            init(url);
        }
        return DriverManager.getConnection(url, "sa", "");
    }

    private static synchronized void init(String url) throws SQLException {
        if (INITIALIZED.contains(url)) {
            return;
        }
        try (Connection con = DriverManager.getConnection(url, "sa", "")) {
            runScript(con, "host-schema.sql");
            runScript(con, "kem-schema.sql");
        }
        INITIALIZED.add(url);
    }

    private static void runScript(Connection con, String resource) throws SQLException {
        String text;
        try (InputStream in = DB.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new SQLException("schema resource not found: " + resource);
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("cannot read " + resource, e);
        }
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            if (!line.trim().startsWith("--")) {
                sb.append(line).append('\n');
            }
        }
        try (Statement st = con.createStatement()) {
            for (String stmt : sb.toString().split(";\\s*\n")) {
                if (!stmt.trim().isEmpty()) {
                    st.execute(stmt);
                }
            }
        }
        log.info("DB: ran " + resource);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection con = getConnection(); PreparedStatement ps = prepare(con, sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return update(route, sql.getSQL(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection con = getConnection(); PreparedStatement ps = prepare(con, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    /**
     * Reads the whole result into a DataSet whose field names are the lower-case column labels.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            String[] names = new String[n];
            for (int i = 0; i < n; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = readValue(rs, i + 1);
                }
                rows.add(row);
            }
            return new DataSet(names, rows);
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection con = getConnection(); PreparedStatement ps = prepare(con, sql, params);
             ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    /**
     * A column value as a plain Java value: large texts as String, timestamps as java.util.Date.
     */
    public static Object readValue(ResultSet rs, int column) throws SQLException {
        Object v = rs.getObject(column);
        if (v instanceof java.sql.Clob) {
            return rs.getString(column);
        }
        if (v instanceof Timestamp) {
            return new java.util.Date(((Timestamp) v).getTime());
        }
        if (v instanceof java.sql.Date) {
            return new java.util.Date(((java.sql.Date) v).getTime());
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        return v;
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, toJdbc(params[i]));
            }
        }
        return ps;
    }

    /**
     * Enums bind by name, java.util.Date as a timestamp, null as null.
     */
    public static Object toJdbc(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        return value;
    }
}
