/*
 * Helpers for tests that write rows straight into the database with DB.execute on the KEM route
 * and read them back with DB.queryDataSet, so a test can arrange data and check results without
 * the entity layer. Each insert helper makes a fresh id with ID.genLongId and returns it, so
 * callers chain them: a data source id feeds event, both feed subscription, and the subscription
 * id feeds target. target needs t_kem_actiontype to already hold a row with the given number.
 */
package kd.isc.kem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.isc.kem.common.constants.ConfigConstant;

/**
 * Test data: rows put straight into the database, as the README's INSERTs do, and rows read back.
 */
public final class KemTestSupport {

    /**
     * Only static helpers; no instance is made.
     */
    private KemTestSupport() {
    }

    public static void sql(String sql, Object... params) {
        DB.execute(ConfigConstant.DB_ROUTE, sql, params);
    }

    /**
     * The rows of a query, each as a map of lower-case column names.
     */
    public static List<Map<String, Object>> rows(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // The DataSet is closed by try-with-resources once every row has been copied into plain
        // maps, so the returned list stays usable after it closes.
        try (DataSet dataSet = DB.queryDataSet("test", ConfigConstant.DB_ROUTE, sql, params)) {
            // Field names are read once from the row meta and reused for every row.
            String[] names = dataSet.getRowMeta().getFieldNames();
            for (Row row : dataSet) {
                Map<String, Object> map = new TreeMap<>();
                for (String name : names) {
                    map.put(name, row.get(name));
                }
                rows.add(map);
            }
        }
        return rows;
    }

    /**
     * Number and name get the same value; dbLinkId is the link id that the publishByUUID tests
     * group data sources by.
     */
    public static long dataSource(String number, String connectionType, long dbLinkId) {
        long id = ID.genLongId();
        sql("insert into t_isc_data_source (fid,fnumber,fname,fconnection_type,fdblink_id) values (?,?,?,?,?)",
                id, number, number, connectionType, dbLinkId);
        return id;
    }

    public static long event(String number, int eventType, long dataSourceId) {
        long id = ID.genLongId();
        // The event is inserted enabled, with its type stored as the string of its code and a uuid
        // of the number plus "-uuid", which publishByUUID looks it up by.
        sql("insert into t_kem_event (fid,fnumber,fname,fenable,feventtype,feventuuid,fdatasourceid) values (?,?,?,'1',?,?,?)",
                id, number, number, String.valueOf(eventType), number + "-uuid", dataSourceId);
        return id;
    }

    public static long subscription(String number, long eventId, long dataSourceId, int retry) {
        long id = ID.genLongId();
        // Every subscription is inserted with fstatus 'B' and fenable '1', the state the service
        // tests treat as found by the lookups; tests that need another state update the row
        // afterwards.
        sql("insert into t_kem_sub (fid,fnumber,fname,fstatus,fenable,feventid,feventdatasourceid,fsrcsubtype,fretry) values (?,?,?,'B','1',?,?,'0',?)",
                id, number, number, eventId, dataSourceId, retry);
        return id;
    }

    /**
     * One target entry of the subscription, pointing at the schema's action type of that number.
     */
    public static long target(long subId, int seq, String actionType, String config) {
        // The action type id is looked up by number; get(0) throws IndexOutOfBoundsException when
        // no action type has that number.
        long typeId = ((Number) rows("select fid from t_kem_actiontype where fnumber=?", actionType).get(0).get("fid")).longValue();
        long id = ID.genLongId();
        // The action name is the action type number plus the sequence, for example webhook1 for
        // seq 1.
        sql("insert into t_kem_sub_target (fentryid,fid,fseq,factiontype,factionname,factionconfig_tag) values (?,?,?,?,?,?)",
                id, subId, seq, typeId, actionType + seq, config);
        return id;
    }
}
