package kd.bos.instance;

import java.lang.management.ManagementFactory;

/**
 * Stand-in for the platform's instance identity; this JVM's id, "pid@host" as the JDK names the
 * running JVM.
 */
public class Instance {

    private static final String INSTANCE_ID = ManagementFactory.getRuntimeMXBean().getName();

    private Instance() {
    }

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
