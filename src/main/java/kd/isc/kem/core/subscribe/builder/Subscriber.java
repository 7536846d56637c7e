/*
 * Contract for a subscriber run: implementers supply configure and retryTarget. The default
 * methods execute and executeTargetRetry call them and catch any Exception, which is logged
 * instead of being passed on to the caller.
 */
package kd.isc.kem.core.subscribe.builder;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.core.subscribe.model.SubscriberContext;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

public interface Subscriber {
    Log LOG = LogFactory.getLog(Subscriber.class);

    default void execute() {
        try {
            this.configure();
        } catch (Exception e) {
            // TODO 兜底，无法记录日志
            LOG.error("KEM_LOG:", e);
        }
    }

    default void executeTargetRetry(TargetRetryModel model, boolean isAutoRetry) {
        try {
            this.retryTarget(model, isAutoRetry);
        } catch (Exception e) {
            // TODO 兜底，无法记录日志
            LOG.error("KEM_LOG:", e);
        }
    }

    void configure() throws Exception;

    void retryTarget(TargetRetryModel model, boolean isAutoRetry) throws Exception;

    SubscriberContext getSubscriberContext();
}
