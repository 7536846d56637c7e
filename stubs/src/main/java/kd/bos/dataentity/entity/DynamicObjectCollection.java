package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in for the platform's object collection: the rows of an entry, or of a query, in order.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * Adds and returns a new row of this collection's type.
     */
    public DynamicObject addNew() {
        DynamicObject obj = new DynamicObject(type);
        add(obj);
        return obj;
    }
}
