package kd.isc.iscb.util.script;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
            if (!m.getName().equals(name) || m.getParameterCount() != args.length
                    || (target == null) != Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            Object[] converted = convertArgs(m.getParameterTypes(), args);
            if (converted == null) {
                continue;
            }
            Method pm = publicMethod(type, m);
            try {
                return pm.invoke(target, converted);
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
                throw new ScriptException(name + " failed: " + t, t);
            } catch (IllegalAccessException e) {
                throw new ScriptException(name + " is not accessible on " + type.getName(), e);
            }
        }
        throw new ScriptException("no method " + name + " with " + args.length + " argument(s) on " + type.getName());
    }

    //*================================================ values ================================================*

    static boolean truthy(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return big((Number) v).signum() != 0;
        }
        if (v instanceof String) {
            return !((String) v).isEmpty();
        }
        return true;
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
        if (n instanceof Double || n instanceof Float) {
            return new BigDecimal(n.toString());
        }
        return BigDecimal.valueOf(n.longValue());
    }

    private static boolean integral(Object n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    private static Number narrow(long v, Object a, Object b) {
        boolean wide = a instanceof Long || b instanceof Long;
        return !wide && v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Number) (int) v : (Number) v;
    }

    static boolean eq(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return big((Number) a).compareTo(big((Number) b)) == 0;
        }
        return a.equals(b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean compare(String op, Object a, Object b) {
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
        switch (op) {
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            default:
                return c >= 0;
        }
    }

    private static Object arith(String op, Object a, Object b) {
        if ("+".equals(op) && (a instanceof String || b instanceof String || a instanceof Character || b instanceof Character)) {
            return str(a) + str(b);
        }
        if (!(a instanceof Number) || !(b instanceof Number)) {
            throw new ScriptException("cannot apply '" + op + "' to " + show(a) + " and " + show(b));
        }
        if (integral(a) && integral(b)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            try {
                switch (op) {
                    case "+":
                        return narrow(Math.addExact(x, y), a, b);
                    case "-":
                        return narrow(Math.subtractExact(x, y), a, b);
                    case "*":
                        return narrow(Math.multiplyExact(x, y), a, b);
                    case "%":
                        if (y == 0) {
                            throw new ScriptException("division by zero: " + x + " % 0");
                        }
                        return narrow(x % y, a, b);
                    default:
                        if (y != 0 && x % y == 0) {
                            return narrow(x / y, a, b);
                        }
                }
            } catch (ArithmeticException overflow) {
                // falls through to decimal arithmetic
            }
        }
        BigDecimal x = big((Number) a);
        BigDecimal y = big((Number) b);
        if (("/".equals(op) || "%".equals(op)) && y.signum() == 0) {
            throw new ScriptException("division by zero: " + str(a) + " " + op + " 0");
        }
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
        if (v instanceof Integer) {
            return -(Integer) v;
        }
        if (v instanceof Long) {
            return -(Long) v;
        }
        if (v instanceof Double) {
            return -(Double) v;
        }
        if (v instanceof Number) {
            return big((Number) v).negate();
        }
        throw new ScriptException("cannot negate " + show(v));
    }

    private static boolean has(Object container, Object item, String op) {
        if (container instanceof Collection) {
            for (Object o : (Collection<?>) container) {
                if (eq(o, item)) {
                    return true;
                }
            }
            return false;
        }
        if (container != null && container.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(container); i < n; i++) {
                if (eq(Array.get(container, i), item)) {
                    return true;
                }
            }
            return false;
        }
        if (container instanceof Map) {
            return ((Map<?, ?>) container).containsKey(item);
        }
        if (container instanceof String) {
            return item != null && ((String) container).contains(str(item));
        }
        throw new ScriptException("'" + op + "' needs a list, map or string, not " + show(container));
    }

    private static Object word(String op, Object a, Object b) {
        switch (op) {
            case "in":
                return b != null && has(b, a, op);
            case "contains":
                return a != null && has(a, b, op);
            case "startsWith":
                return a != null && b != null && str(a).startsWith(str(b));
            default:
                return a != null && b != null && str(a).endsWith(str(b));
        }
    }

    //*=============================================== members ===============================================*

    private static String cap(String name) {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static Object getMember(Object o, String name) {
        if (o instanceof Map) {
            return ((Map<?, ?>) o).get(name);
        }
        Class<?> type = o.getClass();
        for (String g : new String[] {"get" + cap(name), "is" + cap(name)}) {
            Method m = findMethod(type, g, 0);
            if (m != null) {
                return invoke(o, type, g, new Object[0]);
            }
        }
        try {
            Field f = type.getField(name);
            return f.get(o);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // not a public field: try get(name)
        }
        for (Method m : type.getMethods()) {
            if (m.getName().equals("get") && m.getParameterCount() == 1 && m.getParameterTypes()[0].isAssignableFrom(String.class)
                    && !Modifier.isStatic(m.getModifiers())) {
                return invoke(o, type, "get", new Object[] {name});
            }
        }
        throw new ScriptException("no property '" + name + "' on " + type.getName());
    }

    @SuppressWarnings("unchecked")
    private static void setMember(Object o, String name, Object v) {
        if (o instanceof Map) {
            ((Map<Object, Object>) o).put(name, v);
            return;
        }
        Class<?> type = o.getClass();
        if (findMethod(type, "set" + cap(name), 1) != null) {
            invoke(o, type, "set" + cap(name), new Object[] {v});
            return;
        }
        try {
            type.getField(name).set(o, v);
            return;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // not a public field: try set(name, value)
        }
        if (findMethod(type, "set", 2) != null) {
            invoke(o, type, "set", new Object[] {name, v});
            return;
        }
        throw new ScriptException("cannot set property '" + name + "' on " + type.getName());
    }

    private static Method findMethod(Class<?> type, String name, int count) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == count && !Modifier.isStatic(m.getModifiers())) {
                return m;
            }
        }
        return null;
    }

    /**
     * The same method declared by a public type, so that objects of non-public classes (e.g. a
     * list view) can be called through their public interfaces.
     */
    private static Method publicMethod(Class<?> type, Method m) {
        if (Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
            return m;
        }
        List<Class<?>> types = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            types.add(c);
        }
        for (int i = 0; i < types.size(); i++) {
            Class<?> c = types.get(i);
            for (Class<?> itf : c.getInterfaces()) {
                if (!types.contains(itf)) {
                    types.add(itf);
                }
            }
            if (Modifier.isPublic(c.getModifiers())) {
                try {
                    return c.getMethod(m.getName(), m.getParameterTypes());
                } catch (NoSuchMethodException e) {
                    // look further up
                }
            }
        }
        return m;
    }

    private static Object[] convertArgs(Class<?>[] params, Object[] args) {
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> p = params[i];
            Object a = args[i];
            if (a == null) {
                if (p.isPrimitive()) {
                    return null;
                }
            } else if (a instanceof Number && p != Object.class && !p.isInstance(a)) {
                Number n = (Number) a;
                if (p == int.class || p == Integer.class) {
                    a = n.intValue();
                } else if (p == long.class || p == Long.class) {
                    a = n.longValue();
                } else if (p == double.class || p == Double.class) {
                    a = n.doubleValue();
                } else if (p == float.class || p == Float.class) {
                    a = n.floatValue();
                } else if (p == short.class || p == Short.class) {
                    a = n.shortValue();
                } else if (p == BigDecimal.class) {
                    a = big(n);
                } else {
                    return null;
                }
            } else if (a instanceof List && p == Object[].class) {
                a = ((List<?>) a).toArray();
            } else if (p == boolean.class ? !(a instanceof Boolean) : !p.isPrimitive() && !p.isInstance(a)) {
                return null;
            } else if (p.isPrimitive() && p != boolean.class && !(a instanceof Number)) {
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
     * A node that can stand left of '='. safe is true once the chain it ends has had a '?.'.
     */
    private abstract static class Target implements Node {
        final String text;
        final boolean safe;

        Target(String text, boolean safe) {
            this.text = text;
            this.safe = safe;
        }

        abstract void set(Env e, Object v);
    }

    private static final class Name extends Target {
        Name(String name) {
            super(name, false);
        }

        @Override
        public Object ev(Env e) {
            if (e.locals.containsKey(text)) {
                return e.locals.get(text);
            }
            if (e.ctx.containsKey(text)) {
                return e.ctx.get(text);
            }
            throw new ScriptException("undefined variable '" + text + "'");
        }

        @Override
        void set(Env e, Object v) {
            if (!e.locals.containsKey(text) && e.ctx.containsKey(text)) {
                e.ctx.put(text, v);
            } else {
                e.locals.put(text, v);
            }
        }
    }

    private static final class Member extends Target {
        final Node obj;
        final String name;

        Member(String text, boolean safe, Node obj, String name) {
            super(text, safe);
            this.obj = obj;
            this.name = name;
        }

        @Override
        public Object ev(Env e) {
            Object o = obj.ev(e);
            if (o == null) {
                if (safe) {
                    return null;
                }
                throw new ScriptException("cannot read '" + name + "' of null in " + text);
            }
            return getMember(o, name);
        }

        @Override
        void set(Env e, Object v) {
            Object o = obj.ev(e);
            if (o == null) {
                throw new ScriptException("cannot set '" + name + "' of null in " + text);
            }
            setMember(o, name, v);
        }
    }

    private static final class Index extends Target {
        final Node obj;
        final Node index;

        Index(String text, boolean safe, Node obj, Node index) {
            super(text, safe);
            this.obj = obj;
            this.index = index;
        }

        @Override
        public Object ev(Env e) {
            Object o = obj.ev(e);
            Object k = index.ev(e);
            if (o == null) {
                if (safe) {
                    return null;
                }
                throw new ScriptException("cannot index null in " + text);
            }
            if (o instanceof List || o.getClass().isArray()) {
                int i = position(k);
                int size = o instanceof List ? ((List<?>) o).size() : Array.getLength(o);
                if (i < 0 || i >= size) {
                    throw new ScriptException("index " + i + " out of range (size " + size + ") in " + text);
                }
                return o instanceof List ? ((List<?>) o).get(i) : Array.get(o, i);
            }
            if (o instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) o;
                return map.containsKey(k) || k == null ? map.get(k) : map.get(str(k));
            }
            if (o instanceof String) {
                return String.valueOf(((String) o).charAt(position(k)));
            }
            return getMember(o, str(k));
        }

        private int position(Object k) {
            if (!(k instanceof Number)) {
                throw new ScriptException("index " + show(k) + " is not a number in " + text);
            }
            return ((Number) k).intValue();
        }

        @Override
        @SuppressWarnings("unchecked")
        void set(Env e, Object v) {
            Object o = obj.ev(e);
            Object k = index.ev(e);
            if (o instanceof List) {
                List<Object> list = (List<Object>) o;
                int i = position(k);
                if (i == list.size()) {
                    list.add(v);
                } else if (i >= 0 && i < list.size()) {
                    list.set(i, v);
                } else {
                    throw new ScriptException("index " + i + " out of range (size " + list.size() + ") in " + text);
                }
            } else if (o instanceof Map) {
                ((Map<Object, Object>) o).put(k, v);
            } else if (o != null && o.getClass().isArray()) {
                Array.set(o, position(k), v);
            } else if (o != null) {
                setMember(o, str(k), v);
            } else {
                throw new ScriptException("cannot index null in " + text);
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
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int start = i;
            if (c == '\n') {
                if (toks.isEmpty() || toks.get(toks.size() - 1).type != NL) {
                    toks.add(new Tok(NL, "\\n", null, i, i + 1));
                }
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (s.startsWith("//", i)) {
                while (i < n && s.charAt(i) != '\n') {
                    i++;
                }
            } else if (s.startsWith("/*", i)) {
                int close = s.indexOf("*/", i + 2);
                if (close < 0) {
                    throw syntax(s, i, "unclosed comment");
                }
                i = close + 2;
            } else if (Character.isDigit(c)) {
                while (i < n && Character.isDigit(s.charAt(i))) {
                    i++;
                }
                boolean decimal = false;
                if (i + 1 < n && s.charAt(i) == '.' && Character.isDigit(s.charAt(i + 1))) {
                    decimal = true;
                    i++;
                    while (i < n && Character.isDigit(s.charAt(i))) {
                        i++;
                    }
                }
                if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                    int j = i + 1;
                    if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-')) {
                        j++;
                    }
                    if (j < n && Character.isDigit(s.charAt(j))) {
                        decimal = true;
                        i = j;
                        while (i < n && Character.isDigit(s.charAt(i))) {
                            i++;
                        }
                    }
                }
                String text = s.substring(start, i);
                Object value;
                if (decimal) {
                    value = new BigDecimal(text);
                } else {
                    BigInteger bi = new BigInteger(text);
                    value = bi.bitLength() < 32 ? (Object) bi.intValue() : bi.bitLength() < 64 ? (Object) bi.longValue() : new BigDecimal(bi);
                }
                toks.add(new Tok(NUM, text, value, start, i));
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw syntax(s, start, "unclosed string");
                    }
                    char d = s.charAt(i++);
                    if (d == c) {
                        break;
                    }
                    if (d != '\\') {
                        sb.append(d);
                        continue;
                    }
                    if (i >= n) {
                        throw syntax(s, start, "unclosed string");
                    }
                    char x = s.charAt(i++);
                    switch (x) {
                        case 'n':
                            sb.append('\n');
                            break;
                        case 't':
                            sb.append('\t');
                            break;
                        case 'r':
                            sb.append('\r');
                            break;
                        case 'b':
                            sb.append('\b');
                            break;
                        case 'f':
                            sb.append('\f');
                            break;
                        case 'u':
                            if (i + 4 > n) {
                                throw syntax(s, i, "bad \\u escape");
                            }
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                            i += 4;
                            break;
                        default:
                            sb.append(x);
                    }
                }
                toks.add(new Tok(STR, s.substring(start, i), sb.toString(), start, i));
            } else if (Character.isJavaIdentifierStart(c)) {
                while (i < n && Character.isJavaIdentifierPart(s.charAt(i))) {
                    i++;
                }
                toks.add(new Tok(NAME, s.substring(start, i), null, start, i));
            } else {
                String op = null;
                for (String o : OPS) {
                    if (s.startsWith(o, i)) {
                        op = o;
                        break;
                    }
                }
                if (op == null) {
                    throw syntax(s, i, "unexpected character '" + c + "'");
                }
                i += op.length();
                toks.add(new Tok(OP, op.length() == 3 ? op.substring(0, 2) : op, null, start, i));
            }
        }
        toks.add(new Tok(EOF, "end of script", null, n, n));
        return toks;
    }

    private static ScriptException syntax(String s, int pos, String msg) {
        int line = 1;
        int col = 1;
        for (int i = 0; i < pos && i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                line++;
                col = 1;
            } else {
                col++;
            }
        }
        return new ScriptException("script syntax error: " + msg + " at line " + line + ", column " + col);
    }

    //*================================================ parser ================================================*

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
            if (t.type != EOF) {
                i++;
            }
            return t;
        }

        private void skipNl() {
            while (toks.get(i).type == NL) {
                i++;
            }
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

        private String text(int from) {
            return src.substring(toks.get(from).pos, toks.get(i - 1).end);
        }

        Node program() {
            Node block = statements(false);
            Tok t = peek();
            if (t.type != EOF) {
                throw error(t, "unexpected token");
            }
            return block;
        }

        private Node statements(boolean braces) {
            List<Node> list = new ArrayList<>();
            while (true) {
                while (toks.get(i).type == NL || toks.get(i).is(";")) {
                    i++;
                }
                Tok t = toks.get(i);
                if (t.type == EOF || braces && t.is("}")) {
                    break;
                }
                list.add(statement());
                Tok n = toks.get(i);
                boolean ended = n.type == NL || n.is(";") || n.type == EOF || braces && n.is("}") || toks.get(i - 1).is("}");
                if (!ended) {
                    throw error(n, "expected the end of the statement");
                }
            }
            Node[] nodes = list.toArray(new Node[0]);
            return e -> {
                for (Node node : nodes) {
                    node.ev(e);
                }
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
                Tok name = next();
                if (name.type != NAME) {
                    throw error(name, "expected a name");
                }
                Node init = null;
                if (peek().is("=")) {
                    i++;
                    skipNl();
                    init = expr();
                }
                Node value = init;
                return e -> {
                    e.locals.put(name.text, value == null ? null : value.ev(e));
                    return null;
                };
            }
            if (t.isWord("if")) {
                i++;
                expect("(");
                nest++;
                Node cond = expr();
                expect(")");
                nest--;
                Node then = body();
                Node otherwise = null;
                int saved = i;
                while (toks.get(i).type == NL || toks.get(i).is(";")) {
                    i++;
                }
                if (toks.get(i).isWord("else")) {
                    i++;
                    skipNl();
                    otherwise = toks.get(i).isWord("if") ? statement() : body();
                } else {
                    i = saved;
                }
                Node alt = otherwise;
                return e -> {
                    if (truthy(cond.ev(e))) {
                        then.ev(e);
                    } else if (alt != null) {
                        alt.ev(e);
                    }
                    return null;
                };
            }
            if (t.isWord("return")) {
                i++;
                Tok n = toks.get(i);
                Node value = n.type == NL || n.type == EOF || n.is(";") || n.is("}") ? null : expr();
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
                    if (v instanceof Throwable) {
                        throw new ScriptException(((Throwable) v).getMessage(), (Throwable) v);
                    }
                    throw new ScriptException(str(v));
                };
            }
            if (t.is("{") && !isMapLiteral()) {
                return body();
            }
            Node x = expr();
            return e -> {
                e.last = x.ev(e);
                return null;
            };
        }

        private boolean isMapLiteral() {
            int j = i + 1;
            while (toks.get(j).type == NL) {
                j++;
            }
            Tok k = toks.get(j);
            if (k.is("}")) {
                return true;
            }
            int c = j + 1;
            while (toks.get(c).type == NL) {
                c++;
            }
            return (k.type == NAME || k.type == STR || k.type == NUM) && toks.get(c).is(":");
        }

        private Node expr() {
            int start = i;
            Node left = or();
            if (peek().is("=")) {
                Tok at = next();
                if (!(left instanceof Target)) {
                    throw error(at, "cannot assign to " + text(start).trim());
                }
                skipNl();
                Node right = expr();
                Target target = (Target) left;
                return e -> {
                    Object v = right.ev(e);
                    target.set(e, v);
                    return v;
                };
            }
            return left;
        }

        private Node or() {
            Node left = and();
            while (peek().is("||")) {
                i++;
                skipNl();
                Node a = left;
                Node b = and();
                left = e -> truthy(a.ev(e)) || truthy(b.ev(e));
            }
            return left;
        }

        private Node and() {
            Node left = equality();
            while (peek().is("&&")) {
                i++;
                skipNl();
                Node a = left;
                Node b = equality();
                left = e -> truthy(a.ev(e)) && truthy(b.ev(e));
            }
            return left;
        }

        private Node equality() {
            Node left = relation();
            while (peek().is("==") || peek().is("!=")) {
                boolean not = next().is("!=");
                skipNl();
                Node a = left;
                Node b = relation();
                left = e -> eq(a.ev(e), b.ev(e)) != not;
            }
            return left;
        }

        private Node relation() {
            Node left = additive();
            while (true) {
                Tok t = peek();
                Node a = left;
                if (t.is("<") || t.is("<=") || t.is(">") || t.is(">=")) {
                    i++;
                    skipNl();
                    Node b = additive();
                    left = e -> compare(t.text, a.ev(e), b.ev(e));
                } else if (t.isWord("in") || t.isWord("contains") || t.isWord("startsWith") || t.isWord("endsWith")) {
                    i++;
                    skipNl();
                    Node b = additive();
                    left = e -> word(t.text, a.ev(e), b.ev(e));
                } else if (t.isWord("is")) {
                    i++;
                    boolean not = peek().isWord("not");
                    if (not) {
                        i++;
                    }
                    Tok n = next();
                    if (!n.isWord("null")) {
                        throw error(n, "expected 'null'");
                    }
                    left = e -> (a.ev(e) == null) != not;
                } else {
                    return left;
                }
            }
        }

        private Node additive() {
            Node left = multiplicative();
            while (peek().is("+") || peek().is("-")) {
                String op = next().text;
                skipNl();
                Node a = left;
                Node b = multiplicative();
                left = e -> arith(op, a.ev(e), b.ev(e));
            }
            return left;
        }

        private Node multiplicative() {
            Node left = unary();
            while (peek().is("*") || peek().is("/") || peek().is("%")) {
                String op = next().text;
                skipNl();
                Node a = left;
                Node b = unary();
                left = e -> arith(op, a.ev(e), b.ev(e));
            }
            return left;
        }

        private Node unary() {
            if (peek().is("!")) {
                i++;
                Node a = unary();
                return e -> !truthy(a.ev(e));
            }
            if (peek().is("-")) {
                i++;
                Node a = unary();
                return e -> negate(a.ev(e));
            }
            return postfix();
        }

        private Node postfix() {
            int start = i;
            Node node = primary();
            boolean safe = false;
            while (true) {
                Tok t = peek();
                if (t.is(".") || t.is("?.")) {
                    i++;
                    safe |= t.is("?.");
                    Tok name = next();
                    if (name.type != NAME) {
                        throw error(name, "expected a name after '" + t.text + "'");
                    }
                    if (peek().is("(")) {
                        node = methodCall(node, name.text, safe, start);
                    } else {
                        node = new Member(text(start), safe, node, name.text);
                    }
                } else if (t.is("[")) {
                    i++;
                    nest++;
                    Node index = expr();
                    expect("]");
                    nest--;
                    node = new Index(text(start), safe, node, index);
                } else if (t.is("(")) {
                    node = functionCall(node, start);
                } else {
                    return node;
                }
            }
        }

        private Node[] args() {
            expect("(");
            nest++;
            List<Node> list = new ArrayList<>();
            while (!peek().is(")")) {
                list.add(expr());
                if (!peek().is(")")) {
                    expect(",");
                }
            }
            expect(")");
            nest--;
            return list.toArray(new Node[0]);
        }

        private static Object[] values(Node[] args, Env e) {
            Object[] values = new Object[args.length];
            for (int k = 0; k < args.length; k++) {
                values[k] = args[k].ev(e);
            }
            return values;
        }

        private Node functionCall(Node callee, int start) {
            Node[] args = args();
            String text = text(start);
            return e -> {
                Object f = callee.ev(e);
                if (!(f instanceof ScriptFunction)) {
                    throw new ScriptException(text + ": " + (f == null ? "null" : f.getClass().getName()) + " is not a function");
                }
                return ((ScriptFunction) f).call(values(args, e));
            };
        }

        private Node methodCall(Node obj, String name, boolean safe, int start) {
            Node[] args = args();
            String text = text(start);
            return e -> {
                Object o = obj.ev(e);
                if (o == null) {
                    if (safe) {
                        return null;
                    }
                    throw new ScriptException("cannot call '" + name + "' of null in " + text);
                }
                Object[] values = values(args, e);
                if (o instanceof Map && ((Map<?, ?>) o).get(name) instanceof ScriptFunction) {
                    return ((ScriptFunction) ((Map<?, ?>) o).get(name)).call(values);
                }
                return invoke(o, o.getClass(), name, values);
            };
        }

        private Node primary() {
            Tok t = next();
            switch (t.type) {
                case NUM:
                case STR:
                    return e -> t.value;
                case NAME:
                    if (t.text.equals("true") || t.text.equals("false")) {
                        Boolean b = Boolean.valueOf(t.text);
                        return e -> b;
                    }
                    if (t.text.equals("null")) {
                        return e -> null;
                    }
                    return new Name(t.text);
                default:
                    break;
            }
            if (t.is("(")) {
                nest++;
                Node x = expr();
                expect(")");
                nest--;
                return x;
            }
            if (t.is("[")) {
                nest++;
                List<Node> items = new ArrayList<>();
                while (!peek().is("]")) {
                    items.add(expr());
                    if (!peek().is("]")) {
                        expect(",");
                    }
                }
                expect("]");
                nest--;
                Node[] nodes = items.toArray(new Node[0]);
                return e -> {
                    List<Object> list = new ArrayList<>(nodes.length);
                    for (Node node : nodes) {
                        list.add(node.ev(e));
                    }
                    return list;
                };
            }
            if (t.is("{")) {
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
            throw error(t, "unexpected token");
        }
    }
}
