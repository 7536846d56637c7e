package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;

/**
 * Stand-in for the integration platform's trigger handler: receives the rows of an event binding
 * (see ConnectionFactory.attachEvents) for the subscription that bound it.
 */
public interface TriggerHandler {

    Object handle(long subId, List<?> list);
}
