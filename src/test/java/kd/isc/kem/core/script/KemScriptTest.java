/*
 * Checks the project's script language against one fixed JSON document, exposed as $data. The
 * document goes through condition generation, script evaluation, parameter-value expressions and
 * message templates, and each test asserts the values they produce. Every evaluation gets a fresh
 * context from ctx(), so an assignment made in one stays inside that context. The template test
 * instead runs TargetHandle.handle with an event and subscription that KemTestSupport writes to
 * the database.
 */
package kd.isc.kem.core.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.id.ID;
import kd.bos.util.Pair;
import kd.isc.kem.KemTestSupport;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.model.KemMessageInfo;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.Event;
import kd.isc.kem.core.subscribe.handler.TargetHandle;
import kd.isc.kem.core.subscribe.model.JsonNodeExt;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.TargetResult;

/**
 * The integration platform's script syntax as the project writes and runs it: filter conditions
 * (KemConditionUtil), scripts (KemScript), parameter values (KemExprUtil) and templates.
 */
class KemScriptTest {

    /**
     * Shared fixture: a number, a string with its two-character tail, a two-element list, a null,
     * a nested object and an array of objects, so each operator and path form below has a value to
     * work on.
     */
    private static final String DATA = "{\"n\":2,\"s\":\"abcd\",\"tail\":\"cd\",\"list\":[1,2],\"nul\":null,"
            + "\"a\":{\"b\":1},\"items\":[{\"name\":\"i0\"},{\"name\":\"i1\"}]}";

    /**
     * Builds the context with KemScript.getCtx and a null second argument; later assertions read
     * the document back under the $data key of the returned map.
     */
    private static HashMap<String, Object> ctx() {
        return KemScript.getCtx(JacksonUtil.readValue(DATA, JsonHashMap.class), null);
    }

    @Test
    void everyConditionOperatorWithPlainScriptAndPathValues() {
        // Each row holds left path, operator, right value and expected result. Right values mix
        // quoted literals, <%...%> scripts and #{...} paths so every value form passes through
        // genScript; for example, $data.n >= #{$data.n} compares 2 with 2 and yields true.
        String[][] rows = {
            {"$data.n", "=", "2", "true"},
            {"$data.n", "<>", "2", "false"},
            {"$data.n", ">", "<%1 + 0%>", "true"},
            {"$data.n", ">=", "#{$data.n}", "true"},
            {"$data.n", "<", "2", "false"},
            {"$data.n", "<=", "1", "false"},
            {"$data.n", "in", "[1,2]", "true"},
            {"$data.n", "not in", "#{$data.list}", "false"},
            {"$data.s", "CONTAINS", "'bc'", "true"},
            {"$data.s", "NOT_CONTAINS", "<%'x'%>", "true"},
            {"$data.s", "STARTS_WITH", "'ab'", "true"},
            {"$data.s", "NOT_STARTS_WITH", "'ab'", "false"},
            {"$data.s", "ENDS_WITH", "#{$data.tail}", "true"},
            {"$data.s", "NOT_ENDS_WITH", "'x'", "true"},
            {"$data.nul", "IS_NULL", "", "true"},
            {"$data.s", "IS_NOT_NULL", "", "true"},
        };
        for (String[] row : rows) {
            // Generation and evaluation each get their own fresh context, so nothing carries over
            // between rows.
            String script = KemConditionUtil.genScript(row[0], row[1], row[2], false, ctx());
            assertEquals(Boolean.valueOf(row[3]), KemScript.eval(script, ctx()), row[1] + ": " + script);
        }
    }

    @Test
    void scriptsReadPathsCallsAssignmentsBranchesReturnAndThrow() {
        // Kept in a variable because the assignment to $data.a.b must still be visible after the
        // script returns.
        HashMap<String, Object> ctx = ctx();
        // $data.list[1] is 2, so $data.a.b becomes 20. The missing path read through ?. is null
        // and substring(1, 3) of abcd is bc, so total becomes 21. That is not over 100, so the
        // result is ABCD followed by 21, and the trailing 'never' line checks that return ends the
        // script.
        String script = "var total = 0\n"
                + "$data.a.b = $data.list[1] * 10;\n"
                + "if ($data.missing?.x is null && $data.s.substring(1, 3) == 'bc') {\n"
                + "  total = $data.a.b + 1\n"
                + "} else {\n"
                + "  total = -1\n"
                + "}\n"
                + "if (total > 100) return 'big' else return $data.s.toUpperCase() + total\n"
                + "'never'";
        assertEquals("ABCD21", KemScript.eval(script, ctx));
        assertEquals(20, ((Map<?, ?>) ((Map<?, ?>) ctx.get("$data")).get("a")).get("b"));
        // Combines in, a negated in, contains and is null in one expression; each part holds for
        // DATA.
        assertEquals(true, KemScript.eval("2 in $data.list && !(3 in $data.list) && $data.list contains 1 && $data.nul is null", ctx));
        // Statements separated by a semicolon yield the value of the last one.
        assertEquals("abcd", KemScript.eval("$data.items[0].name; $data.s", ctx));

        RuntimeException thrown = assertThrows(RuntimeException.class, () -> KemScript.eval("if ($data.n > 1) throw 'too many: ' + $data.n", ctx()));
        assertTrue(thrown.getMessage().contains("too many: 2"), thrown.getMessage());
        thrown = assertThrows(RuntimeException.class, () -> KemScript.eval("nosuch + 1", ctx()));
        assertTrue(thrown.getMessage().contains("undefined variable 'nosuch'"), thrown.getMessage());
        // Without ?., stepping through a missing object raises an error instead of giving null.
        assertThrows(RuntimeException.class, () -> KemScript.eval("$data.missing.x", ctx()));
    }

    @Test
    void parameterValuesByPathLoopIndexScriptAndPlainText() {
        JsonNodeExt nodeIn = JsonNodeExt.of(JacksonUtil.readTree(DATA));
        // The loop list pairs an array path with the current index. With index 1,
        // #{$data.items.name} resolves to the second item's name, and a script reads the same
        // index as $index.$data_items.
        LinkedList<Pair<String, Integer>> loop = new LinkedList<>();
        loop.add(new Pair<>("$data.items", 1));
        assertEquals("i1", KemExprUtil.eval("#{$data.items.name}", nodeIn, null, loop));
        // A path to a missing object gives null here rather than an error.
        assertNull(KemExprUtil.eval("#{$data.missing.name}", nodeIn, null, null));
        assertEquals("i1!", KemExprUtil.eval("<%$data.items[$index.$data_items].name + '!'%>", nodeIn, null, loop));
        // Text without markers comes back unchanged, while [1,2] is parsed into a list.
        assertEquals("plain", KemExprUtil.eval("plain", nodeIn, null, null));
        assertEquals(List.of(1, 2), KemExprUtil.eval("[1,2]", nodeIn, null, null));
    }

    @Test
    void messageTemplatesAreFilledByFormat() {
        long ds = KemTestSupport.dataSource("DS_FMT", "self", 0);
        long ev = KemTestSupport.event("EV_FMT", EventType.SDK.getCode(), ds);
        SubscribeInfo info = new SubscribeInfo(ID.genLongId(), 1L, "SUB_FMT",
                new Event(ev, "EV_FMT", ds, EventType.SDK, new JsonHashMap()), new Date());
        // ${...} placeholders are evaluated as scripts: $data.n + 1 gives 3, a list prints as [1,
        // 2], a null prints as nothing, and ${'{'} emits a literal brace so the text {x} survives.
        String config = "{\"targetType\":\"msg\",\"msg_channel\":\"email\",\"msg_user\":[1],"
                + "\"msg_title\":\"${$event.number}: ${$data.s}\",\"msg_content\":\"${$data.n + 1} of ${$data.list}${$data.nul}, ${'{'}x}\"}";
        TargetResult result = TargetHandle.handle(JsonNodeExt.of(JacksonUtil.readTree(config)), JsonNodeExt.of(JacksonUtil.readTree(DATA)), null, info);
        // The built message is read from the target's input data under the key message.
        KemMessageInfo message = (KemMessageInfo) result.getInput().getData().get("message");
        assertEquals("EV_FMT: abcd", message.getMessageTitle().getLocaleValue());
        assertEquals("3 of [1, 2], {x}", message.getMessageContent().getLocaleValue());
    }
}
