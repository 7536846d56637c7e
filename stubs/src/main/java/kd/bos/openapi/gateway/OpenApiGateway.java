package kd.bos.openapi.gateway;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.validation.constraints.NotNull;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.service.context.ServiceApiContext;

/**
 * Stand-in for the platform's open API gateway: an HTTP server on loopback, port kem.openapi.port
 * (default 8090; 0 takes a free port and writes it back to kem.openapi.port), serving POST
 * /kapi/v2/{app}{class mapping}{method mapping} for the @ApiController classes handed to it.
 * Path variables go into the JSON body map; an @ApiRequestBody parameter gets the whole map, the
 * others their value by parameter name. Each request runs with a fresh RequestContext, and the
 * reply is the CustomApiResult as JSON; a KDException becomes a failed result with its code and
 * message.
 */
public class OpenApiGateway {

    private static final Log log = LogFactory.getLog(OpenApiGateway.class);

    private static final String PREFIX = "/kapi/v2/";

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private final List<Route> routes = new ArrayList<>();
    private final HttpServer server;
    private final ExecutorService executor;

    private OpenApiGateway(Class<?>... controllers) throws IOException {
        for (Class<?> cls : controllers) {
            addController(cls);
        }
        int port = Integer.parseInt(System.getProperty("kem.openapi.port", "8090"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AtomicInteger seq = new AtomicInteger();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "kem-openapi-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a gateway serving the given controller classes (each made with its no-argument
     * constructor).
     */
    public static OpenApiGateway start(Class<?>... controllers) throws IOException {
        OpenApiGateway gateway = new OpenApiGateway(controllers);
        gateway.server.start();
        // The client base URL (RequestContext) is read from kem.openapi.port, so a free port is
        // written back.
        System.setProperty("kem.openapi.port", String.valueOf(gateway.getPort()));
        log.info("Open API gateway serving at {}", gateway.getBaseUrl());
        return gateway;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The base URL, e.g. "http://localhost:8090/".
     */
    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void addController(Class<?> cls) {
        ApiController controller = cls.getAnnotation(ApiController.class);
        if (controller == null) {
            throw new IllegalArgumentException(cls.getName() + " is not an @ApiController");
        }
        ApiMapping mapping = cls.getAnnotation(ApiMapping.class);
        String base = PREFIX + controller.value() + (mapping == null ? "" : mapping.value());
        Object instance;
        try {
            instance = cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + cls.getName(), e);
        }
        for (Method method : cls.getMethods()) {
            ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
            if (post != null) {
                routes.add(new Route(split(base + post.value()), instance, method));
            }
        }
    }

    /**
     * No access token is checked here: any caller that reaches the loopback port is served, unlike
     * the platform gateway, which refuses an open API call without a valid token.
     */
    private void handle(HttpExchange exchange) throws IOException {
        int httpCode = 200;
        CustomApiResult<?> result;
        try {
            RequestContext.set(RequestContext.create());
            String path = exchange.getRequestURI().getPath();
            Map<String, String> vars = new HashMap<>();
            Route route = find(path, vars);
            // Only POST routes exist in this stub. The platform gateway also serves methods mapped
            // for GET, which get a 405 here.
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                httpCode = 405;
                result = CustomApiResult.fail("405", "Only POST is served.");
            } else if (route == null) {
                httpCode = 404;
                result = CustomApiResult.fail("404", "No API at " + path);
            } else {
                result = serve(exchange, route, vars);
            }
        } catch (Throwable t) {
            result = failOf(t);
        } finally {
            OpenApiContext.setInputParameter(null);
            ServiceApiContext.setRequest(null);
        }
        byte[] reply;
        try {
            reply = MAPPER.writeValueAsBytes(result);
        } catch (JsonProcessingException e) {
            log.error("The result cannot be written as JSON", e);
            reply = MAPPER.writeValueAsBytes(CustomApiResult.fail("500", "The result cannot be written as JSON: " + e.getOriginalMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(httpCode, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private CustomApiResult<?> serve(HttpExchange exchange, Route route, Map<String, String> vars) throws Throwable {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> bodyMap;
        try {
            bodyMap = body.isBlank() ? new LinkedHashMap<>() : MAPPER.readValue(body, new TypeReference<LinkedHashMap<String, Object>>() {
            });
        } catch (JsonProcessingException e) {
            return CustomApiResult.fail("400", "The body is not a JSON object: " + e.getOriginalMessage());
        }
        if (bodyMap == null) {
            bodyMap = new LinkedHashMap<>();
        }
        boolean emptyBody = bodyMap.isEmpty();
        bodyMap.putAll(vars);

        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (!values.isEmpty()) {
                headers.put(name.toLowerCase(Locale.ROOT), values.get(0));
            }
        });
        String host = headers.getOrDefault("host", "localhost:" + getPort());
        String url = "http://" + host + exchange.getRequestURI();
        OpenApiContext.setInputParameter(body);
        ServiceApiContext.setRequest(new ServiceApiContext.ApiRequest(parseQuery(exchange.getRequestURI().getRawQuery()), headers, url));

        Parameter[] params = route.method.getParameters();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            Parameter p = params[i];
            Object raw;
            ApiRequestBody requestBody = p.getAnnotation(ApiRequestBody.class);
            if (requestBody != null) {
                if (requestBody.required() && emptyBody) {
                    return CustomApiResult.fail("400", "The request body is required.");
                }
                raw = bodyMap;
            } else {
                raw = bodyMap.get(p.getName());
                if (raw == null && (p.getType().isPrimitive() || p.isAnnotationPresent(NotNull.class))) {
                    return CustomApiResult.fail("400", "The parameter " + p.getName() + " is required.");
                }
            }
            try {
                args[i] = raw == null ? null : MAPPER.convertValue(raw, MAPPER.getTypeFactory().constructType(p.getParameterizedType()));
            } catch (IllegalArgumentException e) {
                return CustomApiResult.fail("400", "The parameter " + p.getName() + " is invalid: " + e.getMessage());
            }
        }
        Object ret;
        try {
            ret = route.method.invoke(route.controller, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        return ret instanceof CustomApiResult ? (CustomApiResult<?>) ret : CustomApiResult.success(ret);
    }

    private static CustomApiResult<?> failOf(Throwable t) {
        if (t instanceof KDException) {
            KDException ex = (KDException) t;
            log.info("Open API request failed: {}", ex.getMessage());
            return CustomApiResult.fail(ex.getErrorCode() == null ? "500" : ex.getErrorCode().getCode(), ex.getMessage());
        }
        log.error("Open API request failed", t);
        return CustomApiResult.fail("500", String.valueOf(t));
    }

    private Route find(String path, Map<String, String> vars) {
        String[] parts = split(path);
        for (Route route : routes) {
            if (route.segments.length != parts.length) {
                continue;
            }
            Map<String, String> found = new HashMap<>();
            boolean match = true;
            for (int i = 0; i < parts.length && match; i++) {
                String seg = route.segments[i];
                if (seg.startsWith("{") && seg.endsWith("}")) {
                    found.put(seg.substring(1, seg.length() - 1), parts[i]);
                } else {
                    match = seg.equals(parts[i]);
                }
            }
            if (match) {
                vars.putAll(found);
                return route;
            }
        }
        return null;
    }

    private static String[] split(String path) {
        String p = path.replaceAll("/+", "/");
        p = p.startsWith("/") ? p.substring(1) : p;
        p = p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
        return p.split("/");
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String part : rawQuery.split("&")) {
            int at = part.indexOf('=');
            String name = URLDecoder.decode(at < 0 ? part : part.substring(0, at), StandardCharsets.UTF_8);
            String value = at < 0 ? "" : URLDecoder.decode(part.substring(at + 1), StandardCharsets.UTF_8);
            query.putIfAbsent(name, value);
        }
        return query;
    }

    private static class Route {
        final String[] segments;
        final Object controller;
        final Method method;

        Route(String[] segments, Object controller, Method method) {
            this.segments = segments;
            this.controller = controller;
            this.method = method;
        }
    }
}
