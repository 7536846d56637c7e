package kd.isc.iscb.util.flow.core;

/**
 * Stand-in for the integration platform's flow variable: a named input or output of a flow.
 */
public class Variable {

    private final String name;

    public Variable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
