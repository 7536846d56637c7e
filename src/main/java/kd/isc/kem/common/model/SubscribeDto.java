/*
 * Serializable value holder for one subscription request that a flow definition asks for. It is
 * filled only through its constructor and has no setters. toString lists all four fields for logs.
 */
package kd.isc.kem.common.model;

import java.io.Serializable;

import kd.isc.kem.common.constants.Retry;

/**
 * A subscription that a process flow (PBC) asks for: its flow definition, the event, the event's
 * data source and the retry policy.
 */
public class SubscribeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive id, so it can never be null and reads 0 only when 0 is passed.
     */
    private long pbcFlowDefineId;
    private String eventNumber;
    private String dataSourceNumber;
    /**
     * The only constructor overwrites this NO_RETRY default, so a null retry argument leaves the
     * field null.
     */
    private Retry retry = Retry.NO_RETRY;

    public SubscribeDto(long pbcFlowDefineId, String eventNumber, String dataSourceNumber, Retry retry) {
        this.pbcFlowDefineId = pbcFlowDefineId;
        this.eventNumber = eventNumber;
        this.dataSourceNumber = dataSourceNumber;
        this.retry = retry;
    }

    public long getPbcFlowDefineId() {
        return pbcFlowDefineId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public String getDataSourceNumber() {
        return dataSourceNumber;
    }

    public Retry getRetry() {
        return retry;
    }

    @Override
    public String toString() {
        return "SubscribeDto{pbcFlowDefineId=" + pbcFlowDefineId + ", eventNumber=" + eventNumber
                + ", dataSourceNumber=" + dataSourceNumber + ", retry=" + retry + "}";
    }
}
