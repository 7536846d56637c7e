/*
 * Sends JSON POST requests through one shared JDK HttpClient. Every non-2xx reply, I/O failure or
 * interruption becomes a KemException, so callers see either the reply text or that exception.
 */
package kd.isc.kem.common.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;

/**
 * HTTP calls through the JDK client.
 */
public class HttpUtil {

    /**
     * Built once and shared by all calls; the 30-second limit covers only opening the connection,
     * while postData sets the limit for the whole request.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30)).build();

    private HttpUtil() {
    }

    /**
     * POSTs the JSON body with the headers and returns the reply text; a reply status other than
     * 2xx throws.
     */
    public static String postData(String url, String body, Map<String, Object> headers) {
        // The whole-request limit is read from kem.target.timeout on every call, so a changed
        // value applies to the next request.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(TimeLimiterHelper.getTargetWebapiTimeoutSeconds()))
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body, StandardCharsets.UTF_8));
        if (headers != null) {
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                // Headers with null values are left out; others are sent as their String.valueOf
                // text.
                if (entry.getValue() != null) {
                    builder.header(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        try {
            HttpResponse<String> response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Integer division by 100 keeps only 2xx: 204 gives 2 and passes, 302 gives 3 and
            // throws with the reply body.
            if (response.statusCode() / 100 != 2) {
                throw new KemException(KemCommonError.CommonError, "POST " + url + " answered " + response.statusCode() + ": " + response.body());
            }
            return response.body();
        } catch (IOException e) {
            throw new KemException(e, KemCommonError.CommonError, "POST " + url + " failed: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new KemException(e, KemCommonError.CommonError, "POST " + url + " interrupted");
        }
    }
}
