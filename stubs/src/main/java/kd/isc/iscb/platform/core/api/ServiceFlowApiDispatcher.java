package kd.isc.iscb.platform.core.api;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Pair;

/**
 * Stand-in for the integration platform's service flow API: runs a flow at once and hands back
 * its outputs, with or without a process instance (see ServiceFlowEngine).
 */
public class ServiceFlowApiDispatcher {

    /**
     * Runs the flow; the pair holds the process instance id (0 without one) and the outputs in the
     * flow's declared order.
     */
    public static Pair<Long, Object[]> executeServiceFlow(long flowId, List<Object> inputs, boolean noProcInst) {
        Flow flow = ServiceFlowParser.getFlow(flowId);
        Object[] args = inputs.toArray();
        if (noProcInst) {
            return new Pair<>(0L, ServiceFlowEngine.execute(flow, args));
        }
        long procInstId = ServiceFlowEngine.createProcInst(flow, args);
        return new Pair<>(procInstId, ServiceFlowEngine.run(flow, procInstId, args));
    }

    /**
     * The outputs of a run by the flow's output names.
     */
    public static Map<String, Object> getOutput(long flowId, Pair<Long, Object[]> pair) {
        Flow flow = ServiceFlowParser.getFlow(flowId);
        return ServiceFlowEngine.toMap(flow.getOutputVariables(), pair.getValue());
    }
}
