/*
 * Keeps one KemDbQueueLoader per account id, created lazily under a lock by getLoader. Creating a
 * loader also schedules three self-rescheduling jobs on KemQueueThreadMgr.MAIN. UpdateOnline keeps
 * this worker's factiveat heartbeat in t_kem_queue_worker. WorkerChecker returns R1 items of
 * workers silent for 30 minutes to C1 and deletes those worker rows. UnackItemChecker marks R1
 * items started more than 30 minutes ago as T1. getKemEnabled reports whether any enabled
 * subscription row exists.
 */
package kd.isc.kem.core.queue.impl.db;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.common.constants.ConfigConstant;
import kd.isc.kem.core.queue.KemQueueItemStatus;
import kd.isc.kem.core.queue.KemQueueThreadMgr;
import kd.isc.kem.core.queue.KemQueueUtil;

public class KemDbQueueMgr {

  private static final Log log = LogFactory.getLog(KemDbQueueMgr.class);

  /**
   * Keyed by the account id from RequestContext; clearDbLoader empties it, so the next getLoader
   * call creates and schedules a fresh loader and fresh jobs.
   */
  private static final Map<String, KemDbQueueLoader> tasks = new ConcurrentHashMap<>();
  private static final int INIT_THREAD_DELAY = 30;
  private static final Object lockObject = new Object();

  private KemDbQueueMgr() {
  }

  public static void clearDbLoader() {
    tasks.clear();
  }

  public static KemDbQueueLoader getLoader() {
    String key = RequestContext.get().getAccountId();
    // The lock-free read serves the common case; the lock is only taken when no loader exists for
    // the account yet.
    KemDbQueueLoader loader = tasks.get(key);
    if (loader == null) {
      synchronized (lockObject) {
        // Another thread of the account may have created the loader while this one waited.
        loader = tasks.get(key);
        if (loader != null) {
          return loader;
        }
        // The loader and the heartbeat start after delay 5; both checkers wait INIT_THREAD_DELAY
        // (30). Each new loader schedules one instance of each of the three jobs.
        loader = new KemDbQueueLoader();
        tasks.put(key, loader);
        KemQueueThreadMgr.MAIN.submit(loader, 5);
        KemQueueThreadMgr.MAIN.submit(new UpdateOnline(), 5);
        KemQueueThreadMgr.MAIN.submit(new WorkerChecker(), INIT_THREAD_DELAY);
        KemQueueThreadMgr.MAIN.submit(new UnackItemChecker(), INIT_THREAD_DELAY);
      }
    }
    return loader;
  }

  public static boolean getKemEnabled() {
    boolean existsKemSub = false;
    try {
      // Returns true when at least one row has fenable '1' and fstatus 'B'; a query error is
      // logged and yields false.
      SqlBuilder sql = new SqlBuilder().append("select top 1 fid from t_kem_sub where fenable='1' and fstatus='B' ");
      try (DataSet dataSet = DB.queryDataSet("kem.sub", ConfigConstant.DB_ROUTE, sql)) {
        if (dataSet != null && !dataSet.isEmpty()) {
          log.info("KEM--Kem service is enabled, accountId：" + RequestContext.get().getAccountId());
          existsKemSub = true;
        }
      }
    } catch (Exception e) {
      log.info(String.format("KEM-Error occurred when Loading t_kem_sub, accountId：%s,error message: %s", RequestContext.get().getAccountId(), e.getMessage()));
    }
    return existsKemSub;
  }

  /**
   * Resolves through the current account's loader, so it needs a RequestContext with an account id
   * and may create and schedule a loader as a side effect.
   */
  static long getWorkerId() {
    return KemDbQueueMgr.getLoader().getId();
  }

  private static class UpdateOnline implements Runnable {
    @Override
    public void run() {
      try {
        //更新在线信息
        long workerId = getWorkerId();
        // Heartbeat: when the update touches no row, this worker has no entry yet and one is
        // inserted. Either way the job runs again after delay 300.
        SqlBuilder sql = new SqlBuilder().append("UPDATE t_kem_queue_worker set factiveat=? WHERE fid=?", new Date(), workerId);
        int updateCount = DB.update(ConfigConstant.DB_ROUTE, sql);
        if (updateCount == 0) {
          String host = KemQueueUtil.getHostName(workerId);
          sql = new SqlBuilder().append("INSERT INTO t_kem_queue_worker (fid,fhost,factiveat) values (?,?,?)", workerId, host, new Date());
          DB.execute(ConfigConstant.DB_ROUTE, sql);
        }
      } finally {
        KemQueueThreadMgr.MAIN.submit(this, 300);
      }
    }
  }

  //检测在线情况
  private static class WorkerChecker implements Runnable {

    @Override
    public void run() {
      try {
        // Workers whose factiveat is 30 minutes or more in the past are treated as offline.
        long t = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(30);
        SqlBuilder sql = new SqlBuilder().append("select fid,fhost,factiveat from t_kem_queue_worker where factiveat<=?", new Date(t));
        List<Object> delIds = new ArrayList<>(2);
        try (DataSet dataSet = DB.queryDataSet("kem.queue", ConfigConstant.DB_ROUTE, sql)) {
          for (Row row : dataSet) {
            Long id = row.getLong("fid");
            String host = row.getString("fhost");
            // Each offline worker's R1 items go back to C1 before its row is collected for
            // deletion, so their work is queued again.
            updateByHost(id, host);
            delIds.add(id);
          }
        }
        if (!delIds.isEmpty()) {
          sql = new SqlBuilder().append("DELETE FROM t_kem_queue_worker where ").appendIn("fid", delIds);
          DB.execute(ConfigConstant.DB_ROUTE, sql);
        }
      } finally {
        KemQueueThreadMgr.MAIN.submit(this, 300);
      }
    }

    public void updateByHost(long id, String host) {
      //设置为重新入队的
      final String sql = "UPDATE t_kem_queue set fstatus=?,fstarttime=null,fmodifytime=null" +
          " WHERE fstatus=? and fdeliveryhost=?";
      DB.update(ConfigConstant.DB_ROUTE, sql, new Object[]{KemQueueItemStatus.C1, KemQueueItemStatus.R1, host});
    }
  }

  //检测未ack消息
  private static class UnackItemChecker implements Runnable {
    @Override
    public void run() {
      try {
        updateUnackItem();
      } finally {
        KemQueueThreadMgr.MAIN.submit(this, 300);
      }
    }

    private void updateUnackItem() {
      Date checkDate = new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(30));
      // The epoch lower bound makes the condition require a set fstarttime, so only rows in R1
      // that started more than 30 minutes ago become T1.
      Date startDate = new Date(0L);
      String sql = "UPDATE t_kem_queue set fstatus=?,fmodifytime=? WHERE fstatus=? and fstarttime>? and fstarttime<? ";
      DB.update(ConfigConstant.DB_ROUTE, sql, new Object[]{KemQueueItemStatus.T1, new Date(), KemQueueItemStatus.R1, startDate, checkDate});
    }
  }
}
