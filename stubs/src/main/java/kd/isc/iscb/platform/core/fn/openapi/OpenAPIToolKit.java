package kd.isc.iscb.platform.core.fn.openapi;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.script.ScriptException;
import kd.isc.iscb.util.script.ScriptFunction;

/**
 * Stand-in for the integration platform's script function OpenAPI(path, body[, headers]): POSTs the
 * body (a map is sent as JSON) to the open API gateway at the request context's base URL plus path,
 * e.g. "kapi/v2/kem/event/publish", and returns the reply parsed from JSON (or its text).
 */
public class OpenAPIToolKit implements ScriptFunction {

    private static final long serialVersionUID = 1L;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public Object call(Object... args) {
        if (args.length < 2 || args.length > 3 || !(args[0] instanceof String)) {
            throw new ScriptException("OpenAPI(path, body[, headers]) needs the path as text and a body");
        }
        String path = (String) args[0];
        String base = RequestContext.get().getClientFullContextPath();
        String url = base + (path.startsWith("/") ? path.substring(1) : path);
        try {
            String body = args[1] instanceof String ? (String) args[1] : MAPPER.writeValueAsString(args[1]);
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/json;charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(body));
            if (args.length == 3 && args[2] instanceof Map) {
                for (Map.Entry<?, ?> header : ((Map<?, ?>) args[2]).entrySet()) {
                    request.header(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
                }
            }
            String reply = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
            try {
                return MAPPER.readValue(reply, Object.class);
            } catch (IOException notJson) {
                return reply;
            }
        } catch (IOException e) {
            throw new ScriptException("OpenAPI " + url + " failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ScriptException("OpenAPI " + url + " interrupted", e);
        }
    }
}
