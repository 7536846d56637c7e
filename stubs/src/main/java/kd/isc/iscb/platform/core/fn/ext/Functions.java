package kd.isc.iscb.platform.core.fn.ext;

/**
 * Stand-in for the integration platform's registry of shared script functions. This module brings
 * its functions into each script's context itself (ScriptUsageScene), so there is nothing to register.
 */
public final class Functions {

    private Functions() {
    }

    public static void init() {
        // nothing to register: see the class comment
    }
}
