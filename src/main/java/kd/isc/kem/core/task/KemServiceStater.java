/*
 * Runs at application start and forces initialization of the listed classes so their static blocks
 * run; for KemSubscribeTask this starts the queue service.
 */
package kd.isc.kem.core.task;

import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class KemServiceStater implements AppStarter {

    private static final Log log = LogFactory.getLog(KemServiceStater.class);

    /**
     * 确保加载必须加载的类
     */
    public void start() {
        log.info("Kem-ServiceStater is starting ...");
        String[] classes = {"kd.isc.kem.core.task.KemSubscribeTask"};
        for (String cls : classes) {
            try {
                // Class.forName initializes the class; catching Throwable logs an
                // ExceptionInInitializerError from a static block instead of letting it reach
                // startup.
                Class.forName(cls);
                log.info(String.format("Kem-ServiceStater[%s] is up and running.", cls));
            } catch (Throwable e) {
                log.error(String.format("Kem-ServiceStater failed to initialize the class [%s].", cls), e);
            }
        }
    }
}
