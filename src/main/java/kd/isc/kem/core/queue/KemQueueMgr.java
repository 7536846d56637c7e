package kd.isc.kem.core.queue;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.core.queue.consumer.ActionConsumer;
import kd.isc.kem.core.queue.consumer.CronConsumer;
import kd.isc.kem.core.queue.consumer.EmptyConsumer;
import kd.isc.kem.core.queue.consumer.EventConsumer;
import kd.isc.kem.core.queue.impl.db.KemDbQueueMgr;

/**
 * 队列服务管理: starts the database queue and picks the consumer of each item type.
 */
public class KemQueueMgr {

    private static final Log log = LogFactory.getLog(KemQueueMgr.class);

    private static final KemQueueMgr INSTANCE = new KemQueueMgr();

    private final EventConsumer eventConsumer = new EventConsumer();
    private final CronConsumer cronConsumer = new CronConsumer();
    private final ActionConsumer actionConsumer = new ActionConsumer();
    private final EmptyConsumer emptyConsumer = new EmptyConsumer();

    private KemQueueMgr() {
    }

    public static KemQueueMgr get() {
        return INSTANCE;
    }

    /**
     * Starts this account's queue loader and its timers when a subscription is enabled and
     * submitted. Otherwise the first publish starts it.
     */
    public void startService() {
        String accountId = RequestContext.get().getAccountId();
        if (KemDbQueueMgr.getKemEnabled()) {
            KemDbQueueMgr.getLoader();
            log.info("KEM--queue service started, accountId：" + accountId);
        } else {
            log.info("KEM--queue service not started, no enabled subscription, accountId：" + accountId);
        }
    }

    /**
     * The consumer of an item type (KemQueueType's name); every queue shares them. Null for an
     * unknown type.
     */
    public KemQueueConsumer findConsumeByQueue(String queue, String typeName) {
        if (typeName == null) {
            return null;
        }
        switch (typeName) {
            case "Event":
                return eventConsumer;
            case "Cron":
                return cronConsumer;
            case "Action":
                return actionConsumer;
            case "None":
                return emptyConsumer;
            default:
                return null;
        }
    }
}
