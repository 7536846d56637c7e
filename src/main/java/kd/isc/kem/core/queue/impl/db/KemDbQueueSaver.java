/*
 * Static SQL helpers for the t_kem_queue table. add inserts a row, and the other methods move rows
 * between statuses: setRunning claims C1 as R1, reEnQueue returns a row to C1 due now, and
 * setQueueItemStatus and cmpAndSetQueueItemStatus record results. setRunning and
 * cmpAndSetQueueItemStatus put the expected status in the WHERE clause. When callers race, only an
 * update that still finds that status changes the row, and the boolean result reports whether any
 * row changed.
 */
package kd.isc.kem.core.queue.impl.db;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.id.ID;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.kem.common.constants.ConfigConstant;
import kd.isc.kem.core.queue.KemQueueItem;
import kd.isc.kem.core.queue.KemQueueItemStatus;
import kd.isc.kem.core.queue.KemQueueUtil;

/**
 * @description db消息体新增
 */
public class KemDbQueueSaver {

    public static void add(KemQueueItem item) {
        String fctx = "";
        try {
            // The request context is stored as JSON; on IOException an empty string is stored,
            // which the loader reads back as a null context.
            fctx = JSONUtils.toString(item.getRequestContext());
        } catch (IOException ex) {
            fctx = "";
        }
        // The error text is cut with StringUtil.trim at 400 and the remark at 200. A null error
        // becomes an empty string, while the remark is stored as returned.
        String errMsg2 = StringUtil.trim(item.getErrMsg(), 400);
        if (errMsg2 == null) {
            errMsg2 = "";
        }
        String remark2 = StringUtil.trim(item.getRemark(), 200);
        // The row gets this node's host tag, so only loaders that report the same tag select it,
        // plus a creation time of now. fsubinstanceid is not set here.
        SqlBuilder sql = new SqlBuilder()
                .append("insert into t_kem_queue (fid,ftype,fqueue,fdata,fstatus,fpriority,fscheduletime,fdeliveryCount,fqueuetag,fsubid,fcreatetime,fctx,ferrMsg,fremark) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        item.getId(),
                        item.getType().getCode(),
                        item.getQueue(),
                        item.getData(),
                        item.getStatus(),
                        item.getPriority().getCode(),
                        item.getScheduleTime(),
                        item.getDeliveryCount(),
                        KemQueueUtil.getHostTag(),
                        item.getSubId(),
                        new Date(),
                        fctx,
                        errMsg2,
                        remark2
                );
        DB.execute(ConfigConstant.DB_ROUTE, sql);
    }


    public static void removeBySubId(long subId) {
        //直接删除
        final String sql = "DELETE FROM t_kem_queue WHERE fsubid=? and fstatus=?";
        DB.execute(ConfigConstant.DB_ROUTE, sql, new Object[]{subId, KemQueueItemStatus.C1});
    }

    public static void deleteByMsgId(long msgId) {
        // 删除表中队列信息
        final String sql = "DELETE FROM t_kem_queue WHERE fid=?";
        DB.execute(ConfigConstant.DB_ROUTE, sql, new Object[]{msgId});
    }

    public static void reEnQueue(long msgId, String errMsg) {
        String errMsg2 = StringUtil.trim(errMsg, 400);
        SqlBuilder sql = new SqlBuilder()
                .append("UPDATE t_kem_queue set fstatus=?,fstarttime=?, fmodifytime=?, fscheduleTime=?,ferrMsg=? WHERE fid=?",
                        KemQueueItemStatus.C1, null, null,
                        new Date(), errMsg2, msgId
                );
        DB.update(ConfigConstant.DB_ROUTE, sql);
    }

    public static boolean setRunning(long msgId, long workerId) {
        // Delivery host written to the row: the worker id in string form, a colon, then the local
        // IP address.
        String host = ID.toStringId(workerId) + ":" + NetAddressUtils.getLocalIpAddress();
        SqlBuilder sql = new SqlBuilder()
                .append("UPDATE t_kem_queue set fstatus=?,fstarttime=?,fdeliveryHost=? WHERE fid=? AND fstatus = ?",
                        KemQueueItemStatus.R1, new Date(), host, msgId, KemQueueItemStatus.C1
                );
        int updateCount = DB.update(ConfigConstant.DB_ROUTE, sql);
        return updateCount > 0;
    }

    public static void setQueueItemStatus(long msgId, KemQueueItemStatus status, String errMsg) {
        String errMsg2 = "";
        // The error text is kept only for E1 and T1, cut to the first 400 characters; any other
        // status stores an empty ferrMsg.
        if (status == KemQueueItemStatus.E1 || status == KemQueueItemStatus.T1) {
            errMsg2 = kd.isc.kem.common.util.StringUtil.substring(errMsg, 0, 400);
        }
        SqlBuilder sql = new SqlBuilder()
                .append("UPDATE t_kem_queue set fstatus=?,fmodifytime=?,ferrMsg=? WHERE fid=?",
                        status, new Date(), errMsg2, msgId
                );
        DB.update(ConfigConstant.DB_ROUTE, sql);
    }

    public static boolean cmpAndSetQueueItemStatus(long msgId, Set<KemQueueItemStatus> expectStatus, KemQueueItemStatus newStatus) {
        SqlBuilder sql;
        // E1 and T1 leave the existing ferrMsg untouched, and every other new status clears it.
        if (newStatus == KemQueueItemStatus.E1 || newStatus == KemQueueItemStatus.T1) {
            sql = new SqlBuilder()
                    .append("UPDATE t_kem_queue set fstatus=?,fmodifytime=? WHERE fid=?",
                            newStatus, new Date(), msgId
                    );
        } else {
            sql = new SqlBuilder()
                    .append("UPDATE t_kem_queue set fstatus=?,fmodifytime=?,ferrMsg='' WHERE fid=?",
                            newStatus, new Date(), msgId
                    );
        }
        // A null or empty expectStatus makes the update unconditional. One expected status adds an
        // equality test, for example {R1} adds "AND fstatus = ?". Two or more add an IN list.
        if (expectStatus != null && !expectStatus.isEmpty()) {
            if (expectStatus.size() > 1) {
                sql.append(" AND ").appendIn("fstatus", expectStatus.toArray());
            } else {
                sql.append(" AND ").append("fstatus = ?", expectStatus.toArray()[0]);
            }
        }
        int updateCount = DB.update(ConfigConstant.DB_ROUTE, sql);
        return updateCount > 0;
    }

    /**
     * Returns false when no row has this message id.
     */
    public static boolean updateSubInstanceId(long msgId, long subInstanceId) {
        SqlBuilder sql = new SqlBuilder()
                .append("UPDATE t_kem_queue set fsubinstanceid=? WHERE fid=?",
                        subInstanceId, msgId
                );
        int updateCount = DB.update(ConfigConstant.DB_ROUTE, sql);
        return updateCount > 0;
    }
}
