package kd.isc.iscb.util.script;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the integration platform's script engine: a small interpreter of the script syntax
 * this module writes. Values are numbers, strings, true, false, null, [lists] and {key: value} maps;
 * names are looked up in the context map. Expressions have a.b, a?.b, a[i], calls of ScriptFunction
 * values and of public Java methods, ! and unary -, * / % + -, the comparisons, == and != (numbers by
 * value), && ||, the word operators in, contains, startsWith, endsWith, is null, is not null, and
 * parentheses. Statements are assignments, var, if/else, return and throw, ended by ';' or a line's
 * end. A script's value is the one returned, else the last expression's. Errors throw ScriptException.
 */
public final class Script {

    private final Node body;

    private Script(Node body) {
        this.body = body;
    }

    /**
     * Parses the script; a syntax error throws, naming the line and column.
     */
    public static Script compile(String script) {
        return new Script(new Parser(script == null ? "" : script).program());
    }

    /**
     * Runs the script against ctx. Assigning a name the context holds changes the context; other
     * names are the script's own.
     */
    public Object eval(Map<String, Object> ctx) {
        Env env = new Env(ctx == null ? new HashMap<>() : ctx);
        try {
            body.ev(env);
            return env.last;
        } catch (Return r) {
            return r.value;
        }
    }

    /**
     * Calls the public method named name on target (or the public static one of type when target is
     * null) whose parameters fit args; numbers are converted to the parameter types.
     */
    public static Object invoke(Object target, Class<?> type, String name, Object[] args) {
        for (Method m : type.getMethods()) {
            Object[] converted = m.getName().equals(name) && m.getParameterCount() == args.length
                    && (target == null) == Modifier.isStatic(m.getModifiers()) ? convertArgs(m.getParameterTypes(), args) : null;
            if (converted == null) {
                continue;
            }
            try {
                return publicMethod(type, m).invoke(target, converted);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new ScriptException(name + " failed: " + e.getCause(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new ScriptException(name + " is not accessible on " + type.getName(), e);
            }
        }
        throw new ScriptException("no method " + name + " with " + args.length + " argument(s) on " + type.getName());
    }

    //*================================================ values ================================================*

    static boolean truthy(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return big((Number) v).signum() != 0;
        }
        return v instanceof String ? !((String) v).isEmpty() : v != null;
    }

    static String str(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    private static String show(Object v) {
        return v instanceof String ? "'" + v + "'" : str(v);
    }

    private static BigDecimal big(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof BigInteger) {
            return new BigDecimal((BigInteger) n);
        }
        return n instanceof Double || n instanceof Float ? new BigDecimal(n.toString()) : BigDecimal.valueOf(n.longValue());
    }

    private static boolean integral(Object n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    static boolean eq(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return big((Number) a).compareTo(big((Number) b)) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Every operator but && and ||, on the values of its two sides.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object binary(String op, Object a, Object b) {
        switch (op) {
            case "==":
                return eq(a, b);
            case "!=":
                return !eq(a, b);
            case "in":
                return b != null && has(b, a, op);
            case "contains":
                return a != null && has(a, b, op);
            case "startsWith":
                return a != null && b != null && str(a).startsWith(str(b));
            case "endsWith":
                return a != null && b != null && str(a).endsWith(str(b));
            case "<":
            case "<=":
            case ">":
            case ">=":
                if (a == null || b == null) {
                    return false;
                }
                int c;
                if (a instanceof Number && b instanceof Number) {
                    c = big((Number) a).compareTo(big((Number) b));
                } else if (a instanceof Comparable && a.getClass().isInstance(b)) {
                    c = ((Comparable) a).compareTo(b);
                } else {
                    throw new ScriptException("cannot compare " + show(a) + " " + op + " " + show(b));
                }
                return op.charAt(0) == '<' ? c < 0 || c == 0 && op.length() == 2 : c > 0 || c == 0 && op.length() == 2;
            default:
                return arith(op, a, b);
        }
    }

    private static Object arith(String op, Object a, Object b) {
        if ("+".equals(op) && (a instanceof String || b instanceof String || a instanceof Character || b instanceof Character)) {
            return str(a) + str(b);
        }
        if (!(a instanceof Number) || !(b instanceof Number)) {
            throw new ScriptException("cannot apply '" + op + "' to " + show(a) + " and " + show(b));
        }
        if (("/".equals(op) || "%".equals(op)) && big((Number) b).signum() == 0) {
            throw new ScriptException("division by zero: " + str(a) + " " + op + " 0");
        }
        if (integral(a) && integral(b)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            Long r = null;
            try {
                r = "+".equals(op) ? Long.valueOf(Math.addExact(x, y)) : "-".equals(op) ? Long.valueOf(Math.subtractExact(x, y))
                        : "*".equals(op) ? Long.valueOf(Math.multiplyExact(x, y)) : "%".equals(op) ? Long.valueOf(x % y)
                        : x % y == 0 ? Long.valueOf(x / y) : null;
            } catch (ArithmeticException overflow) {
                // decimal arithmetic below
            }
            if (r != null) {
                boolean wide = a instanceof Long || b instanceof Long || r < Integer.MIN_VALUE || r > Integer.MAX_VALUE;
                return wide ? (Number) r : (Number) r.intValue();
            }
        }
        BigDecimal x = big((Number) a);
        BigDecimal y = big((Number) b);
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            case "%":
                return x.remainder(y);
            default:
                return x.divide(y, MathContext.DECIMAL64).stripTrailingZeros();
        }
    }

    private static Object negate(Object v) {
        if (v instanceof Integer || v instanceof Long) {
            return v instanceof Integer ? (Number) (-(Integer) v) : (Number) (-(Long) v);
        }
        if (v instanceof Number) {
            return big((Number) v).negate();
        }
        throw new ScriptException("cannot negate " + show(v));
    }

    private static boolean has(Object container, Object item, String op) {
        if (container != null && container.getClass().isArray()) {
            container = Arrays.asList((Object[]) container);
        }
        if (container instanceof Collection) {
            return ((Collection<?>) container).stream().anyMatch(o -> eq(o, item));
        }
        if (container instanceof Map) {
            return ((Map<?, ?>) container).containsKey(item);
        }
        if (container instanceof String) {
            return item != null && ((String) container).contains(str(item));
        }
        throw new ScriptException("'" + op + "' needs a list, map or string, not " + show(container));
    }

    //*=============================================== members ===============================================*

    private static String cap(String name) {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static boolean hasMethod(Class<?> type, String name, int count, Class<?> firstParam) {
        return Arrays.stream(type.getMethods()).anyMatch(m -> m.getName().equals(name) && m.getParameterCount() == count
                && !Modifier.isStatic(m.getModifiers()) && (firstParam == null || m.getParameterTypes()[0].isAssignableFrom(firstParam)));
    }

    /**
     * a.b: a map's key, else a getter, a public field or a get(String) method of the object.
     */
    private static Object getMember(Object o, String name) {
        if (o instanceof Map) {
            return ((Map<?, ?>) o).get(name);
        }
        Class<?> type = o.getClass();
        for (String getter : new String[] {"get" + cap(name), "is" + cap(name)}) {
            if (hasMethod(type, getter, 0, null)) {
                return invoke(o, type, getter, new Object[0]);
            }
        }
        try {
            return type.getField(name).get(o);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            if (hasMethod(type, "get", 1, String.class)) {
                return invoke(o, type, "get", new Object[] {name});
            }
            throw new ScriptException("no property '" + name + "' on " + type.getName());
        }
    }

    /**
     * a.b = v: a map's key, else a setter, a public field or a set(String, value) method.
     */
    @SuppressWarnings("unchecked")
    private static void setMember(Object o, String name, Object v) {
        Class<?> type = o.getClass();
        if (o instanceof Map) {
            ((Map<Object, Object>) o).put(name, v);
        } else if (hasMethod(type, "set" + cap(name), 1, null)) {
            invoke(o, type, "set" + cap(name), new Object[] {v});
        } else if (hasMethod(type, "set", 2, String.class)) {
            invoke(o, type, "set", new Object[] {name, v});
        } else {
            try {
                type.getField(name).set(o, v);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                throw new ScriptException("cannot set property '" + name + "' on " + type.getName());
            }
        }
    }

    /**
     * The same method declared by a public type, so that objects of non-public classes (e.g. a
     * list view) can be called through their public interfaces.
     */
    private static Method publicMethod(Class<?> type, Method m) {
        List<Class<?>> types = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            types.add(c);
        }
        for (int i = 0; i < types.size() && !Modifier.isPublic(m.getDeclaringClass().getModifiers()); i++) {
            Class<?> c = types.get(i);
            Arrays.stream(c.getInterfaces()).filter(itf -> !types.contains(itf)).forEach(types::add);
            try {
                if (Modifier.isPublic(c.getModifiers())) {
                    return c.getMethod(m.getName(), m.getParameterTypes());
                }
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        return m;
    }

    /**
     * args fitted to the parameter types (numbers converted, a list given for an Object[]), or null
     * when they do not fit.
     */
    private static Object[] convertArgs(Class<?>[] params, Object[] args) {
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> p = params[i];
            Object a = args[i];
            if (a instanceof Number && p != Object.class && !p.isInstance(a)) {
                Number n = (Number) a;
                a = p == int.class || p == Integer.class ? (Object) n.intValue() : p == long.class || p == Long.class ? (Object) n.longValue()
                        : p == double.class || p == Double.class ? (Object) n.doubleValue() : p == float.class || p == Float.class ? (Object) n.floatValue()
                        : p == short.class || p == Short.class ? (Object) n.shortValue() : p == BigDecimal.class ? big(n) : null;
                if (a == null) {
                    return null;
                }
            } else if (a instanceof List && p == Object[].class) {
                a = ((List<?>) a).toArray();
            } else if (a == null ? p.isPrimitive() : p == boolean.class ? !(a instanceof Boolean) : p.isPrimitive() || !p.isInstance(a)) {
                return null;
            }
            out[i] = a;
        }
        return out;
    }

    //*================================================= nodes =================================================*

    private static final class Env {
        final Map<String, Object> ctx;
        final Map<String, Object> locals = new HashMap<>();
        Object last;

        Env(Map<String, Object> ctx) {
            this.ctx = ctx;
        }
    }

    private static final class Return extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient Object value;

        Return(Object value) {
            super(null, null, false, false);
            this.value = value;
        }
    }

    private interface Node {
        Object ev(Env e);
    }

    /**
     * A name, a.b or a[i]: what may stand left of '='. safe: the chain it ends has had a '?.', so
     * reading through null gives null.
     */
    private static final class Target implements Node {
        final String text;
        final boolean safe;
        final Node obj;
        /** The member's name; null for a name (text) or an index. */
        final String member;
        final Node index;

        Target(String text, boolean safe, Node obj, String member, Node index) {
            this.text = text;
            this.safe = safe;
            this.obj = obj;
            this.member = member;
            this.index = index;
        }

        @Override
        public Object ev(Env e) {
            if (obj == null) {
                if (e.locals.containsKey(text) || e.ctx.containsKey(text)) {
                    return e.locals.containsKey(text) ? e.locals.get(text) : e.ctx.get(text);
                }
                throw new ScriptException("undefined variable '" + text + "'");
            }
            Object o = obj.ev(e);
            Object k = index == null ? member : index.ev(e);
            if (o == null) {
                if (safe) {
                    return null;
                }
                throw new ScriptException("cannot read " + show(k) + " of null in " + text);
            }
            if (index == null) {
                return getMember(o, member);
            }
            if (o instanceof List || o.getClass().isArray()) {
                List<?> list = o instanceof List ? (List<?>) o : Arrays.asList((Object[]) o);
                return list.get(position(k, list.size()));
            }
            if (o instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) o;
                return map.containsKey(k) || k == null ? map.get(k) : map.get(str(k));
            }
            return o instanceof String ? String.valueOf(((String) o).charAt(position(k, ((String) o).length()))) : getMember(o, str(k));
        }

        private int position(Object k, int size) {
            if (!(k instanceof Number)) {
                throw new ScriptException("index " + show(k) + " is not a number in " + text);
            }
            int i = ((Number) k).intValue();
            if (i < 0 || i >= size) {
                throw new ScriptException("index " + i + " out of range (size " + size + ") in " + text);
            }
            return i;
        }

        @SuppressWarnings("unchecked")
        void set(Env e, Object v) {
            if (obj == null) {
                (e.ctx.containsKey(text) && !e.locals.containsKey(text) ? e.ctx : e.locals).put(text, v);
                return;
            }
            Object o = obj.ev(e);
            Object k = index == null ? member : index.ev(e);
            if (o == null) {
                throw new ScriptException("cannot set " + show(k) + " of null in " + text);
            }
            if (index == null || !(o instanceof List || o instanceof Map || o.getClass().isArray())) {
                setMember(o, str(k), v);
            } else if (o instanceof Map) {
                ((Map<Object, Object>) o).put(k, v);
            } else if (o instanceof List && k instanceof Number && ((Number) k).intValue() == ((List<?>) o).size()) {
                ((List<Object>) o).add(v);
            } else if (o instanceof List) {
                ((List<Object>) o).set(position(k, ((List<?>) o).size()), v);
            } else {
                Array.set(o, position(k, Array.getLength(o)), v);
            }
        }
    }

    //*================================================ lexer ================================================*

    private static final int NUM = 0;
    private static final int STR = 1;
    private static final int NAME = 2;
    private static final int OP = 3;
    private static final int NL = 4;
    private static final int EOF = 5;

    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?([eE][+-]?\\d+)?");

    private static final String[] OPS = {"===", "!==", "?.", "==", "!=", "<=", ">=", "&&", "||",
        "+", "-", "*", "/", "%", "<", ">", "!", "=", "(", ")", "[", "]", "{", "}", ",", ".", ";", ":"};

    private static final class Tok {
        final int type;
        final String text;
        final Object value;
        final int pos;
        final int end;

        Tok(int type, String text, Object value, int pos, int end) {
            this.type = type;
            this.text = text;
            this.value = value;
            this.pos = pos;
            this.end = end;
        }

        boolean is(String op) {
            return type == OP && text.equals(op);
        }

        boolean isWord(String word) {
            return type == NAME && text.equals(word);
        }
    }

    private static List<Tok> lex(String s) {
        List<Tok> toks = new ArrayList<>();
        Matcher number = NUMBER.matcher(s);
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int start = i;
            if (c == '\n') {
                if (toks.isEmpty() || toks.get(toks.size() - 1).type != NL) {
                    toks.add(new Tok(NL, "end of line", null, i, i + 1));
                }
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (s.startsWith("//", i)) {
                i = s.indexOf('\n', i) < 0 ? n : s.indexOf('\n', i);
            } else if (s.startsWith("/*", i)) {
                if (s.indexOf("*/", i + 2) < 0) {
                    throw syntax(s, i, "unclosed comment");
                }
                i = s.indexOf("*/", i + 2) + 2;
            } else if (Character.isDigit(c)) {
                number.region(i, n).lookingAt();
                i = number.end();
                String text = number.group();
                BigDecimal d = new BigDecimal(text);
                Object value = number.group(1) != null || number.group(2) != null ? d
                        : d.toBigInteger().bitLength() < 32 ? (Object) d.intValue() : d.toBigInteger().bitLength() < 64 ? (Object) d.longValue() : d;
                toks.add(new Tok(NUM, text, value, start, i));
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; i >= n || s.charAt(i) != c; i++) {
                    if (i >= n || s.charAt(i) == '\\' && i + 1 >= n) {
                        throw syntax(s, start, "unclosed string");
                    }
                    char d = s.charAt(i);
                    if (d != '\\') {
                        sb.append(d);
                    } else if (s.charAt(++i) == 'u' && i + 4 < n) {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        int k = "ntrbf".indexOf(s.charAt(i));
                        sb.append(k < 0 ? s.charAt(i) : "\n\t\r\b\f".charAt(k));
                    }
                }
                i++;
                toks.add(new Tok(STR, s.substring(start, i), sb.toString(), start, i));
            } else if (Character.isJavaIdentifierStart(c)) {
                while (i < n && Character.isJavaIdentifierPart(s.charAt(i))) {
                    i++;
                }
                toks.add(new Tok(NAME, s.substring(start, i), null, start, i));
            } else {
                String op = Arrays.stream(OPS).filter(o -> s.startsWith(o, start)).findFirst()
                        .orElseThrow(() -> syntax(s, start, "unexpected character '" + c + "'"));
                i += op.length();
                toks.add(new Tok(OP, op.length() == 3 ? op.substring(0, 2) : op, null, start, i));
            }
        }
        toks.add(new Tok(EOF, "end of script", null, n, n));
        return toks;
    }

    private static ScriptException syntax(String s, int pos, String msg) {
        String before = s.substring(0, Math.min(pos, s.length()));
        int line = before.split("\n", -1).length;
        int col = before.length() - before.lastIndexOf('\n');
        return new ScriptException("script syntax error: " + msg + " at line " + line + ", column " + col);
    }

    //*================================================ parser ================================================*

    /** The binary operators, loosest first; && and || short-circuit, "is" takes null or not null. */
    private static final List<List<String>> LEVELS = Arrays.asList(Arrays.asList("||"), Arrays.asList("&&"),
            Arrays.asList("==", "!="), Arrays.asList("<", "<=", ">", ">=", "in", "contains", "startsWith", "endsWith", "is"),
            Arrays.asList("+", "-"), Arrays.asList("*", "/", "%"));

    private static final class Parser {
        private final String src;
        private final List<Tok> toks;
        private int i;
        /** Inside (), [] or a map literal line ends do not end anything. */
        private int nest;

        Parser(String src) {
            this.src = src;
            this.toks = lex(src);
        }

        private Tok peek() {
            if (nest > 0) {
                skipNl();
            }
            return toks.get(i);
        }

        private Tok next() {
            Tok t = peek();
            i += t.type == EOF ? 0 : 1;
            return t;
        }

        private void skipNl() {
            while (toks.get(i).type == NL) {
                i++;
            }
        }

        private boolean atEnd(boolean semicolonToo) {
            Tok t = toks.get(i);
            return t.type == NL || t.type == EOF || t.is("}") || semicolonToo && t.is(";");
        }

        private ScriptException error(Tok t, String msg) {
            return syntax(src, t.pos, msg + " near '" + t.text + "'");
        }

        private void expect(String op) {
            Tok t = next();
            if (!t.is(op)) {
                throw error(t, "expected '" + op + "'");
            }
        }

        private String name() {
            Tok t = next();
            if (t.type != NAME) {
                throw error(t, "expected a name");
            }
            return t.text;
        }

        private String text(int from) {
            return src.substring(toks.get(from).pos, toks.get(i - 1).end);
        }

        Node program() {
            Node block = statements(false);
            if (peek().type != EOF) {
                throw error(peek(), "unexpected token");
            }
            return block;
        }

        private Node statements(boolean braces) {
            List<Node> list = new ArrayList<>();
            while (true) {
                while (toks.get(i).type == NL || toks.get(i).is(";")) {
                    i++;
                }
                if (toks.get(i).type == EOF || braces && toks.get(i).is("}")) {
                    break;
                }
                list.add(statement());
                if (!atEnd(true) && !toks.get(i - 1).is("}")) {
                    throw error(toks.get(i), "expected the end of the statement");
                }
            }
            return e -> {
                list.forEach(node -> node.ev(e));
                return null;
            };
        }

        private Node body() {
            skipNl();
            if (!toks.get(i).is("{")) {
                return statement();
            }
            i++;
            int saved = nest;
            nest = 0;
            Node block = statements(true);
            expect("}");
            nest = saved;
            return block;
        }

        private Node statement() {
            Tok t = toks.get(i);
            if (t.isWord("var")) {
                i++;
                String name = name();
                Node init = peek().is("=") ? value() : null;
                return e -> e.locals.put(name, init == null ? null : init.ev(e));
            }
            if (t.isWord("if")) {
                i++;
                expect("(");
                nest++;
                Node cond = expr();
                expect(")");
                nest--;
                Node then = body();
                int saved = i;
                while (toks.get(i).type == NL || toks.get(i).is(";")) {
                    i++;
                }
                boolean hasElse = toks.get(i).isWord("else");
                i = hasElse ? i + 1 : saved;
                Node otherwise = hasElse ? body() : null;
                return e -> truthy(cond.ev(e)) ? then.ev(e) : otherwise == null ? null : otherwise.ev(e);
            }
            if (t.isWord("return")) {
                i++;
                Node value = atEnd(true) ? null : expr();
                return e -> {
                    throw new Return(value == null ? null : value.ev(e));
                };
            }
            if (t.isWord("throw")) {
                i++;
                Node value = expr();
                return e -> {
                    Object v = value.ev(e);
                    if (v instanceof RuntimeException) {
                        throw (RuntimeException) v;
                    }
                    throw v instanceof Throwable ? new ScriptException(((Throwable) v).getMessage(), (Throwable) v) : new ScriptException(str(v));
                };
            }
            if (t.is("{") && !isMapLiteral()) {
                return body();
            }
            Node x = expr();
            return e -> e.last = x.ev(e);
        }

        /** After '=': the value, which may start on the next line. */
        private Node value() {
            i++;
            skipNl();
            return expr();
        }

        private boolean isMapLiteral() {
            int j = i + 1;
            while (toks.get(j).type == NL) {
                j++;
            }
            int c = j + 1;
            while (toks.get(c).type == NL) {
                c++;
            }
            Tok k = toks.get(j);
            return k.is("}") || (k.type == NAME || k.type == STR || k.type == NUM) && toks.get(c).is(":");
        }

        private Node expr() {
            int start = i;
            Node left = binary(0);
            if (!peek().is("=")) {
                return left;
            }
            if (!(left instanceof Target)) {
                throw error(peek(), "cannot assign to " + text(start));
            }
            Target target = (Target) left;
            Node right = value();
            return e -> {
                Object v = right.ev(e);
                target.set(e, v);
                return v;
            };
        }

        private Node binary(int level) {
            if (level == LEVELS.size()) {
                return unary();
            }
            Node left = binary(level + 1);
            while (true) {
                Tok t = peek();
                String op = t.text;
                if (t.type != OP && t.type != NAME || !LEVELS.get(level).contains(op)) {
                    return left;
                }
                i++;
                Node a = left;
                if ("is".equals(op)) {
                    boolean not = peek().isWord("not");
                    i += not ? 1 : 0;
                    if (!next().isWord("null")) {
                        throw error(toks.get(i - 1), "expected 'null'");
                    }
                    left = e -> (a.ev(e) == null) != not;
                    continue;
                }
                skipNl();
                Node b = binary(level + 1);
                if ("||".equals(op)) {
                    left = e -> truthy(a.ev(e)) || truthy(b.ev(e));
                } else if ("&&".equals(op)) {
                    left = e -> truthy(a.ev(e)) && truthy(b.ev(e));
                } else {
                    left = e -> Script.binary(op, a.ev(e), b.ev(e));
                }
            }
        }

        private Node unary() {
            if (peek().is("!") || peek().is("-")) {
                boolean not = next().is("!");
                Node a = unary();
                return not ? e -> !truthy(a.ev(e)) : e -> negate(a.ev(e));
            }
            int start = i;
            Node node = primary();
            boolean safe = false;
            while (true) {
                Tok t = peek();
                if (t.is(".") || t.is("?.")) {
                    i++;
                    safe |= t.is("?.");
                    String name = name();
                    node = peek().is("(") ? methodCall(node, name, safe, start) : new Target(text(start), safe, node, name, null);
                } else if (t.is("[")) {
                    i++;
                    nest++;
                    Node index = expr();
                    expect("]");
                    nest--;
                    node = new Target(text(start), safe, node, null, index);
                } else if (t.is("(")) {
                    Node callee = node;
                    List<Node> args = items("(", ")");
                    String text = text(start);
                    node = e -> {
                        Object f = callee.ev(e);
                        if (!(f instanceof ScriptFunction)) {
                            throw new ScriptException(text + ": " + (f == null ? "null" : f.getClass().getName()) + " is not a function");
                        }
                        return ((ScriptFunction) f).call(values(args, e));
                    };
                } else {
                    return node;
                }
            }
        }

        /** The comma-separated expressions between open and close. */
        private List<Node> items(String open, String close) {
            expect(open);
            nest++;
            List<Node> list = new ArrayList<>();
            while (!peek().is(close)) {
                list.add(expr());
                if (!peek().is(close)) {
                    expect(",");
                }
            }
            expect(close);
            nest--;
            return list;
        }

        private static Object[] values(List<Node> args, Env e) {
            return args.stream().map(arg -> arg.ev(e)).toArray();
        }

        private Node methodCall(Node obj, String name, boolean safe, int start) {
            List<Node> args = items("(", ")");
            String text = text(start);
            return e -> {
                Object o = obj.ev(e);
                if (o == null && !safe) {
                    throw new ScriptException("cannot call '" + name + "' of null in " + text);
                }
                Object[] values = values(args, e);
                if (o instanceof Map && ((Map<?, ?>) o).get(name) instanceof ScriptFunction) {
                    return ((ScriptFunction) ((Map<?, ?>) o).get(name)).call(values);
                }
                return o == null ? null : invoke(o, o.getClass(), name, values);
            };
        }

        private Node primary() {
            Tok t = peek();
            if (t.type == NUM || t.type == STR || t.isWord("true") || t.isWord("false") || t.isWord("null")) {
                i++;
                Object v = t.type == NAME ? (t.text.equals("null") ? null : Boolean.valueOf(t.text)) : t.value;
                return e -> v;
            }
            if (t.type == NAME) {
                i++;
                return new Target(t.text, false, null, null, null);
            }
            if (t.is("(")) {
                i++;
                nest++;
                Node x = expr();
                expect(")");
                nest--;
                return x;
            }
            if (t.is("[")) {
                List<Node> items = items("[", "]");
                return e -> new ArrayList<>(Arrays.asList(values(items, e)));
            }
            if (!t.is("{")) {
                throw error(t, "unexpected token");
            }
            i++;
            nest++;
            List<String> keys = new ArrayList<>();
            List<Node> values = new ArrayList<>();
            while (!peek().is("}")) {
                Tok k = next();
                if (k.type != NAME && k.type != STR && k.type != NUM) {
                    throw error(k, "expected a key");
                }
                keys.add(k.type == NAME ? k.text : str(k.value));
                expect(":");
                values.add(expr());
                if (!peek().is("}")) {
                    expect(",");
                }
            }
            expect("}");
            nest--;
            return e -> {
                Map<String, Object> map = new LinkedHashMap<>();
                for (int k = 0; k < keys.size(); k++) {
                    map.put(keys.get(k), values.get(k).ev(e));
                }
                return map;
            };
        }
    }
}
