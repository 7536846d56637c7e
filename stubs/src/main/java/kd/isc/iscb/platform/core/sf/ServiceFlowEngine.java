package kd.isc.iscb.platform.core.sf;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.script.Script;

/**
 * Stand-in for the integration platform's service flow engine. A run puts the inputs into a
 * script context under the flow's input names, evaluates the flow's script, and takes each output
 * by name from the map the script returns. A run with a process instance records it in
 * isc_sf_proc_inst (Running, then Complete with its outputs or Failed with the message).
 */
public class ServiceFlowEngine {

    private static final Log log = LogFactory.getLog(ServiceFlowEngine.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final DBRoute ROUTE = DBRoute.of("isc");

    private static final ExecutorService ASYNC = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "isc-sf-async");
        t.setDaemon(true);
        return t;
    });

    /**
     * Starts the flow in the background with a new process instance, and returns the instance id.
     */
    public static long createAndStart(long flowId, Object[] inputs) {
        Flow flow = ServiceFlowParser.getFlow(flowId);
        long procInstId = createProcInst(flow, inputs);
        RequestContext ctx = RequestContext.get().copy();
        ASYNC.execute(() -> {
            RequestContext.set(ctx);
            try {
                run(flow, procInstId, inputs);
            } catch (RuntimeException e) {
                log.error("service flow " + flow.getId() + " process instance " + procInstId + " failed", e);
            }
        });
        return procInstId;
    }

    /**
     * Runs the flow without a process instance; the outputs are in the flow's declared order.
     */
    public static Object[] execute(Flow flow, Object[] inputs) {
        List<Variable> in = flow.getInputVariables();
        HashMap<String, Object> ctx = new HashMap<>(in.size() * 2 + 1);
        for (int i = 0; i < in.size(); i++) {
            ctx.put(in.get(i).getName(), i < inputs.length ? inputs[i] : null);
        }
        String script = flow.getScript();
        Object value = script == null || script.trim().isEmpty() ? null : Script.compile(script).eval(ctx);
        List<Variable> out = flow.getOutputVariables();
        Object[] outputs = new Object[out.size()];
        if (!out.isEmpty()) {
            if (!(value instanceof Map)) {
                throw new KDBizException("service flow " + flow.getId() + " script must return a map of its outputs");
            }
            Map<?, ?> map = (Map<?, ?>) value;
            for (int i = 0; i < outputs.length; i++) {
                outputs[i] = map.get(out.get(i).getName());
            }
        }
        return outputs;
    }

    /**
     * Writes a Running process instance of the flow and returns its id.
     */
    public static long createProcInst(Flow flow, Object[] inputs) {
        long id = ID.genLongId();
        DB.update(ROUTE, "insert into t_isc_sf_proc_inst (fid, fnumber, fflowid, fstatus, finputs, fstarttime) values (?, ?, ?, ?, ?, ?)",
                new Object[]{id, "PI-" + id, flow.getId(), "Running", toJson(toMap(flow.getInputVariables(), inputs)), new Date()});
        log.info("service flow {} process instance {} started", flow.getId(), id);
        return id;
    }

    /**
     * Runs the flow for its process instance, and records the end: Complete with the outputs, or
     * Failed with the message (the error is then thrown on).
     */
    public static Object[] run(Flow flow, long procInstId, Object[] inputs) {
        Object[] outputs;
        try {
            outputs = execute(flow, inputs);
        } catch (RuntimeException e) {
            DB.update(ROUTE, "update t_isc_sf_proc_inst set fstatus = ?, fmessage = ?, fendtime = ? where fid = ?",
                    new Object[]{"Failed", String.valueOf(e.getMessage()), new Date(), procInstId});
            throw e;
        }
        DB.update(ROUTE, "update t_isc_sf_proc_inst set fstatus = ?, foutputs = ?, fendtime = ? where fid = ?",
                new Object[]{"Complete", toJson(toMap(flow.getOutputVariables(), outputs)), new Date(), procInstId});
        log.info("service flow {} process instance {} complete", flow.getId(), procInstId);
        return outputs;
    }

    /**
     * The values by variable name, in the variables' order.
     */
    public static Map<String, Object> toMap(List<Variable> vars, Object[] values) {
        Map<String, Object> map = new LinkedHashMap<>(vars.size() * 2 + 1);
        for (int i = 0; i < vars.size(); i++) {
            map.put(vars.get(i).getName(), i < values.length ? values[i] : null);
        }
        return map;
    }

    private static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            return String.valueOf(value);
        }
    }
}
