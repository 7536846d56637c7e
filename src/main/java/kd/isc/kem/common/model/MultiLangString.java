package kd.isc.kem.common.model;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A multi-language text: locale code (language_REGION, such as zh_CN or en_US) to text.
 */
public class MultiLangString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    private static final Pattern LOCALE_KEY = Pattern.compile("[a-z]{2,3}_[A-Z]{2}");

    /**
     * Keeps the entries whose key is a locale code; values are taken as text.
     */
    public MultiLangString(Map<String, ?> map) {
        super(map == null ? 4 : map.size());
        if (map != null) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                if (!isInvalidKey(entry.getKey())) {
                    put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
                }
            }
        }
    }

    /**
     * True when the key is not a locale code.
     */
    public static boolean isInvalidKey(String key) {
        return key == null || !LOCALE_KEY.matcher(key).matches();
    }
}
