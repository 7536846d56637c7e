package kd.isc.kem.common.spi;

import java.util.Map;

/**
 * The process-flow (PBC) service that another application hands in through java.util.ServiceLoader.
 */
public interface PbcFlowSpi {

    /**
     * Starts a job of the flow definition with the params and returns the job's id.
     */
    long start(long defineId, Map<String, Object> params);
}
