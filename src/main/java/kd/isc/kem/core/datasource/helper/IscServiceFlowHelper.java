/*
 * Runs service flows and checks whether a flow may be run. invokeSf uses getInputs to map event
 * data onto the flow's declared input variables. It then either starts an asynchronous process
 * instance and returns that instance's id and number, or runs the flow synchronously and returns
 * its output map. A data source connection pool is created for each call and disposed in finally,
 * so it is released on success and on failure. checkServiceFlowEnabled is a separate guard over
 * the flow definition's enable and release flags.
 */
package kd.isc.kem.core.datasource.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.ServiceFlowApiDispatcher;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.core.exception.KemCoreError;
import kd.isc.kem.core.subscribe.model.ServiceFlowModel;

/**
 * 服务流程的辅助类
 */
public class IscServiceFlowHelper {
    /**
     * 执行服务流程
     *
     * @param flowId           服务流程 ID
     * @param data             事件数据
     * @param serviceFlowModel 服务流程打开类型
     * @return 执行结果
     */
    public static Map<String, Object> invokeSf(long flowId, Map<String, Object> data, ServiceFlowModel serviceFlowModel) {
        // Paired with disposeConnectionPool in the finally block; every path below, including the
        // async rejection, passes through it.
        DataSourceResource.createConnectionPool();
        try {
            if (serviceFlowModel.isAsync()) {
                // The async branch returns the process instance id and reads that instance's
                // number, so a run that creates no instance is refused before anything starts.
                if (serviceFlowModel.isNoProcInst()) {
                    throw new KemException(KemCoreError.CoreError, ResManager.loadKDString("服务流程在异步模式下不允许打开无实例模式。", "IscServiceFlowHelper_0", "isc-kem-core", new Object[0]));
                }
                long procInst = ServiceFlowEngine.createAndStart(flowId, getInputs(data, flowId).toArray());
                // The new instance's id is used to read its number from the isc_sf_proc_inst
                // entity; only id and number go back to the caller.
                DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(procInst, "isc_sf_proc_inst", "number");
                Map<String, Object> output = new HashMap<>(1);
                output.put("id", procInst);
                output.put("number", object.get("number"));

                return output;
            } else {
                List<Object> inputs = getInputs(data, flowId);
                // The no-instance flag is passed straight through, and the returned pair is given
                // to getOutput to build the result map for this flow.
                Pair<Long, Object[]> pair = ServiceFlowApiDispatcher.executeServiceFlow(flowId, inputs, serviceFlowModel.isNoProcInst()); // 执行服务流程
                return ServiceFlowApiDispatcher.getOutput(flowId, pair);
            }
        } finally {
            DataSourceResource.disposeConnectionPool();
        }
    }

    /**
     * 检查服务流程是否启用
     *
     * @param defineId 服务流程ID
     */
    public static void checkServiceFlowEnabled(long defineId) {
        DynamicObject flow = ServiceFlow.get(defineId);
        // A disabled flow is an error only when the application parameter enables control;
        // otherwise it passes this part of the check.
        if (!flow.getBoolean("enable")) {
            if (AppParameterServiceHelper.isEnableControl()) {
                throw new KemException(KemCoreError.CoreError,
                        ResManager.loadKDString("编码为：{0} 的服务流程未启用。", "IscServiceFlowHelper_1", "isc-kem-core",
                                flow.getString("number")));
            }
        }
        // Release is required whatever the control setting is, and it is checked even when the
        // disabled branch did not throw.
        if (!flow.getBoolean("is_released")) {
            throw new KemException(KemCoreError.CoreError,
                    ResManager.loadKDString("编码为：{0} 的服务流程未发布，请先发布服务流程。", "IscServiceFlowHelper_2", "isc-kem-core",
                            flow.getString("number")));
        }
    }

    /**
     * 获取服务流程的输入参数数据
     *
     * @param data   事件数据
     * @param flowId 服务流程 ID
     * @return 参数列表
     */
    private static List<Object> getInputs(Map<String, Object> data, long flowId) { // 将传入的事件数据转换在服务流程中所需要的格式
        Flow flow = ServiceFlowParser.getFlow(flowId);
        List<? extends Variable> vars = flow.getInputVariables();
        List<Object> inputs = new ArrayList<>(vars.size());
        // Inputs are positional: one entry for each declared input variable, in declaration order,
        // looked up in data by variable name. Missing names give null and extra keys are ignored.
        // For example, variables (a, b) with data {b=2, c=3} give [null, 2].
        for (Variable v : vars) {
            inputs.add(data.get(v.getName()));
        }
        return inputs;
    }

}
