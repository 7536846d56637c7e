/*
 * Loads the PbcFlowSpi implementation lazily through ServiceLoader and keeps the first one found
 * for all later calls.
 */
package kd.isc.kem.common.spi;

import java.util.Iterator;
import java.util.ServiceLoader;

import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;

/**
 * Finds the services that other applications hand in through java.util.ServiceLoader.
 */
public class KemSpiHelper {

    /**
     * Volatile so that a thread reading it outside the lock sees a fully built instance.
     */
    private static volatile PbcFlowSpi pbcFlowSpi;

    private KemSpiHelper() {
    }

    /**
     * The first PbcFlowSpi found; throws when none is installed.
     */
    public static PbcFlowSpi getPbcFlowSpi() {
        PbcFlowSpi spi = pbcFlowSpi;
        if (spi == null) {
            synchronized (KemSpiHelper.class) {
                // Checked again under the lock so two threads arriving together load the service
                // only once; a failed lookup stores nothing, so the next call searches again.
                if (pbcFlowSpi == null) {
                    Iterator<PbcFlowSpi> it = ServiceLoader.load(PbcFlowSpi.class).iterator();
                    if (!it.hasNext()) {
                        throw new KemException(KemCommonError.CommonError, "No process flow (PBC) service is installed");
                    }
                    pbcFlowSpi = it.next();
                }
                spi = pbcFlowSpi;
            }
        }
        return spi;
    }
}
