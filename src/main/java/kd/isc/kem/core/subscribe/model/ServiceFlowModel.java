/*
 * Holds two flags for an IPaaS service flow call: whether it runs asynchronously and whether no
 * process instance is recorded. Both default to false.
 */
package kd.isc.kem.core.subscribe.model;

import java.io.Serializable;

/**
 * IPaaS服务流配置
 */
public class ServiceFlowModel implements Serializable {

    private boolean async;      // 是否异步
    private boolean noProcInst; // 是否不记录流程实例

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public boolean isNoProcInst() {
        return noProcInst;
    }

    public void setNoProcInst(boolean noProcInst) {
        this.noProcInst = noProcInst;
    }
}
