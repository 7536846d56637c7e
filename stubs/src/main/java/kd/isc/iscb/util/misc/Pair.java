package kd.isc.iscb.util.misc;

import java.io.Serializable;

/**
 * Stand-in for the integration platform's pair of two values.
 */
public class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final A key;
    private final B value;

    public Pair(A key, B value) {
        this.key = key;
        this.value = value;
    }

    public B getValue() {
        return value;
    }
}
