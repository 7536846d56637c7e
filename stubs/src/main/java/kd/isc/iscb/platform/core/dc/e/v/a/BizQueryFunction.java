package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.script.ScriptException;
import kd.isc.iscb.util.script.ScriptFunction;

/**
 * Stand-in for the integration platform's script function bizQuery(entity, fields[, filters]):
 * queries the entity through QueryServiceHelper. filters is a list of [property, operator, value]
 * conditions (all must hold), or a map of property to the value it equals.
 */
public class BizQueryFunction implements ScriptFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public Object call(Object... args) {
        if (args.length < 2 || args.length > 3 || !(args[0] instanceof String) || !(args[1] instanceof String)) {
            throw new ScriptException("bizQuery(entity, fields[, filters]) needs the entity and field names as text");
        }
        QFilter[] filters = args.length == 3 ? filters(args[2]) : new QFilter[0];
        return QueryServiceHelper.query((String) args[0], (String) args[1], filters);
    }

    private static QFilter[] filters(Object arg) {
        if (arg == null) {
            return new QFilter[0];
        }
        if (arg instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) arg;
            QFilter[] filters = new QFilter[map.size()];
            int i = 0;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                filters[i++] = new QFilter(String.valueOf(entry.getKey()), "=", entry.getValue());
            }
            return filters;
        }
        if (arg instanceof List) {
            List<?> list = (List<?>) arg;
            if (!list.isEmpty() && !(list.get(0) instanceof List)) {
                list = Collections.singletonList(list);
            }
            QFilter[] filters = new QFilter[list.size()];
            for (int i = 0; i < filters.length; i++) {
                Object c = list.get(i);
                if (!(c instanceof List) || ((List<?>) c).size() != 3) {
                    throw new ScriptException("bizQuery: a condition is [property, operator, value], not " + c);
                }
                List<?> cond = (List<?>) c;
                filters[i] = new QFilter(String.valueOf(cond.get(0)), String.valueOf(cond.get(1)), cond.get(2));
            }
            return filters;
        }
        throw new ScriptException("bizQuery: filters must be a list of conditions or a map, not " + arg);
    }
}
