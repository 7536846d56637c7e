/*
 * A consumer that only logs the message text. It never calls the acker, so the message is not
 * acked, denied or discarded here.
 */
package kd.isc.kem.core.queue.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.core.queue.KemQueueAcker;
import kd.isc.kem.core.queue.KemQueueConsumer;
import kd.isc.kem.core.task.KemSubscribeTask;

public class EmptyConsumer implements KemQueueConsumer<String> {

    private static Log logger = LogFactory.getLog(KemSubscribeTask.class);

    @Override
    public void onMessage(String msg, long msgId, boolean resend, KemQueueAcker acker) {
        try {
            logger.info("EmptyConsumer" + msg);
        } catch (Throwable e) {//异常只记录日志，不处理
            logger.warn("update log exception: ", e);
        }
    }

}
