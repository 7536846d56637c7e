package kd.isc.iscb.util.flow.core;

import java.util.List;

/**
 * Stand-in for the integration platform's parsed flow: its id, its input and output variables in
 * their declared order, and the script that computes the outputs (see ServiceFlowParser).
 */
public class Flow {

    private final long id;
    private final List<Variable> inputVariables;
    private final List<Variable> outputVariables;
    private final String script;

    public Flow(long id, List<Variable> inputVariables, List<Variable> outputVariables, String script) {
        this.id = id;
        this.inputVariables = inputVariables;
        this.outputVariables = outputVariables;
        this.script = script;
    }

    public long getId() {
        return id;
    }

    public List<Variable> getInputVariables() {
        return inputVariables;
    }

    public List<Variable> getOutputVariables() {
        return outputVariables;
    }

    public String getScript() {
        return script;
    }
}
