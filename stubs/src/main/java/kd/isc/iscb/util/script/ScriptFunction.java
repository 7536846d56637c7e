package kd.isc.iscb.util.script;

import java.io.Serializable;

/**
 * Stand-in for the integration platform's script function: a value of the script context that a
 * script calls by its name, e.g. execute_update("...", [1]). Serializable, since contexts holding
 * functions are deep-copied.
 */
public interface ScriptFunction extends Serializable {

    Object call(Object... args);
}
