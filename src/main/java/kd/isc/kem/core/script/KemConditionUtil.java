/*
 * Turns one filter condition (field name, operator, value) into a script expression string. Each
 * operator key maps to a converter lambda, and unknown operators fall back to a generic joiner.
 * Before the converter runs, genScript can replace a "<%...%>" or "#{...}" value with the JSON
 * form of that script's evaluated result.
 */
package kd.isc.kem.core.script;

import java.util.HashMap;
import java.util.Map;

import kd.isc.kem.common.util.JacksonUtil;

public class KemConditionUtil {

    /**
     * Used for any operator not in the map; it joins name, operator and value with spaces, so
     * operator "like" gives "a like x".
     */
    private static final IConverter defaultConverter = (name, type, val) -> {
        return name + " " + type + " " + val;
    };

    /**
     * Filled once by the static block and only read afterwards; lookups are case-sensitive, so
     * "contains" falls through to the default converter.
     */
    private static final Map<String, IConverter> converters = new HashMap<>();

    static {
        IConverter eq = (name, type, val) -> {
            return name + " == " + val;
        };
        converters.put("=", eq);

        IConverter ge = (name, type, val) -> {
            return name + " >= " + val;
        };
        converters.put(">=", ge);

        IConverter gt = (name, type, val) -> {
            return name + " > " + val;
        };
        converters.put(">", gt);

        IConverter ne = (name, type, val) -> {
            return name + " != " + val;
        };
        converters.put("<>", ne);

        IConverter le = (name, type, val) -> {
            return name + " <= " + val;
        };
        converters.put("<=", le);

        IConverter lt = (name, type, val) -> {
            return name + " < " + val;
        };
        converters.put("<", lt);

        IConverter IN = (name, type, val) -> {
            return name + " in " + val;
        };
        converters.put("in", IN);

        // Negated operators wrap the positive form in "!( ... )" rather than emitting their own
        // keyword.
        IConverter notInConverter = (name, type, val) -> {
            return "!(" + name + " in " + val + ")";
        };
        converters.put("not in", notInConverter);

        IConverter NOT_CONTAINS = (name, type, val) -> {
            return "!(" + name + " contains " + val + ")";
        };
        converters.put("NOT_CONTAINS", NOT_CONTAINS);

        IConverter CONTAINS = (name, type, val) -> {
            return name + " contains " + val;
        };
        converters.put("CONTAINS", CONTAINS);

        IConverter STARTS_WITH = (name, type, val) -> {
            return name + " startsWith " + val;
        };
        converters.put("STARTS_WITH", STARTS_WITH);

        IConverter NOT_STARTS_WITH = (name, type, val) -> {
            return "!(" + name + " startsWith " + val + ")";
        };
        converters.put("NOT_STARTS_WITH", NOT_STARTS_WITH);

        IConverter ENDS_WITH = (name, type, val) -> {
            return name + " endsWith " + val;
        };
        converters.put("ENDS_WITH", ENDS_WITH);

        IConverter NOT_ENDS_WITH = (name, type, val) -> {
            return "!(" + name + " endsWith " + val + ")";
        };
        converters.put("NOT_ENDS_WITH", NOT_ENDS_WITH);

        // The null checks ignore the value entirely, so an unresolved or null value still yields a
        // valid expression.
        IConverter IS_NULL = (name, type, val) -> {
            return name + " is null";
        };
        converters.put("IS_NULL", IS_NULL);

        IConverter IS_NOT_NULL = (name, type, val) -> {
            return name + " is not null";
        };
        converters.put("IS_NOT_NULL", IS_NOT_NULL);
    }

    private KemConditionUtil() {

    }

    /**
     * The value must be non-null when isPreview is false, because startsWith is called on it. In
     * preview mode the placeholder text is passed through untouched.
     */
    public static String genScript(String name, String type, String value, boolean isPreview, HashMap<String, Object> ctx) {

        IConverter converter = converters.getOrDefault(type, defaultConverter);

        if (!isPreview) {
            // Example: "=" with name amount and value "<%1+1%>" evaluates "1+1"; if the result
            // serializes to JSON "2", the output is "amount == 2".
            if (value.startsWith("<%") && value.endsWith("%>")) {
                int start = value.indexOf("<%");
                int end = value.lastIndexOf("%>");
                value = value.substring(start + 2, end);
                value = calScriptValue(value, ctx);
            } else if (value.startsWith("#{") && value.endsWith("}")) {
                int start = value.indexOf("#{");
                int end = value.lastIndexOf('}');
                value = value.substring(start + 2, end);
                value = calScriptValue(value, ctx);
            }
        }
        return converter.toScript(name, type, value);
    }

    /**
     * Strings that are already JSON pass through unchanged; other strings are JSON-encoded, so abc
     * becomes "abc" with quotes, and other objects are serialized. A null result is returned as
     * null and is concatenated as the text "null".
     */
    private static String calScriptValue(String value, HashMap<String, Object> ctx) {
        Object obj = KemScript.eval(value, ctx);
        if (obj == null) {
            return null;
        } else if (obj instanceof String) {
            String str = (String) obj;
            return JacksonUtil.isJson(str) ? str : JacksonUtil.writeValueAsString(str);
        } else {
            return JacksonUtil.writeValueAsString(obj);
        }
    }

    private interface IConverter {
        String toScript(String name, String type, String value);
    }

}
