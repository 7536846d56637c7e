package kd.isc.iscb.util.connector.s;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.script.ScriptException;
import kd.isc.iscb.util.script.ScriptFunction;
import kd.isc.iscb.util.script.feature.sql.SqlRuntime;

/**
 * Stand-in for the integration platform's script function execute_batch(sql, rows): runs the
 * statement once per row of parameters (each row a list) on the current SQL runtime and returns
 * the rows changed by each run.
 */
public class ExecuteBatch implements ScriptFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public Object call(Object... args) {
        String sql = SqlRuntime.sqlOf("execute_batch", args);
        if (args.length != 2 || !(args[1] instanceof List)) {
            throw new ScriptException("execute_batch: the second argument must be the list of parameter rows");
        }
        SqlRuntime runtime = SqlRuntime.getCurrent("execute_batch");
        List<Integer> counts = new ArrayList<>();
        for (Object row : (List<?>) args[1]) {
            Object[] params = row instanceof List ? ((List<?>) row).toArray() : row instanceof Object[] ? (Object[]) row : new Object[] {row};
            counts.add(runtime.executeUpdate(sql, params));
        }
        return counts;
    }
}
