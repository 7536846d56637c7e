package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform's configuration centre; the settings are Java system properties, so it
 * only records the listeners.
 */
public class ConfigurationUtil {

    private static final Map<String, List<ChangeListener>> listeners = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    /**
     * Records a listener that is told of each later change of the key.
     */
    public static void observeChange(String key, ChangeListener listener) {
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Told of a changed setting.
     */
    @FunctionalInterface
    public interface ChangeListener {
        void onChange(String key, String newValue);
    }
}
