package kd.isc.iscb.util.format;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.ScriptException;

/**
 * Stand-in for the integration platform's text template: each ${expr} of the template is filled
 * with the value of the script expr (null gives an empty text); the rest is kept as written.
 */
public final class Format {

    /** The template's pieces: literal Strings and compiled Scripts, in order. */
    private final List<Object> parts;
    private final Map<String, Object> vars;

    private Format(List<Object> parts, Map<String, Object> vars) {
        this.parts = parts;
        this.vars = vars;
    }

    /**
     * Splits the template at its ${...} parts and compiles each; vars are names every translation
     * sees (the context given to translate wins over them).
     */
    public static Format parse(String template, Map<String, Object> vars) {
        List<Object> parts = new ArrayList<>();
        int from = 0;
        while (true) {
            int open = template.indexOf("${", from);
            if (open < 0) {
                parts.add(template.substring(from));
                break;
            }
            int close = closing(template, open + 2);
            if (close < 0) {
                throw new ScriptException("unclosed ${ at position " + open + " of the template");
            }
            parts.add(template.substring(from, open));
            parts.add(Script.compile(template.substring(open + 2, close)));
            from = close + 1;
        }
        return new Format(parts, vars == null ? new HashMap<>() : vars);
    }

    /**
     * The position of the '}' that closes an expression starting at from; braces inside it and
     * quoted text are skipped.
     */
    private static int closing(String s, int from) {
        int depth = 0;
        char quote = 0;
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                if (c == '\\') {
                    i++;
                } else if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                if (depth == 0) {
                    return i;
                }
                depth--;
            }
        }
        return -1;
    }

    /**
     * The template with every expression evaluated against ctx.
     */
    public String translate(Map<String, Object> ctx) {
        Map<String, Object> env = new HashMap<>(vars);
        if (ctx != null) {
            env.putAll(ctx);
        }
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof String) {
                sb.append((String) part);
            } else {
                Object v = ((Script) part).eval(env);
                if (v != null) {
                    sb.append(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
                }
            }
        }
        return sb.toString();
    }
}
