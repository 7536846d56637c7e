package kd.isc.kem.core.subscribe.model;

import java.io.Serializable;

import kd.isc.kem.common.model.JsonHashMap;

/**
 * The result of one target: its input, whether it succeeded, its output and the exception of a
 * failure.
 */
public class TargetResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final TargetInput input;
    private boolean status;
    private Object output;
    private Throwable exception;

    /**
     * The input holds the node's data and an empty map for what the target adds.
     */
    public TargetResult(JsonNodeExt nodeIn) {
        this.input = new TargetInput(nodeIn == null ? null : nodeIn.getJsonNode(), new JsonHashMap());
    }

    public TargetInput getInput() {
        return input;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public Object getOutput() {
        return output;
    }

    public void setOutput(Object output) {
        this.output = output;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
