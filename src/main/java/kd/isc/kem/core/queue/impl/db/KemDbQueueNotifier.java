/*
 * notify tries to run a newly queued item on this node. If the item is due and a worker is free,
 * runNow takes it directly. Otherwise, at most once per 3000 ms, it broadcasts to the "kem" app,
 * and each receiving node calls broadcastNotify. broadcastNotify rebuilds the tenant and account
 * context and calls runNow with the message id.
 */
package kd.isc.kem.core.queue.impl.db;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.db.RequestContextInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.kem.core.queue.KemQueueItem;

public class KemDbQueueNotifier {

    private static final Log log = LogFactory.getLog(KemDbQueueNotifier.class);

    /**
     * Static, so one 3000 ms throttle window is shared by every caller and account on this node.
     */
    private static long lastNotifyDate = 0L;

    public static void notify(KemQueueItem item) {
        Date now = new Date();
        // Items whose schedule time is still in the future are left for a later scan by the
        // loader.
        if (now.compareTo(item.getScheduleTime()) < 0) {
            //这里说明是延时队列的数据. 并且未到执行时间
            return;
        }
        if (KemDbQueueMgr.getLoader().runNow(item)) {
            return;
        }
        if (System.currentTimeMillis() - lastNotifyDate > 3000) {
            //向队列消息中心广播通知
            lastNotifyDate = System.currentTimeMillis();
            Object[] params = {RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), item.getId()};
            // The method name string and the parameter order (tenant, account, message id) must
            // match broadcastNotify's signature.
            BroadcastService.broadcastMessageWithApp("kem", KemDbQueueNotifier.class.getName(), "broadcastNotify", params);
        }
    }

    public static void broadcastNotify(String tenantId, String accountId, long msgId) {
        RequestContextInfo rc = new RequestContextInfo(tenantId, accountId);
        // The request context is active only inside the try, so getLoader picks the loader of the
        // broadcast account.
        try (AutoCloseable ignore = rc.setupThreadRequestContext()) {
            KemDbQueueMgr.getLoader().runNow(msgId);
        } catch (Exception e) {
            log.error("Kem-Exception：" + e.getMessage(), e);
        }
    }
}
