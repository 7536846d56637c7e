package kd.isc.iscb.util.connector.s;

import kd.isc.iscb.util.script.ScriptFunction;
import kd.isc.iscb.util.script.feature.sql.SqlRuntime;

/**
 * Stand-in for the integration platform's script function execute_call(sql, params...): runs one
 * call statement with its parameters on the current SQL runtime; it has no value.
 */
public class ExecuteCall implements ScriptFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public Object call(Object... args) {
        String sql = SqlRuntime.sqlOf("execute_call", args);
        SqlRuntime.getCurrent("execute_call").executeCall(sql, SqlRuntime.paramsOf(args));
        return null;
    }
}
