package kd.isc.kem.core.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * kem.Thread.MaxMainThread sizes the queue's main pool. ConfigMgr reads it once, when it loads, so
 * the setting is made before this class touches the queue; other values are read by fresh loads of
 * the program's classes.
 */
class KemQueueThreadMgrSettingTest {

    private static final String SETTING = "kem.Thread.MaxMainThread";

    static {
        System.setProperty(SETTING, "7");
    }

    @Test
    void settingInRangeSizesTheMainPool() throws InterruptedException {
        assertEquals(7, runningAtOnce(task -> KemQueueThreadMgr.MAIN.submit(task, 0)));
    }

    @Test
    void settingOutOfRangeOrNotANumberKeepsTwo() throws Exception {
        URL classes = KemQueueThreadMgr.class.getProtectionDomain().getCodeSource().getLocation();
        try {
            for (String value : new String[]{"201", "4294967301", "1", "many", null}) {
                if (value == null) {
                    System.clearProperty(SETTING);
                } else {
                    System.setProperty(SETTING, value);
                }
                URLClassLoader loader = new URLClassLoader(new URL[]{classes}, ClassLoader.getPlatformClassLoader());
                Class<?> mgr = Class.forName(KemQueueThreadMgr.class.getName(), true, loader);
                Object main = mgr.getField("MAIN").get(null);
                Method submit = mgr.getMethod("submit", Runnable.class, int.class);
                assertEquals(2, runningAtOnce(task -> {
                    try {
                        submit.invoke(main, task, 0);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }), "setting " + value);
            }
        } finally {
            System.setProperty(SETTING, "7");
        }
    }

    /**
     * Submits more blocking tasks than any pool here has threads and counts how many run together.
     */
    private static int runningAtOnce(Consumer<Runnable> submit) throws InterruptedException {
        AtomicInteger running = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < 12; i++) {
            submit.accept(() -> {
                running.incrementAndGet();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        long deadline = System.currentTimeMillis() + 3000;
        int seen = -1;
        // settled when the count stays the same for 300 ms
        while (seen != running.get()) {
            assertTrue(System.currentTimeMillis() < deadline);
            seen = running.get();
            Thread.sleep(300);
        }
        release.countDown();
        return seen;
    }
}
