package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/**
 * Stand-in for the platform's resource manager: the given text is the one language kept; args
 * fill its {0} or %1$s placeholders.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        if (text.contains("%")) {
            return String.format(text, args);
        }
        Object[] texts = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            texts[i] = String.valueOf(args[i]);
        }
        return MessageFormat.format(text.replace("'", "''"), texts);
    }
}
