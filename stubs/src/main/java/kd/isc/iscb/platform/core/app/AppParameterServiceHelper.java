package kd.isc.iscb.platform.core.app;

/**
 * Stand-in for the integration platform's application parameters, read from settings:
 * kem.isc.enableControl (default true) turns on the control that blocks disabled service flows.
 */
public class AppParameterServiceHelper {

    public static boolean isEnableControl() {
        return Boolean.parseBoolean(System.getProperty("kem.isc.enableControl", "true"));
    }
}
