package kd.isc.iscb.platform.core.sf;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;

/**
 * Stand-in for the integration platform's service flow parser: a flow is its isc_service_flow row,
 * whose inputs and outputs are comma-separated variable names and whose script computes the
 * outputs. A released flow is its own released version.
 */
public class ServiceFlowParser {

    /**
     * The id of the released version of the flow; throws when it is not released.
     */
    public static long findReleasedFlowId(long defineId) {
        DynamicObject flow = ServiceFlow.get(defineId);
        if (!flow.getBoolean("is_released")) {
            throw new KDBizException("service flow " + flow.getString("number") + " has no released version");
        }
        return flow.getLong("id");
    }

    public static Flow getFlow(long flowId) {
        DynamicObject flow = ServiceFlow.get(flowId);
        return new Flow(flowId, toVariables(flow.getString("inputs")), toVariables(flow.getString("outputs")),
                flow.getString("script"));
    }

    private static List<Variable> toVariables(String names) {
        List<Variable> list = new ArrayList<>();
        if (names == null) {
            return list;
        }
        for (String name : names.split(",")) {
            if (!name.trim().isEmpty()) {
                list.add(new Variable(name.trim()));
            }
        }
        return list;
    }
}
