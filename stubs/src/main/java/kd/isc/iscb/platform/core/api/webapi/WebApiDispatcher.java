package kd.isc.iscb.platform.core.api.webapi;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the integration platform's web API dispatcher: POSTs the body as JSON, with the
 * headers and the query string, to the url of the isc_apic_webapi row of that number, and returns
 * the reply parsed as JSON (the text itself when it is not JSON, null when it is empty). A reply
 * status other than 2xx throws.
 */
public class WebApiDispatcher {

    private static final Log log = LogFactory.getLog(WebApiDispatcher.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    public static Object execute(String apiNumber, Map<String, Object> body, Map<String, Object> header,
                                 Map<String, Object> queryString, String realDataSourceNumber) {
        DynamicObject api = QueryServiceHelper.queryOne("isc_apic_webapi", "id,number,url",
                new QFilter("number", "=", apiNumber).toArray());
        if (api == null) {
            throw new KDBizException("web API " + apiNumber + " does not exist");
        }
        String url = withQuery(api.getString("url"), queryString);
        log.info("web API {} (data source {}): POST {}", apiNumber, realDataSourceNumber, url);
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/json;charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body), StandardCharsets.UTF_8));
            if (header != null) {
                for (Map.Entry<String, Object> e : header.entrySet()) {
                    if (e.getValue() != null) {
                        request.setHeader(e.getKey(), String.valueOf(e.getValue()));
                    }
                }
            }
            HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            String text = response.body();
            if (response.statusCode() / 100 != 2) {
                throw new KDBizException("web API " + apiNumber + " answered " + response.statusCode() + ": " + text);
            }
            if (text == null || text.trim().isEmpty()) {
                return null;
            }
            try {
                return MAPPER.readValue(text, Object.class);
            } catch (IOException notJson) {
                return text;
            }
        } catch (IOException e) {
            throw new KDBizException("web API " + apiNumber + " call failed: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException("web API " + apiNumber + " call interrupted");
        }
    }

    private static String withQuery(String url, Map<String, Object> queryString) {
        if (queryString == null || queryString.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
        boolean first = true;
        for (Map.Entry<String, Object> e : queryString.entrySet()) {
            if (!first) {
                sb.append('&');
            }
            first = false;
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(e.getValue() == null ? "" : URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
