/*
 * Runs an OpenApiGateway on a local HTTP port, started once with EventApiController and
 * EncryptDemoController and stopped after all tests. One test builds a webhook push URL with
 * KemEncryptionServiceImpl.getBaseAuthUrl, then posts to it both with the link id and with the
 * link id's md5, and with broken tokens. Another runs a subscription whose webhook target posts to
 * the signature demo with signing, and then with each encryption type, and reads back the target's
 * node log. The last round-trips text through the encryption service for every KemEncryptType. The
 * static gateway and the static service are shared by all tests.
 */
package kd.isc.kem.core.event.webhook.encrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.openapi.gateway.OpenApiGateway;
import kd.bos.openapi.security.util.ParameterUtil;
import kd.isc.kem.KemTestSupport;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.encrypt.KemEncryptType;
import kd.isc.kem.common.encrypt.KemSignEncryptHelper;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.KHashMap;
import kd.isc.kem.core.event.EventApiController;
import kd.isc.kem.core.event.EventServiceImpl;
import kd.isc.kem.core.subscribe.SubscriberManager;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

/**
 * Receiving a webhook, the signature demo and the encryption service, through
 * the gateway over HTTP on a free local port.
 */
class WebhookGatewayTest {

    private static final KemEncryptionServiceImpl SERVICE = new KemEncryptionServiceImpl();

    private static OpenApiGateway gateway;

    @BeforeAll
    static void start() throws Exception {
        // The port property must be set before start. A value of 0 lets the gateway bind a free
        // local port, whose address is then read through getBaseUrl.
        System.setProperty("kem.openapi.port", "0");
        gateway = OpenApiGateway.start(EventApiController.class, EncryptDemoController.class);
    }

    @AfterAll
    static void stop() {
        // Stops the gateway started in start, so the port is released after the class.
        gateway.stop();
    }

    @Test
    void pushToTheBaseAuthUrlReachesTheConnectorByLinkIdOrItsMd5AndIsRefusedOtherwise() throws Exception {
        long linkId = ID.genLongId();
        // getBaseAuthUrl is called with the id of this inserted database link.
        KemTestSupport.sql("insert into t_isc_database_link (fid,fnumber,fname) values (?,?,?)", linkId, "LINK_WH", "LINK_WH");
        System.clearProperty("kem_webhook_userid");
        // With kem_webhook_userid unset, no push URL can be built and a KemException is thrown.
        assertThrows(KemException.class, () -> SERVICE.getBaseAuthUrl(linkId));
        System.setProperty("kem_webhook_userid", "{id=42, name=agent}");
        String url = SERVICE.getBaseAuthUrl(linkId);
        // The URL is the gateway base, the push path, the link id and an openapisign token.
        assertTrue(url.startsWith(gateway.getBaseUrl() + "kapi/v2/kem/event/push/" + linkId + "?openapisign="), url);

        // Both forms must reach the same connector: the raw link id and the md5 of its decimal
        // text.
        for (String pushUrl : new String[]{url, url.replace("/push/" + linkId + "?", "/push/" + KemSignEncryptHelper.md5(String.valueOf(linkId)) + "?")}) {
            // The reply echoes what the connector received: the link id, the body as JSON and the
            // request headers.
            JsonNode reply = post(pushUrl, "{\"orderNo\":\"A-1\"}", Map.of("x-shop", "s1"));
            assertTrue(reply.get("status").asBoolean(), reply.toString());
            assertEquals(linkId, reply.at("/data/connectionId").asLong());
            assertEquals(linkId, reply.at("/data/received/linkId").asLong());
            // toString of the JSON object node gives compact text, so it equals the body string
            // that was sent.
            assertEquals("{\"orderNo\":\"A-1\"}", reply.at("/data/received/body").toString());
            assertEquals("s1", reply.at("/data/received/header/x-shop").asText());
        }

        // The token is everything after openapisign=, and it is reused below against wrong
        // targets.
        String token = url.substring(url.indexOf("openapisign=") + "openapisign=".length());
        String base = gateway.getBaseUrl() + "kapi/v2/kem/event/push/";
        // A key made for the current account from a different secret has no auth record behind it.
        String unknown = ParameterUtil.genAccessKey(RequestContext.get().getAccountId(), "0123456789abcdef");
        // Each case pairs a URL with the text expected in the refusal. A valid token on another
        // link id, a missing token and an unknown key each fail differently.
        String[][] refused = {
                {base + (linkId + 1) + "?openapisign=" + token, "invalid request"},
                {base + linkId, "accessKey is empty"},
                {base + linkId + "?openapisign=" + unknown, "baseAuthResult is null"}};
        for (String[] it : refused) {
            JsonNode reply = post(it[0], "{\"orderNo\":\"A-1\"}", Map.of());
            // A refusal comes back as a JSON reply with status false, so the check reads the body
            // and not the HTTP status.
            assertFalse(reply.get("status").asBoolean(), it[0]);
            assertTrue(reply.get("message").asText().contains(it[1]), reply.toString());
        }
    }

    @Test
    void whatTargetWebhookSendsIsVerifiedAndDecryptedAndAChangedBodyIsASignError() throws Exception {
        String signKey = Base64.getEncoder().encodeToString("sign-key-1".getBytes(StandardCharsets.UTF_8));
        String aesKey = Base64.getEncoder().encodeToString("0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8));
        // encryptsecretkey is the Base64 text of aesKey, which is itself Base64 of a 32-byte ASCII
        // string, so the key is encoded twice.
        String encryptKey = Base64.getEncoder().encodeToString(aesKey.getBytes(StandardCharsets.UTF_8));
        // This config fragment is spliced into the target JSON built in runWebhookTarget, and the
        // encryption settings are appended to it in the loop below.
        String signed = "\"signtype\":\"1\",\"signsecretkey\":\"" + signKey + "\"";

        Map<String, Object> out = runWebhookTarget("WH_SIGN", signed);
        // foutput_tag holds the demo's reply to the webhook call, and finput_tag holds the request
        // the target sent.
        JsonNode reply = JacksonUtil.readTree((String) out.get("foutput_tag"));
        assertTrue(reply.get("status").asBoolean(), reply.toString());
        assertEquals("sign success", reply.at("/data/sign").asText());
        // The name set on the event in runWebhookTarget comes back nested inside the demo's reply.
        assertEquals("WH_SIGN", reply.at("/data/data/data/name").asText());

        // The body and headers the target sent, posted again with the body changed.
        JsonNode sent = JacksonUtil.readTree((String) out.get("finput_tag"));
        // findValue returns the first field with that name anywhere in the logged tree.
        String body = sent.findValue("requestBody").asText();
        Map<String, String> headers = JacksonUtil.convertValue(sent.findValue("requestHeader"), Map.class);
        // The headers, including the signature, are replayed unchanged. Only the body differs, so
        // the demo's check must fail with "sign error".
        reply = post(demoUrl("WH_SIGN"), body.replace("WH_SIGN", "WH_SIGX"), headers);
        assertFalse(reply.get("status").asBoolean());
        assertEquals("sign error", reply.get("errorCode").asText());

        for (KemEncryptType type : KemEncryptType.values()) {
            String number = "WH_ENC_" + type.name();
            // Each type gets its own subscription number, so every run's node log and event are
            // separate.
            out = runWebhookTarget(number, signed + ",\"encrypttype\":\"" + type.getCode() + "\",\"encryptsecretkey\":\"" + encryptKey + "\"");
            reply = JacksonUtil.readTree((String) out.get("foutput_tag"));
            assertTrue(reply.get("status").asBoolean(), reply.toString());
            // With encryption on, the demo replies with the decrypted payload as a JSON string in
            // data, which is parsed again here.
            JsonNode decrypted = JacksonUtil.readTree(reply.get("data").asText());
            assertEquals(number, decrypted.at("/data/name").asText());
            assertEquals("EV_" + number, decrypted.get("eventNumber").asText());
        }
    }

    @Test
    void encryptionServiceRandomStringsAndRoundTripsForEachType() {
        assertTrue(SERVICE.getRandomStr(16).matches("[A-Za-z0-9]{16}"));
        // A length of 0 is refused rather than giving an empty string.
        assertThrows(KemException.class, () -> SERVICE.getRandomStr(0));

        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        String keyB64 = Base64.getEncoder().encodeToString(key);
        for (KemEncryptType type : KemEncryptType.values()) {
            // AES_GCM gets a 12-byte IV and every other type a 16-byte one, each built from random
            // alphanumeric characters.
            byte[] iv = SERVICE.getRandomStr(type == KemEncryptType.AES_GCM ? 12 : 16).getBytes(StandardCharsets.UTF_8);
            String ivB64 = Base64.getEncoder().encodeToString(iv);
            // The accented and CJK characters check that encoding and decoding use UTF-8 on both
            // sides.
            String text = "{\"msg\":\"héllo 事件\"}";
            String cipher = SERVICE.encryptBase64(type.getCode(), keyB64, ivB64, text);
            assertFalse(cipher.contains("llo"));
            assertEquals(text, new String(SERVICE.decryptBase64(type.getCode(), keyB64, ivB64, cipher), StandardCharsets.UTF_8));
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            byte[] encrypted = SERVICE.encrypt(type.getCode(), key, iv, data);
            assertArrayEquals(data, SERVICE.decrypt(type.getCode(), key, iv, encrypted));
            // The Base64 cipher equals the Base64 of the raw cipher, so with the same key and IV
            // both methods produce the same bytes.
            assertArrayEquals(encrypted, Base64.getDecoder().decode(cipher));
        }
    }

    /**
     * Runs a subscription whose one target is a webhook to the signature demo; its target node log.
     */
    private static Map<String, Object> runWebhookTarget(String number, String config) {
        // Creates a data source, an SDK event, a subscription with no retry and one webhook target
        // at order 1 that points at the demo with the given config.
        long ds = KemTestSupport.dataSource("DS_" + number, "self", 0);
        long ev = KemTestSupport.event("EV_" + number, EventType.SDK.getCode(), ds);
        long sub = KemTestSupport.subscription(number, ev, ds, Retry.NO_RETRY.getCode());
        KemTestSupport.target(sub, 1, "webhook", "{\"targetType\":\"webhook\",\"url\":\"" + demoUrl(number) + "\"," + config + "}");
        long inst = ID.genLongId();
        // The execution id becomes the flogid of the node logs, which is used below to find the
        // target's log row.
        SubscriberManager.execute(new SubscribeInfo(inst, sub, number, EventServiceImpl.getEvent(ev, ds, KHashMap.create().set("name", number)), new Date()));
        // The node log is read right after execute returns, and get(0) fails if no target row was
        // written.
        return KemTestSupport.rows("select fstatus,finput_tag,foutput_tag,fmessage from t_kem_nodelog where flogid=? and fnodetype='4'", inst).get(0);
    }

    private static String demoUrl(String subNumber) {
        // subNumber tells the demo controller which subscription the request belongs to.
        return gateway.getBaseUrl() + "kapi/v2/kem/setest/test?subNumber=" + subNumber;
    }

    private static JsonNode post(String url, String body, Map<String, String> headers) throws Exception {
        // A new HttpClient is made for each call. The reply body is parsed as JSON whatever the
        // HTTP status is.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body));
        headers.forEach(request::header);
        return JacksonUtil.readTree(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }
}
