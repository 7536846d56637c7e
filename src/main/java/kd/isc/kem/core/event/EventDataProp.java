package kd.isc.kem.core.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One node of an event's parameter tree: its id, name, type, whether it holds many values, and
 * its sub-properties.
 */
public class EventDataProp implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private String type;
    private boolean multi;
    private List<EventDataProp> subProps;

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    /**
     * Null until the first sub-property is added.
     */
    public List<EventDataProp> getSubProps() {
        return subProps;
    }

    public void addSubProp(EventDataProp prop) {
        if (subProps == null) {
            subProps = new ArrayList<>(4);
        }
        subProps.add(prop);
    }
}
