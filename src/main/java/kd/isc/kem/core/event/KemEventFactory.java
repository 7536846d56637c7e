/*
 * Hands out IEventService instances, creating a new EventServiceImpl per call.
 */
package kd.isc.kem.core.event;

public class KemEventFactory {

	public static IEventService getEventService() {
		return new EventServiceImpl();
	}
}
