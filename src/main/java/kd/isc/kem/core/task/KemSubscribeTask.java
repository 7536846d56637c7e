/*
 * Its static initializer starts the KEM queue service on first class initialization.
 */
package kd.isc.kem.core.task;

import kd.isc.kem.core.queue.KemQueueMgr;

public class KemSubscribeTask {
    static {
        KemQueueMgr.get().startService();
    }

}
