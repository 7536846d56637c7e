package kd.isc.kem.common.function;

/**
 * A function of three arguments.
 */
@FunctionalInterface
public interface Function3<A, B, C, R> {

    R apply(A a, B b, C c);
}
