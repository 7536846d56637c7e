/*
 * Starts the whole program once through KemExample.main, with the open API on a port the system
 * picks, then talks to it through java.net.http as an outside client would. Before the start it
 * inserts a data source, an SDK event, a subscription with no retry and one webhook target, so an
 * enabled published subscription exists when the queue service starts. The tests check the printed
 * gateway address, the publish and signature-test endpoints, the worker heartbeat row, and the
 * body size limit against an unknown event.
 */
package kd.isc.kem.core.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.isc.kem.KemTestSupport;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.util.ConfigHelper;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.example.KemExample;

/**
 * The start (the example main) and publishing over the open API, as a client does over HTTP.
 */
class EventApiControllerTest {

    private static String baseUrl;
    private static String printed;
    private static long dataSourceId;
    private static long subId;

    /**
     * The program is started as the README does, on a free port, with one published, enabled
     * subscription in the database (so the queue service starts).
     */
    @BeforeAll
    static void start() throws Exception {
        dataSourceId = KemTestSupport.dataSource("DS_API", "self", 0);
        long eventId = KemTestSupport.event("EV_API", EventType.SDK.getCode(), dataSourceId);
        subId = KemTestSupport.subscription("SUB_API", eventId, dataSourceId, Retry.NO_RETRY.getCode());
        KemTestSupport.target(subId, 1, "webhook", "{\"targetType\":\"webhook\",\"url\":\"http://localhost/\"}");
        // Port 0 asks for a free port; the property is read again after main and must then hold
        // the actual port, which the first test checks.
        System.setProperty("kem.openapi.port", "0");
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is captured while main runs so the printed gateway line can be checked; the
        // finally restores it even if main throws.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            KemExample.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        printed = buffer.toString(StandardCharsets.UTF_8);
        baseUrl = "http://localhost:" + System.getProperty("kem.openapi.port") + "/";
    }

    @Test
    void startServesBothControllersAndTheQueueAndPublishEndsInTheLicenceRefusal() throws Exception {
        assertFalse(baseUrl.endsWith(":0/"));
        assertTrue(printed.contains("KEM open API gateway: " + baseUrl), printed);

        // The subscription exists, so publish passes the lookups and stops at the licence check,
        // and nothing is queued.
        JsonNode reply = post("kapi/v2/kem/event/publish", "{\"eventNumber\":\"EV_API\",\"dataSourceId\":" + dataSourceId + ",\"data\":{\"id\":1}}");
        assertFalse(reply.get("status").asBoolean());
        assertEquals(KemCommonError.LicenseRefused.getCode(), reply.get("errorCode").asText());
        // at takes a JSON pointer: /data/0 is the first per-subscription result in the reply.
        assertEquals(KemCommonError.LicenseRefused.getCode(), reply.at("/data/0/subErrCode").asText());
        assertEquals("EV_API", reply.at("/data/0/eventNumber").asText());
        assertTrue(KemTestSupport.rows("select fid from t_kem_queue where fsubid=?", subId).isEmpty());

        // The signature demo is served too: an unsigned, unencrypted subscription gets its data back.
        reply = post("kapi/v2/kem/setest/test?subNumber=SUB_API", "{\"data\":{\"id\":7},\"eventNumber\":\"EV_API\"}");
        // The reply is passed as the assertion message so a failure shows the body.
        assertTrue(reply.get("status").asBoolean(), reply.toString());
        assertEquals("no sign", reply.at("/data/sign").asText());
        assertEquals("no decrypt", reply.at("/data/encrypt").asText());
        // The sent data comes back nested under data.data.data, so id must be the 7 that was
        // posted.
        assertEquals(7, reply.at("/data/data/data/id").asInt());

        // KemServiceStater started the queue service: its worker heartbeat is written.
        long deadline = System.currentTimeMillis() + 10_000;
        // The heartbeat is written by a background thread, so the test polls every 200 ms for up
        // to 10 s instead of checking once.
        while (KemTestSupport.rows("select fid from t_kem_queue_worker").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertFalse(KemTestSupport.rows("select fid from t_kem_queue_worker").isEmpty());
    }

    @Test
    void unknownEventIsEventNotExistsAndABodyOverTheLimitIsTooLargeBeforeAnythingElse() throws Exception {
        String head = "{\"eventNumber\":\"EV_NONE\",\"dataSourceId\":" + dataSourceId + ",\"data\":{\"pad\":\"";
        String tail = "\"}}";
        int limit = 300;
        // atLimit is exactly limit characters: head plus tail plus padding of limit minus both
        // lengths. All of it is ASCII, so its UTF-8 byte count is also 300.
        String atLimit = head + "x".repeat(limit - head.length() - tail.length()) + tail;
        // The limit is read from a system property, so setting it here affects the running
        // program; the finally clears it so other tests use the default.
        System.setProperty(ConfigHelper.KEM_MAX_BODY_SIZE, String.valueOf(limit));
        try {
            JsonNode reply = post("kapi/v2/kem/event/publish", atLimit);
            assertFalse(reply.get("status").asBoolean());
            // At exactly the limit the body is accepted, so the unknown event number is what
            // fails.
            assertEquals(KemCommonError.EventNotExists.getCode(), reply.get("errorCode").asText());
            assertEquals(KemCommonError.EventNotExists.getCode(), reply.at("/data/0/subErrCode").asText());

            // Replacing the single "x in the pad with "xx adds one byte, making 301, which is
            // refused as TooLarge before the event is looked up.
            reply = post("kapi/v2/kem/event/publish", atLimit.replace("\"x", "\"xx"));
            assertFalse(reply.get("status").asBoolean());
            assertEquals(KemCommonError.TooLarge.getCode(), reply.get("errorCode").asText());
            assertTrue(reply.get("message").asText().contains("Only " + limit + " bytes"), reply.toString());
        } finally {
            System.clearProperty(ConfigHelper.KEM_MAX_BODY_SIZE);
        }
    }

    private static JsonNode post(String path, String body) throws Exception {
        // Each call builds a new HttpClient and parses the body as JSON whatever the HTTP status.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        return JacksonUtil.readTree(response.body());
    }
}
