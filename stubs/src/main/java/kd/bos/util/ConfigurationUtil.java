package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform's configuration centre; the settings are Java system properties, and
 * {@link #set} changes one and tells the listeners observing its key.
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
     * Sets the system property and tells the key's listeners.
     */
    public static void set(String key, String value) {
        System.setProperty(key, value);
        for (ChangeListener listener : listeners.getOrDefault(key, List.of())) {
            listener.onChange(key, value);
        }
    }

    /**
     * Told of a changed setting.
     */
    @FunctionalInterface
    public interface ChangeListener {
        void onChange(String key, String newValue);
    }
}
