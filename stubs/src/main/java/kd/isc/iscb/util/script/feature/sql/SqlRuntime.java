package kd.isc.iscb.util.script.feature.sql;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import kd.isc.iscb.util.script.ScriptException;

/**
 * Stand-in for the integration platform's SQL runtime of scripts: the connection that the SQL
 * functions (execute_update, execute_call, execute_batch) of the current thread run on.
 */
public abstract class SqlRuntime implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<SqlRuntime> CURRENT = new ThreadLocal<>();

    /**
     * Runs one statement with its parameters and returns the number of rows it changed.
     */
    public abstract int executeUpdate(String sql, Object[] params);

    /**
     * Runs one call statement with its parameters.
     */
    public abstract void executeCall(String sql, Object[] params);

    /**
     * Binds the thread's current runtime; null unbinds it.
     */
    public static void setCurrent(SqlRuntime runtime) {
        if (runtime == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(runtime);
        }
    }

    /**
     * The thread's current runtime; fn names the function that needs it in the error.
     */
    public static SqlRuntime getCurrent(String fn) {
        SqlRuntime runtime = CURRENT.get();
        if (runtime == null) {
            throw new ScriptException(fn + ": no SQL connection is bound to this script");
        }
        return runtime;
    }

    /**
     * The SQL text of a function's arguments: the first one, which must be a non-blank string.
     */
    public static String sqlOf(String fn, Object[] args) {
        if (args.length == 0 || !(args[0] instanceof String) || ((String) args[0]).trim().isEmpty()) {
            throw new ScriptException(fn + ": the first argument must be the SQL text");
        }
        return (String) args[0];
    }

    /**
     * The parameters of a function's arguments after the SQL text: one list (or array) of them, or
     * the remaining arguments themselves.
     */
    public static Object[] paramsOf(Object[] args) {
        if (args.length == 2 && args[1] instanceof List) {
            return ((List<?>) args[1]).toArray();
        }
        if (args.length == 2 && args[1] instanceof Object[]) {
            return (Object[]) args[1];
        }
        return args.length <= 1 ? new Object[0] : Arrays.copyOfRange(args, 1, args.length);
    }
}
