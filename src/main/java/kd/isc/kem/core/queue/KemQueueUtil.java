package kd.isc.kem.core.queue;

import kd.bos.id.ID;
import kd.bos.util.NetAddressUtils;

/**
 * 队列工具: the host tag and the worker host name.
 */
public class KemQueueUtil {

    private KemQueueUtil() {
    }

    /**
     * The tag that every node of one deployment shares (setting kem.queue.hostTag): a node loads
     * and claims only rows with its tag.
     */
    public static String getHostTag() {
        return System.getProperty("kem.queue.hostTag", "kem");
    }

    /**
     * The worker's host name as KemDbQueueSaver.setRunning writes it to fdeliveryhost: worker id
     * and local IP.
     */
    public static String getHostName(long workerId) {
        return ID.toStringId(workerId) + ":" + NetAddressUtils.getLocalIpAddress();
    }
}
