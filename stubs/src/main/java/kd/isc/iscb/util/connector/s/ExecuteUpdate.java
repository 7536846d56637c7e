package kd.isc.iscb.util.connector.s;

import kd.isc.iscb.util.script.ScriptException;
import kd.isc.iscb.util.script.ScriptFunction;
import kd.isc.iscb.util.script.feature.sql.SqlRuntime;

/**
 * Stand-in for the integration platform's script function execute_update(sql, params...): runs one
 * statement with its parameters on the current SQL runtime and returns the number of rows changed.
 */
public class ExecuteUpdate implements ScriptFunction {

    private static final long serialVersionUID = 1L;

    private final boolean disabled;

    /**
     * disabled: the function refuses to run.
     */
    public ExecuteUpdate(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public Object call(Object... args) {
        if (disabled) {
            throw new ScriptException("execute_update is not allowed here");
        }
        String sql = SqlRuntime.sqlOf("execute_update", args);
        return SqlRuntime.getCurrent("execute_update").executeUpdate(sql, SqlRuntime.paramsOf(args));
    }
}
