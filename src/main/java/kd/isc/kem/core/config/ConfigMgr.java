/*
 * Holds the maximum main thread count as a mutable static. The value is read from the system
 * property kem.Thread.MaxMainThread when the class initializes, and read again each time the
 * configuration service reports a change to that key.
 */
package kd.isc.kem.core.config;

import kd.bos.util.ConfigurationUtil;
import kd.isc.kem.common.util.DataUtil;

/**
 * 配置类
 */
public class ConfigMgr {
    /**
     * 最大主线程数
     */
    public static int MAX_MAIN_THREAD = 2;

    static {
        initMcConfigListener();
        reloadKemConfig();
    }

    private static void initMcConfigListener() {
        ConfigurationUtil.observeChange("kem.Thread.MaxMainThread", (key, newValue) -> reloadKemConfig());
    }

    private static void reloadKemConfig() {
        String strMax_main_thread = System.getProperty("kem.Thread.MaxMainThread");

        if (DataUtil.isLong(strMax_main_thread)) {
            int nMax_main_thread = DataUtil.i(strMax_main_thread);
            // Values outside 2..200 are ignored and the current value stays. For example, "1" or
            // "500" leave it at its default of 2.
            if (nMax_main_thread  > 1 && nMax_main_thread <= 200) {
                MAX_MAIN_THREAD = nMax_main_thread;
            }
        }
    }
}
