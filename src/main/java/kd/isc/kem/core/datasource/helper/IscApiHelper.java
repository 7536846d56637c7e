/*
 * Forwards a web API call to the platform WebApiDispatcher. The call is named by API number and
 * carries body, header and query-string maps plus a data source number; it is logged first and a
 * blank API number is rejected.
 */
package kd.isc.kem.core.datasource.helper;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.kem.common.util.KemAssert;

public class IscApiHelper {

    private static final Log LOG = LogFactory.getLog(IscApiHelper.class);

    public static Object invokeApi(String apiNumber, Map<String, Object> body, Map<String, Object>header, Map<String, Object>queryString, String realDataSourceNumber) {
        LOG.info("apiNumber={}, realDataSourceNumber={}", apiNumber, realDataSourceNumber);
        // Rejects a blank apiNumber before anything is dispatched; the log line above has already
        // recorded the attempt.
        KemAssert.notBlank(apiNumber, "apiNumber must not be null");
        return WebApiDispatcher.execute(apiNumber, body, header, queryString, realDataSourceNumber);
    }
}
