package kd.bos.openapi.service.context;

import java.util.Map;

/**
 * Stand-in for the platform's service API context: the query map, the headers (lower-case names)
 * and the URL of the request the current thread serves; the gateway sets it per request.
 */
public class ServiceApiContext {

    private static final ThreadLocal<ApiRequest> REQUEST = new ThreadLocal<>();

    /**
     * The current request; null outside a request.
     */
    public static ApiRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(ApiRequest request) {
        if (request == null) {
            REQUEST.remove();
        } else {
            REQUEST.set(request);
        }
    }

    /**
     * One HTTP request as the open API sees it.
     */
    public static class ApiRequest {

        private final Map<String, String> httpQueryString;
        private final Map<String, String> requestHeaders;
        private final String httpRequestUrl;

        public ApiRequest(Map<String, String> httpQueryString, Map<String, String> requestHeaders, String httpRequestUrl) {
            this.httpQueryString = httpQueryString;
            this.requestHeaders = requestHeaders;
            this.httpRequestUrl = httpRequestUrl;
        }

        public Map<String, String> getHttpQueryString() {
            return httpQueryString;
        }

        public Map<String, String> getRequestHeaders() {
            return requestHeaders;
        }

        public String getHttpRequestUrl() {
            return httpRequestUrl;
        }
    }
}
