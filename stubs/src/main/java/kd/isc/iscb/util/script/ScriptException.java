package kd.isc.iscb.util.script;

/**
 * Stand-in for the integration platform's script error: thrown when a script does not compile, fails
 * while running, or throws a value itself.
 */
public class ScriptException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ScriptException(String message) {
        super(message);
    }

    public ScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
