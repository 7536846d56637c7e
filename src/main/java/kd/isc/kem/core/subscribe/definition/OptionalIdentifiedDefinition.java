/*
 * Base type that requires each definition to report its chain node id.
 */
package kd.isc.kem.core.subscribe.definition;

public abstract class OptionalIdentifiedDefinition<T extends OptionalIdentifiedDefinition<T>> {
    abstract long getNodeId();
}
