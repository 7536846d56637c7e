/*
 * Base for subscribers. The constructor rejects a null SubscribeInfo, wraps it in the root
 * SubscriberContext and builds a StartDefinition on that context. Subclasses call start() to get
 * that head of the node chain and build further nodes from it.
 */
package kd.isc.kem.core.subscribe.builder;

import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.core.subscribe.definition.StartDefinition;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.SubscriberContext;

public abstract class SubscriberBuilder implements Subscriber {
    private final StartDefinition startDefinition;
    private final SubscriberContext subscriberContext;

    public SubscriberBuilder(SubscribeInfo info) {
        KemAssert.notNull(info, "info must not be null");
        // The context has to be created first because the StartDefinition is built from it.
        this.subscriberContext = new SubscriberContext(info);
        this.startDefinition = new StartDefinition(subscriberContext);
    }

    private StartDefinition getStartDefinition() {
        KemAssert.notNull(startDefinition, "routeDefinition must not be null");
        return startDefinition;
    }

    protected final StartDefinition start() {
        return this.getStartDefinition();
    }

    @Override
    public SubscriberContext getSubscriberContext() {
        return subscriberContext;
    }
}
