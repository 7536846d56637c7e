/*
 * Polls the t_kem_queue table for rows that are due, in status C1 and tagged with this host, and
 * hands each one to KemQueueWorkerMgr with this loader as executor. run() reschedules itself on
 * KemQueueThreadMgr.MAIN every time, with delay 300 after an empty scan and 5 otherwise, and
 * records the returned time in nextScheduleTime. Before an item runs, canHandle claims its row.
 * handle then decodes the payload by queue type, calls the consumer and acks the item in a finally
 * block. runNow lets a notification submit one item directly, or pull the next scan forward when
 * no worker is free.
 */
package kd.isc.kem.core.queue.impl.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.util.JSONUtils;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.kem.common.constants.ConfigConstant;
import kd.isc.kem.common.util.DataUtil;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.CronEvent;
import kd.isc.kem.core.queue.KemQueueConsumer;
import kd.isc.kem.core.queue.KemQueueExecutor;
import kd.isc.kem.core.queue.KemQueueItem;
import kd.isc.kem.core.queue.KemQueueItemStatus;
import kd.isc.kem.core.queue.KemQueuePriority;
import kd.isc.kem.core.queue.KemQueueRequestContext;
import kd.isc.kem.core.queue.KemQueueThreadMgr;
import kd.isc.kem.core.queue.KemQueueType;
import kd.isc.kem.core.queue.KemQueueUtil;
import kd.isc.kem.core.queue.KemQueueWorkerMgr;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

public class KemDbQueueLoader implements Runnable, KemQueueExecutor {

  /**
   * Generated once per loader and used as its worker id. setRunning writes it into fdeliveryHost,
   * and KemDbQueueMgr.getWorkerId reads it for the worker heartbeat row.
   */
  private final long id = ID.genLongId();
  /**
   * Holds the time returned by the last MAIN.submit or runNow update; runNow compares it with the
   * current millisecond clock plus 5000.
   */
  private long nextScheduleTime = System.currentTimeMillis();

  protected KemDbQueueLoader() {
  }

  public long getId() {
    return id;
  }

  @Override
  public boolean canHandle(KemQueueItem item) {
    // Claims the row with a conditional C1 to R1 update. If another loader has already claimed it,
    // or the row is gone, the update changes no rows and the item is not run here.
    return KemDbQueueSaver.setRunning(item.getId(), getId());
  }

  @Override
  public void handle(KemQueueItem item, KemQueueConsumer consumer) {
    // Copies the stored user only when the thread has no current user (negative id), so a user
    // that is already set is never overwritten.
    if (item.getRequestContext() != null
        && RequestContext.get().getCurrUserId() < 0) {
      RequestContext.get().setUserId(item.getRequestContext().getUserId());
      RequestContext.get().setUserName(item.getRequestContext().getUserName());
    }
    // Created before the try so the finally block can ack the item even when decoding or the
    // consumer fails.
    KemDbQueueAcker acker = new KemDbQueueAcker();
    try {
      Object data;
      KemQueueType type = item.getType();
      // Event, Cron and Action payloads are JSON decoded into their model classes; None and any
      // other type pass the raw data string on unchanged.
      switch (type) {
        case Event:
          data = JacksonUtil.readValue(item.getData(), SubscribeInfo.class);
          break;
        case Cron:
          data = JacksonUtil.readValue(item.getData(), CronEvent.class);
          break;
        case Action:
          data = JacksonUtil.readValue(item.getData(), TargetRetryModel.class);
          break;
        case None:
        default:
          data = item.getData();
          break;
      }

      ConnectionManager.pushResLicense(true);
      // The third argument marks a redelivery: it is true whenever the stored delivery count is
      // above zero.
      consumer.onMessage(data, item.getId(), item.getDeliveryCount() > 0, acker);
    } catch (Exception ex) {
      // Any failure while decoding or consuming marks the row E1 with the exception message; the
      // ack in finally still runs afterwards.
      KemDbQueueSaver.setQueueItemStatus(item.getId(), KemQueueItemStatus.E1, ex.getMessage());
    } finally {
      acker.ack(item.getId());
      // Paired with pushResLicense above and placed in finally, so the push is undone on every
      // path.
      ConnectionManager.popResLicense();
    }

  }

  @Override
  public void run() {
    // Starts true so that a failing load falls back to the longer 300 delay.
    boolean isEmpty = true;
    try {
      List<KemQueueItem> queueItems = loadFromDb();
      isEmpty = queueItems.isEmpty();
      for (KemQueueItem item : queueItems) {
        KemQueueWorkerMgr.submit(item, this);
      }
    } finally {
      //如果没有待运行的task就需要间隔久点去扫数据库
      int delay = isEmpty ? 300 : 5;
      // Runs in finally, so a database error in loadFromDb does not end the polling loop.
      nextScheduleTime = KemQueueThreadMgr.MAIN.submit(this, delay);
    }
  }

  /**
   * notify调用 db消息入队
   *
   * @param item db消息体
   */
  public boolean runNow(KemQueueItem item) {
    // If a worker is free, the item is submitted at once and true is returned. Otherwise the next
    // scan is only moved forward when it is more than 5000 ms away. For example, a scan due in
    // 300000 ms is run ahead with delay 5, while one due in 3000 ms is left alone. False lets the
    // caller fall back to a broadcast.
    if (KemQueueWorkerMgr.canRun()) {
      KemQueueWorkerMgr.submit(item, this);
      return true;
    } else {
      long t = System.currentTimeMillis() + 5000;
      if (nextScheduleTime > t) {
        KemQueueThreadMgr.MAIN.runAhead(this, 5);
        nextScheduleTime = t;
      }
    }
    return false;
  }

  public boolean runNow(long msgId) {

    KemQueueItem item = null;
    final String sql =
        "select " + QUEUE_FIELDS + " from t_kem_queue "
            + " where fid = ? and fscheduletime<=? and fstatus = ? and fqueuetag=?";
    // Looks up one message by id, but only while it is still C1, tagged with this host and due
    // within the next 200 ms; otherwise item stays null and false is returned.
    Object[] params = new Object[]{msgId, new Date(System.currentTimeMillis() + 200),
        KemQueueItemStatus.C1, KemQueueUtil.getHostTag()};

    try (DataSet dataSet = DB.queryDataSet("kem.queue", ConfigConstant.DB_ROUTE, sql, params)) {

      final RowMeta rowMeta = dataSet.getRowMeta();
      List<String> fieldNames = Arrays.asList(rowMeta.getFieldNames());
      for (final Row row : dataSet) {
        item = convertRowToItem(row, fieldNames);
      }
    }
    if (item != null) {
      return runNow(item);
    }
    return false;
  }

  /**
   * Column list shared by both queries; convertRowToItem reads only the columns that the result
   * actually contains.
   */
  private static final String QUEUE_FIELDS = " fid,fstatus,fqueue,ftype,fpriority,fdata,fscheduletime,fdeliverycount, fsubid," +
      "fsubinstanceid,fqueuetag,ferrmsg,fremark,fctx ";

  private List<KemQueueItem> loadFromDb() {
    // Fetches at most 50 rows due within the next 500 ms, earliest schedule time first and then by
    // priority, so one scan submits no more than 50 items.
    final String sql =
        String.format("select top %s  %s from t_kem_queue  where fscheduletime<=? and fstatus = ? and fqueuetag=?  order by fscheduletime,fpriority ",
            50, QUEUE_FIELDS);
    Object[] params = new Object[]{new Date(System.currentTimeMillis() + 500), KemQueueItemStatus.C1, KemQueueUtil.getHostTag()};
    List<KemQueueItem> rtn = new ArrayList<KemQueueItem>(50);
    try (DataSet dataSet = DB.queryDataSet("kem.queue", ConfigConstant.DB_ROUTE, sql, params)) {
      final RowMeta rowMeta = dataSet.getRowMeta();
      List<String> fieldNames = Arrays.asList(rowMeta.getFieldNames());
      for (final Row row : dataSet) {
        rtn.add(convertRowToItem(row, fieldNames));
      }
    }
    return rtn;
  }

  private KemQueueItem convertRowToItem(Row row, List<String> fieldNames) {
    KemQueueItem item = new KemQueueItem();
    // Every field is guarded by a column check, so a query that selects fewer columns still
    // converts and leaves the missing fields unset.
    if (fieldNames.contains("fid")) {
      item.setId(row.getLong("fid"));
    }
    if (fieldNames.contains("fstatus")) {
      // valueOf throws for status text that matches no enum constant, which aborts the whole load.
      item.setStatus(KemQueueItemStatus.valueOf(row.getString("fstatus")));
    }
    if (fieldNames.contains("fqueue")) {
      item.setQueue(row.getString("fqueue"));
    }
    if (fieldNames.contains("ftype")) {
      // ftype and fpriority are read as strings and converted to int codes by DataUtil.i before
      // they are mapped to enums.
      int type = DataUtil.i(row.getString("ftype"));
      item.setType(KemQueueType.getQueueType(type));
    }
    if (fieldNames.contains("fpriority")) {
      int priority = DataUtil.i(row.getString("fpriority"));
      item.setPriority(KemQueuePriority.getPriority(priority));
    }
    if (fieldNames.contains("fdata")) {
      item.setData(row.getString("fdata"));
    }
    if (fieldNames.contains("fscheduletime")) {
      item.setScheduleTime(row.getDate("fscheduletime"));
    }
    if (fieldNames.contains("fdeliverycount")) {
      item.setDeliveryCount(row.getInteger("fdeliverycount"));
    }
    if (fieldNames.contains("fsubid")) {
      item.setSubId(row.getLong("fsubid"));
    }
    if (fieldNames.contains("fsubinstanceid")) {
      item.setSubInstanceId(row.getLong("fsubinstanceid"));
    }
    if (fieldNames.contains("fqueuetag")) {
      item.setQueueTag(row.getString("fqueuetag"));
    }
    if (fieldNames.contains("ferrmsg")) {
      item.setErrMsg(row.getString("ferrmsg"));
    }
    if (fieldNames.contains("fremark")) {
      item.setRemark(row.getString("fremark"));
    }
    if (fieldNames.contains("fctx")) {
      final String fctx = row.getString("fctx");
      KemQueueRequestContext rc = null;
      // An empty or unparseable fctx yields a null context, and handle then leaves the thread's
      // user as it is.
      try {
        if (StringUtil.isNotEmpty(fctx)) {
          rc = JSONUtils.cast(fctx, KemQueueRequestContext.class);
        }
      } catch (Exception ex) {
        rc = null;
      }
      item.setRequestContext(rc);
    }
    return item;
  }

}
