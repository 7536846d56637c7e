/*
 * Consumes target-retry messages. A model whose target id is not positive is discarded; otherwise
 * the target is retried and the message is acked. Any exception discards the message with its
 * error text. Whatever the outcome, the queue row afterwards gets the subscription instance id
 * when the model carries subscribe info.
 */
package kd.isc.kem.core.queue.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.core.queue.KemQueueAcker;
import kd.isc.kem.core.queue.KemQueueConsumer;
import kd.isc.kem.core.queue.impl.db.KemDbQueueSaver;
import kd.isc.kem.core.subscribe.SubscriberManager;
import kd.isc.kem.core.subscribe.handler.LogHandler;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

public class ActionConsumer implements KemQueueConsumer<TargetRetryModel> {

    private static Log logger = LogFactory.getLog(ActionConsumer.class);

    @Override
    public void onMessage(TargetRetryModel model, long msgId, boolean resend, KemQueueAcker acker) {
        try {
            long targetId = model.getTargetId();
            // Zero or negative ids mean no target was set.
            if (targetId <= 0) {
                acker.discard(msgId, "TargetId cannot be null.");
                return;
            }
            SubscriberManager.retryTarget(model, true);
            acker.ack(msgId);
        } catch (Exception e) {
            logger.error(ActionConsumer.class.getSimpleName(), e);
            acker.discard(msgId, LogHandler.getExMsg(e));
        }

        // This runs outside the try, so the instance id is recorded even after a discard. A null
        // model reaches this point after its exception was caught, which is why the model is
        // checked here.
        if (model != null && model.getInfo() != null) {
            KemDbQueueSaver.updateSubInstanceId(msgId, model.getInfo().getSubInstanceId());
        }
    }

}
