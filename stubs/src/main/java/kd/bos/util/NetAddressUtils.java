package kd.bos.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the platform's network helper; the local host's address from the JDK.
 */
public class NetAddressUtils {

    private NetAddressUtils() {
    }

    /**
     * The local host's IP address; the loopback address when the host name does not resolve.
     */
    public static String getLocalIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
