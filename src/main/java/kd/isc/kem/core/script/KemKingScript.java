/*
 * Offers a static entry point for evaluating a script against a data map, next to a private name
 * constant.
 */
package kd.isc.kem.core.script;

import java.util.Map;

public class KemKingScript {

    private static final String KEM_KING_SCRIPT = "KEM_KING_SCRIPT";

    // Not implemented: always returns null.
    public static Object evalKingScript(String script, Map<String,Object> data) {
        return null;
    }


}
