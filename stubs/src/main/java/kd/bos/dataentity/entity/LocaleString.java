package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's multi-language text: locale code → text. The current locale is the
 * setting kem.locale (default zh_CN).
 */
public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static String currentLocale() {
        return System.getProperty("kem.locale", "zh_CN");
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            ls.putAll(map);
        }
        return ls;
    }

    /**
     * The text of the current locale, else the first text held.
     */
    public String getLocaleValue() {
        String v = get(currentLocale());
        if (v != null) {
            return v;
        }
        for (String text : values()) {
            if (text != null && !text.isEmpty()) {
                return text;
            }
        }
        return null;
    }

    public void setLocaleValue(String value) {
        put(currentLocale(), value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
