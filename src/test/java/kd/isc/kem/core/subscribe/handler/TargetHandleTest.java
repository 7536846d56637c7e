/*
 * Runs a one-target subscription per case through SubscriberManager.execute and checks that
 * target's kem_nodelog row. The target types covered are restapi, mq, iscsf, msg, script, webhook
 * and pbc. A loopback HTTP server started once before all tests records each request and body by
 * path in GOT and BODY and answers with a JSON echo of the body. It holds /slow for 2.5 seconds so
 * a timeout can be reached. Helpers insert the web API, service flow, publisher and flow
 * definition rows that targets look up, and j() lets configs be written with backquotes in place
 * of double quotes.
 */
package kd.isc.kem.core.subscribe.handler;

import static kd.isc.kem.KemTestSupport.rows;
import static kd.isc.kem.KemTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.id.ID;
import kd.bos.pbc.PbcFlowJobService;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;
import kd.isc.kem.KemTestSupport;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.encrypt.KemEncryptType;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.EventServiceImpl;
import kd.isc.kem.core.subscribe.SubscriberManager;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

/**
 * Each target type run by SubscriberManager.execute, seen on its kem_nodelog row.
 */
class TargetHandleTest {

    /**
     * Holds the last request and body seen for each path, so a later request to the same path
     * replaces the entry. The maps are concurrent because handlers run on pool threads while tests
     * read them.
     */
    private static final Map<String, HttpExchange> GOT = new ConcurrentHashMap<>();
    private static final Map<String, String> BODY = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void receiver() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets the sleeping /slow handler run without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            // The body is read first so it can be both stored and echoed.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            GOT.put(ex.getRequestURI().getPath(), ex);
            BODY.put(ex.getRequestURI().getPath(), body);
            if (ex.getRequestURI().getPath().equals("/slow")) {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The reply is {ok:true, got:<request body>}, with null when no body came, so target
            // assertions can read $result.ok and what was sent.
            byte[] reply = ("{\"ok\":true,\"got\":" + (body.isEmpty() ? "null" : body) + "}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    void restapiSendsPathScriptAndStructArrayValuesChangedByTheAssignmentScript() {
        // The body parameters cover a path, a script, plain text, and a struct array lines whose
        // value is a path to an array, with children read per element. pos reads the loop index of
        // $data.items under the key $data_items. The assignment script then adds a body field, a
        // header and a query value. The assertion checks the echoed body.
        String config = j("{`targetType`:`restapi`,`targetId`:" + webApi("/api/ok") + ",`actiondatasourceid`:`DS`,"
                + "`script`:`$body.extra = $data.name + '!'; $header['x-set'] = 'by-script'; $queryString.page = 2`,"
                + "`assertion`:`if ($result.got.lines[1].pos != 1) throw 'bad reply'`,`body`:["
                + p("1", "0", "name", "#{$data.name}") + "," + p("2", "0", "calc", "<%$data.n * 10%>") + ","
                + p("3", "0", "fixed", "plain") + "," + j("{`Id`:`4`,`parentId`:`0`,`paramName`:`lines`,`paramType`:`struct`,`isArray`:true,`paramValue`:`#{$data.items}`}") + ","
                + p("5", "4", "sku", "#{$data.items.sku}") + "," + p("6", "4", "pos", "<%$index['$data_items']%>")
                + "],`header`:[" + p("7", "0", "x-a", "#{$data.name}") + "],`queryString`:["
                + p("8", "0", "q", "<%$data.n + 1%>") + "]}");
        // n = 4 gives calc 40 and query q 5, and the assignment script appends ! to name for
        // extra.
        Map<String, Object> log = run("RA1", "restapi", config, Map.of("name", "ann", "n", 4, "items", List.of(Map.of("sku", "A1"), Map.of("sku", "B2"))));

        assertEquals("1", log.get("fstatus"), String.valueOf(log.get("fmessage")));
        // Compared as trees, so the key order of the sent JSON does not matter.
        assertEquals(JacksonUtil.readTree("{\"calc\":40,\"extra\":\"ann!\",\"fixed\":\"plain\",\"lines\":[{\"pos\":0,\"sku\":\"A1\"},{\"pos\":1,\"sku\":\"B2\"}],\"name\":\"ann\"}"),
                JacksonUtil.readTree(BODY.get("/api/ok")));
        HttpExchange got = GOT.get("/api/ok");
        assertEquals("ann|by-script", got.getRequestHeaders().getFirst("x-a") + "|" + got.getRequestHeaders().getFirst("x-set"));
        // Either order of the two query parameters is accepted.
        assertTrue(got.getRequestURI().getQuery().matches("(q=5&page=2|page=2&q=5)"), got.getRequestURI().getQuery());
        // The node's output is the server's reply, which echoes the request body.
        assertEquals("B2", JacksonUtil.readTree((String) log.get("foutput_tag")).at("/got/lines/1/sku").asText());
    }

    @Test
    void restapiFailsOnAFailingAssertionAndOnACallSlowerThanTheTimeout() {
        // %d takes the web API id and %s the assertion script.
        String config = "{`targetType`:`restapi`,`targetId`:%d,`actiondatasourceid`:`DS`,`script`:``,`assertion`:`%s`}";
        // The reply has ok true, so this assertion throws, and its text becomes the node message
        // even though the request did arrive.
        Map<String, Object> log = run("RA2", "restapi", j(config.formatted(webApi("/api/assert"), "if ($result.ok) throw 'refused'")), Map.of());
        assertTrue(GOT.containsKey("/api/assert") && log.get("fmessage").toString().contains("refused"), String.valueOf(log.get("fmessage")));
        // kem.target.timeout is set to 1 only around this call; the /slow handler sleeps 2.5
        // seconds, and the node message is expected to say it timed out.
        System.setProperty("kem.target.timeout", "1");
        try {
            log = run("RA3", "restapi", j(config.formatted(webApi("/slow"), "")), Map.of());
        } finally {
            System.clearProperty("kem.target.timeout");
        }
        assertTrue(log.get("fmessage").toString().contains("timed out"), String.valueOf(log.get("fmessage")));
    }

    @Test
    void mqPublishesTheMessageBuiltFromTheParametersToTheTopicsQueue() {
        // The publisher row names a server group and the queue orders; the target looks the
        // publisher up by targetId.
        long pub = ID.genLongId();
        long group = ID.genLongId();
        sql("insert into t_isc_mq_server (fid,fnumber,fname) values (?,?,?)", group, "S1", "S1");
        sql("insert into t_isc_mq_publisher (fid,fnumber,fname,fgroup_id,fqueue) values (?,?,?,?,?)", pub, "P1", "P1", group, "orders");
        Map<String, Object> log = run("MQ1", "mq", j("{`targetType`:`mq`,`targetId`:" + pub + ",`body`:[" + p("1", "0", "no", "#{$data.no}") + "]}"),
                Map.of("no", "SO-9"));
        // The message is the body parameters as JSON and lands on the group's orders queue; the
        // node output is a positive number.
        assertEquals(List.of("{\"no\":\"SO-9\"}"), MessageQueueManager.get(group).getMessages("orders"));
        assertTrue(Long.parseLong(log.get("foutput_tag").toString()) > 0);
    }

    @Test
    void iscsfRunsAReleasedFlowWithOrWithoutInstanceOrAsynchronouslyAndRefusesTheRest() {
        // Both flow flags, enabled and released, are 1.
        long flow = serviceFlow("SF1", "1", "1");
        // The assignment script sets $param.b from the filled entry a, and the flow returns a + b
        // as sum. With a = 20, b is 21 and sum is 41; with a = 1, sum is 3.
        String config = "{`targetType`:`iscsf`,`service_flow`:%d,`script`:`$param.b = $param.a + 1`,`no_proc_inst`:%b,`asyn`:%b,`paramEntry`:["
                + p("1", "0", "a", "#{$data.a}") + "]}";
        assertEquals("{\"sum\":41}", run("SF1A", "iscsf", j(config.formatted(flow, false, false)), Map.of("a", 20)).get("foutput_tag"));
        assertEquals("{\"sum\":3}", run("SF1B", "iscsf", j(config.formatted(flow, true, false)), Map.of("a", 1)).get("foutput_tag"));
        // After the first two runs, one Complete instance is expected, so the no_proc_inst run
        // adds none.
        assertEquals(1, rows("select fid from t_isc_sf_proc_inst where fflowid=? and fstatus='Complete'", flow).size());
        // The asynchronous run's output gives the new instance's id and number, which must match
        // its row.
        JsonNode out = JacksonUtil.readTree((String) run("SF1C", "iscsf", j(config.formatted(flow, false, true)), Map.of("a", 2)).get("foutput_tag"));
        assertEquals(out.get("number").asText(), rows("select fnumber from t_isc_sf_proc_inst where fid=?", out.get("id").asLong()).get(0).get("fnumber"));

        // A disabled flow and an unreleased flow each fail the target with a message naming the
        // flow number.
        assertTrue(run("SF2A", "iscsf", j(config.formatted(serviceFlow("SF2A", "0", "1"), false, false)), Map.of()).get("fmessage").toString().contains("SF2A"));
        assertTrue(run("SF2B", "iscsf", j(config.formatted(serviceFlow("SF2B", "1", "0"), false, false)), Map.of()).get("fmessage").toString().contains("SF2B"));
        long noInst = serviceFlow("SF2C", "1", "1");
        // no_proc_inst together with asyn fails the target and creates no instance.
        assertEquals("2", run("SF2C", "iscsf", j(config.formatted(noInst, true, true)), Map.of()).get("fstatus"));
        assertTrue(rows("select fid from t_isc_sf_proc_inst where fflowid=?", noInst).isEmpty());
    }

    @Test
    void msgFillsTemplatesForPlatformUsersByIdAndScriptOrCheckedSmsAndEmailReceivers() {
        // Receivers come from the msg_user ids and the param_user paths. Both paths give 13, and
        // three user ids are expected, so the repeat counts once. Placeholders are filled: a total
        // of 5 times 2 gives 10.
        Map<String, Object> log = run("MSG1", "msg", j("{`targetType`:`msg`,`msg_channel`:`notice`,`msg_title`:`Order ${$data.no}`,"
                + "`msg_content`:`Total ${$data.total * 2}`,`msg_user`:[11,12],`param_user`:`$data.owner,$data.owner`}"), Map.of("no", "SO-1", "total", 5, "owner", 13));
        JsonNode message = JacksonUtil.readTree((String) log.get("finput_tag")).at("/data/message");
        assertTrue(message.toString().contains("Order SO-1") && message.toString().contains("Total 10"), message.toString());
        assertEquals(3, message.get("userIds").size());
        assertEquals(3, JacksonUtil.readTree((String) log.get("foutput_tag")).get("receivers").asInt());

        // The msg_user_ext list is escaped twice: \\` becomes \` in Java, then j() turns it into
        // \" inside the config's JSON string.
        String ext = "{`targetType`:`msg`,`msg_channel`:`%s`,`msg_title`:`t`,`msg_content`:`c`,`msg_user_type`:`%s`,`param_user_ext`:`$data.to`,"
                + "`msg_user_ext`:`[{\\`userphone\\`:\\`13800000001\\`,\\`useremail\\`:\\`b@x.org\\`}]`}";
        // The sms channel collects phone numbers from both sources, two here; a number with a
        // country code, spaces and dashes is accepted.
        log = run("MSG2", "msg", j(ext.formatted("sms", "1")), Map.of("to", "+86 139-0000-0002"));
        assertEquals(2, JacksonUtil.readTree((String) log.get("finput_tag")).at("/data/message/params/phone").size());
        String emails = run("MSG3", "msg", j(ext.formatted("email", "1")), Map.of("to", "a@x.org")).get("finput_tag").toString();
        assertTrue(emails.contains("\"email\":[\"") && emails.contains("a@x.org") && emails.contains("b@x.org"), emails);
        // A value that is not a phone number or an email address fails the target, and a
        // msg_user_type of 7 fails with a message naming that key.
        assertEquals("2", run("MSG4", "msg", j(ext.formatted("sms", "1")), Map.of("to", "12ab")).get("fstatus"));
        assertEquals("2", run("MSG5", "msg", j(ext.formatted("email", "1")), Map.of("to", "no-address")).get("fstatus"));
        assertTrue(run("MSG7", "msg", j(ext.formatted("email", "7")), Map.of()).get("fmessage").toString().contains("msg_user_type"));
    }

    @Test
    void scriptValueIsTheOutputAndAThrowingScriptOrUnknownTypeFailsTheTarget() {
        // A numeric result is stored as its JSON text, a thrown string becomes the message, and an
        // unknown targetType fails with status 2.
        assertEquals("42", run("SC1", "script", j("{`targetType`:`script`,`script`:`return $data.a * 2`}"), Map.of("a", 21)).get("foutput_tag"));
        assertTrue(run("SC2", "script", j("{`targetType`:`script`,`script`:`throw 'boom'`}"), Map.of()).get("fmessage").toString().contains("boom"));
        assertEquals("2", run("SC3", "script", j("{`targetType`:`nope`}"), Map.of()).get("fstatus"));
    }

    @Test
    void webhookSendsTheSortedEnvelopeEncryptedAndSignedAndItsAssertionDecides() throws Exception {
        // The config holds the Base64 of the Base64 key, and the test decrypts with the
        // once-encoded aesKey.
        String aesKey = b64("0123456789abcdef");
        String config = "{`targetType`:`webhook`,`url`:`" + base + "/hook/%s`,`encrypttype`:`AES/CBC/PKCS5Padding`,`encryptsecretkey`:`" + b64(aesKey)
                + "`,`signtype`:`1`,`signsecretkey`:`" + b64("sign-secret") + "`,`request_script`:`%s`}";
        // _$ENTITY_NUMBER and _$OPERATION move to entityNumber and operation in the envelope. The
        // other keys go under data, sorted at every level including inside lists, as the expected
        // plaintext shows.
        Map<String, Object> data = Map.of("_$ENTITY_NUMBER", "bd_x", "_$OPERATION", "save", "b", 2, "a", Map.of("z", 1, "y", List.of(Map.of("d", 1, "c", 2))));
        Map<String, Object> log = run("WH1", "webhook", j(config.formatted("a", "if ($result.ok != true) throw 'no'")), data);

        assertEquals("1", log.get("fstatus"), String.valueOf(log.get("fmessage")));
        String body = BODY.get("/hook/a");
        HttpExchange h = GOT.get("/hook/a");
        // The encrypted text is in the body's encrypt field, and the IV comes from the
        // x-kem-encrypt-iv header.
        String plain = new String(KemEncryptType.AES_CBC.decryptBase64(JacksonUtil.readTree(body).get("encrypt").asText(), aesKey,
                h.getRequestHeaders().getFirst("x-kem-encrypt-iv")), StandardCharsets.UTF_8);
        assertEquals("{\"data\":{\"a\":{\"y\":[{\"c\":2,\"d\":1}],\"z\":1},\"b\":2},\"entityNumber\":\"bd_x\",\"eventNumber\":\"EV_WH1\",\"msgId\":"
                + JacksonUtil.readTree(plain).get("msgId") + ",\"operation\":\"save\"}", plain);
        // The signature is HMAC-SHA256, keyed with the decoded sign secret, over timestamp, nonce
        // and the sent body joined by newlines, then Base64-encoded.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("sign-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signed = h.getRequestHeaders().getFirst("x-kem-request-timestamp") + "\n" + h.getRequestHeaders().getFirst("x-kem-request-nonce") + "\n" + body;
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))), h.getRequestHeaders().getFirst("x-kem-signature"));
        // Same request, but this assertion throws when ok is true, so the target fails.
        assertEquals("2", run("WH2", "webhook", j(config.formatted("b", "if ($result.ok) throw 'no'")), data).get("fstatus"));
    }

    @Test
    void pbcStartsAProcessFlowJobWhoseIdIsTheOutput() {
        long flow = ID.genLongId();
        sql("insert into t_pbc_flow_def (fid,fnumber,fname) values (?,?,?)", flow, "PF1", "PF1");
        Map<String, Object> log = run("PBC1", "pbc", j("{`targetType`:`pbc`,`pbc_flow`:" + flow + "}"), Map.of("x", 1));
        // Finds the job started for this flow definition, and orElseThrow fails the test if there
        // is none; the job's params are the event data.
        PbcFlowJobService.Job job = PbcFlowJobService.getJobs().stream().filter(it -> it.getDefineId() == flow).findFirst().orElseThrow();
        assertEquals(String.valueOf(job.getId()), log.get("foutput_tag"));
        assertEquals(Map.of("x", 1), job.getParams());
    }

    private static String j(String text) {
        // Swaps every backquote for a double quote, so no literal backquote can survive in a
        // config.
        return text.replace('`', '"');
    }

    private static String p(String id, String parent, String name, String value) {
        // Builds one string-typed, non-array parameter entry with id, parent id (0 for top level),
        // name and value expression.
        return j("{`Id`:`%s`,`parentId`:`%s`,`paramName`:`%s`,`paramType`:`string`,`isArray`:false,`paramValue`:`%s`}").formatted(id, parent, name, value);
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static long webApi(String path) {
        long id = ID.genLongId();
        // The web API row's URL points at the local server, and its id serves as a restapi
        // targetId.
        sql("insert into t_isc_apic_webapi (fid,fnumber,fname,furl) values (?,?,?,?)", id, "API" + id, "API", base + path);
        return id;
    }

    private static long serviceFlow(String number, String enable, String released) {
        long id = ID.genLongId();
        // The flow declares inputs a and b and output sum, and its script returns their total.
        sql("insert into t_isc_service_flow (fid,fnumber,fname,fenable,fis_released,finputs,foutputs,fscript) values (?,?,?,?,?,?,?,?)",
                id, number, number, enable, released, "a,b", "sum", "return {sum: a + b}");
        return id;
    }

    /** Runs a new subscription with one target entry; returns that target's node log row. */
    private static Map<String, Object> run(String number, String type, String config, Map<String, Object> data) {
        // Each call builds fresh rows under its own number. get(0) below expects exactly one
        // target node row for the new instance id.
        long ds = KemTestSupport.dataSource("DS_" + number, "self", 0);
        long ev = KemTestSupport.event("EV_" + number, EventType.SDK.getCode(), ds);
        long sub = KemTestSupport.subscription("SUB_" + number, ev, ds, Retry.NO_RETRY.getCode());
        KemTestSupport.target(sub, 1, type, config);
        long inst = ID.genLongId();
        SubscriberManager.execute(new SubscribeInfo(inst, sub, "SUB_" + number, EventServiceImpl.getEvent(ev, ds, data), new Date()));
        return rows("select fstatus,finput_tag,foutput_tag,fmessage from t_kem_nodelog where flogid=? and fnodetype='4'", inst).get(0);
    }
}
