package kd.isc.iscb.util.connector;

/**
 * Stand-in for the integration platform's event binding helper: the kinds of trigger an event
 * binding serves.
 */
public class EventBindingUtil {

    /**
     * Who asked for an event binding.
     */
    public enum TriggerType {
        Event_Mesh
    }
}
