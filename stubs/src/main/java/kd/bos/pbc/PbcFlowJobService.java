package kd.bos.pbc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.kem.common.spi.PbcFlowSpi;

/**
 * Stand-in for the platform's process-flow (PBC) service: starting a job of an existing
 * pbc_flow_def records it in memory with its flow definition id and params, and gives the job a
 * new id; a definition with no row is refused.
 */
public class PbcFlowJobService implements PbcFlowSpi {

    private static final Log log = LogFactory.getLog(PbcFlowJobService.class);

    private static final List<Job> JOBS = Collections.synchronizedList(new ArrayList<>());

    @Override
    public long start(long defineId, Map<String, Object> params) {
        if (QueryServiceHelper.queryOne("pbc_flow_def", "id", new QFilter("id", "=", defineId).toArray()) == null) {
            throw new KDBizException("PBC flow definition " + defineId + " does not exist");
        }
        long jobId = ID.genLongId();
        JOBS.add(new Job(jobId, defineId, params == null ? new HashMap<>(1) : new HashMap<>(params)));
        log.info("PBC flow job {} started for definition {} with params {}", jobId, defineId, params);
        return jobId;
    }

    /**
     * The jobs started so far, oldest first.
     */
    public static List<Job> getJobs() {
        synchronized (JOBS) {
            return new ArrayList<>(JOBS);
        }
    }

    /**
     * One started job.
     */
    public static class Job {
        private final long id;
        private final long defineId;
        private final Map<String, Object> params;

        Job(long id, long defineId, Map<String, Object> params) {
            this.id = id;
            this.defineId = defineId;
            this.params = params;
        }

        public long getId() {
            return id;
        }

        public long getDefineId() {
            return defineId;
        }

        public Map<String, Object> getParams() {
            return params;
        }
    }
}
