/*
 * Delivers one subscription event to a configured target: a REST API, an MQ topic, a service flow,
 * a platform message, a script, a webhook or a PBC flow, chosen by the "targetType" text of the
 * target configuration. Each constant's doHandle forwards to a private static handler that builds
 * the target's input from the incoming node (nodeIn) and the SubscribeInfo, invokes the target and
 * records status, output or exception in a TargetResult. Every handler also writes the input it
 * built into the result's input data, so the data sent is kept with the outcome. The builders
 * getBody, getHeader and getQueryString turn configured parameter rows into maps, evaluating
 * string values as expressions through KemExprUtil. Paths that run scripts reset SqlRuntime's
 * current value to null afterwards.
 */
package kd.isc.kem.core.subscribe.handler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.permission.util.PhoneValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.Pair;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.script.feature.sql.SqlRuntime;
import kd.isc.kem.common.encrypt.EncryptModel;
import kd.isc.kem.common.encrypt.KemEncryptType;
import kd.isc.kem.common.encrypt.KemSignEncryptHelper;
import kd.isc.kem.common.encrypt.KemSignType;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.model.KemMessageInfo;
import kd.isc.kem.common.spi.KemSpiHelper;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.common.util.HttpUtil;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.KHashMap;
import kd.isc.kem.common.util.KemJsonNodeType;
import kd.isc.kem.common.util.MapSorter;
import kd.isc.kem.common.util.SerializationUtils;
import kd.isc.kem.common.util.StringUtil;
import kd.isc.kem.common.util.TimeLimiterHelper;
import kd.isc.kem.core.datasource.helper.IscApiHelper;
import kd.isc.kem.core.datasource.helper.IscMQHelper;
import kd.isc.kem.core.datasource.helper.IscServiceFlowHelper;
import kd.isc.kem.core.datasource.helper.MessageHelper;
import kd.isc.kem.core.exception.KemCoreError;
import kd.isc.kem.core.script.KemExprUtil;
import kd.isc.kem.core.script.KemScript;
import kd.isc.kem.core.script.ScriptUsageScene;
import kd.isc.kem.core.subscribe.model.JsonNodeExt;
import kd.isc.kem.core.subscribe.model.ServiceFlowModel;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.TargetResult;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

import org.hibernate.validator.internal.constraintvalidators.hv.EmailValidator;

/**
 * Each constant carries the code that getTargetHandle matches against the configuration's
 * "targetType"; none of the seven doHandle bodies uses the TargetRetryModel argument.
 */
public enum TargetHandle {
    API("restapi") {
        @Override
        public TargetResult doHandle(JsonNodeExt targetConfig, JsonNodeExt nodeIn, TargetRetryModel model, SubscribeInfo info) {
            return TargetHandle.apiHandle(targetConfig, nodeIn, info);
        }
    },
    MQ("mq") {
        @Override
        public TargetResult doHandle(JsonNodeExt targetConfig, JsonNodeExt nodeIn, TargetRetryModel model, SubscribeInfo info) {
            return TargetHandle.mqHandle(targetConfig, nodeIn, info);
        }
    },
    ISC_SF("iscsf") {
        @Override
        TargetResult doHandle(JsonNodeExt targetConfig, JsonNodeExt nodeIn, TargetRetryModel model, SubscribeInfo info) {
            return TargetHandle.iscSfHandle(targetConfig, nodeIn, info);
        }
    },
    MSG("msg") {
        @Override
        TargetResult doHandle(JsonNodeExt targetConfig, JsonNodeExt nodeIn, TargetRetryModel model, SubscribeInfo info) {
            return TargetHandle.msgHandle(targetConfig, nodeIn, info);
        }
    },
    ISC_SCRIPT("script") {
        @Override
        TargetResult doHandle(JsonNodeExt targetConfig, JsonNodeExt nodeIn, TargetRetryModel model, SubscribeInfo info) {
            return TargetHandle.scriptHandle(targetConfig, nodeIn, info);
        }
    },
    WEB_HOOK("webhook") {
        @Override
        TargetResult doHandle(JsonNodeExt targetConfig, JsonNodeExt nodeIn, TargetRetryModel model, SubscribeInfo info) {
            return TargetHandle.webhookHandle(targetConfig, nodeIn, info);
        }
    },
    PBC("pbc") {
        @Override
        TargetResult doHandle(JsonNodeExt targetConfig, JsonNodeExt nodeIn, TargetRetryModel model, SubscribeInfo info) {
            // PBC is the only handler that receives neither the model nor the SubscribeInfo; it
            // needs only the event data and the flow id.
            return TargetHandle.pbcHandle(targetConfig, nodeIn);
        }
    };

    /**
     * The three $ names are the script-context keys under which apiHandle exposes its header, body
     * and query-string maps, so a configured script can change them before the call is made.
     */
    public static final String $_QUERY_STRING = "$queryString";
    public static final String $_BODY = "$body";
    public static final String $_HEADER = "$header";
    /**
     * Key under which scriptHandle and webhookHandle record the event data they started from.
     */
    public static final String ORIGINAL_DATA = "originalData";
    public static final String KEM_LOG_DETAIL = "kem_log_detail";
    public static final String ENCRYPT = "encrypt";
    /**
     * HTTP header names that webhookHandle fills with the signature, nonce, timestamp and
     * encryption IV.
     */
    public static final String X_KEM_SIGNATURE = "x-kem-signature";
    public static final String X_KEM_REQUEST_NONCE = "x-kem-request-nonce";
    public static final String X_KEM_REQUEST_TIMESTAMP = "x-kem-request-timestamp";
    public static final String X_KEM_ENCRYPT_IV = "x-kem-encrypt-iv";
    /**
     * Configuration keys for the webhook's signing and encryption settings; webhookHandle reads
     * SIGN_TYPE through the constant and the others through equal literal strings, so changing a
     * value here changes only the SIGN_TYPE lookup.
     */
    public static final String SIGN_SEC_KY = "signsecretkey";
    public static final String SIGN_TYPE = "signtype";
    public static final String ENCRYPT_SEC_KY = "encryptsecretkey";
    public static final String ENCRYPT_TYPE = "encrypttype";
    public static final String PARAM_NAME = "paramName";
    public static final String PARAM_VALUE = "paramValue";

    /**
     * Matched by exact, case-sensitive comparison against the "targetType" text.
     */
    private final String code;

    /**
     * Contract for every constant: return a TargetResult for nodeIn whose status tells success;
     * each handler catches its own exceptions into the result instead of throwing.
     */
    abstract TargetResult doHandle(JsonNodeExt targetConfig, JsonNodeExt nodeIn, TargetRetryModel model, SubscribeInfo info);

    TargetHandle(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Any exception from resolving the target type or from the handler, such as an unsupported
     * type code, is turned into a failed TargetResult, so callers always get a result back instead
     * of an exception.
     */
    public static TargetResult handle(JsonNodeExt targetConfig, JsonNodeExt nodeIn, TargetRetryModel model, SubscribeInfo info) {
        try {
            return getTargetHandle(targetConfig.get("targetType").asText()).doHandle(targetConfig, nodeIn, model, info);
        } catch (Exception e) {
            TargetResult targetResult = new TargetResult(nodeIn);
            targetResult.setStatus(false);
            targetResult.setException(e);
            return targetResult;
        }
    }

    /**
     * Linear scan over the seven constants; for example "restapi" resolves to API, while "RestApi"
     * or an unknown code throws a KemException naming that code.
     */
    public static TargetHandle getTargetHandle(final String code) {
        return Arrays.stream(values()).filter(it -> it.code.equals(code)).findFirst()
                .orElseThrow(() -> new KemException(KemCoreError.CoreError, "target type code “" + code + "”" + " does not supported"));
    }

    /**
     * Builds header, body and query-string maps from the configured rows, lets an optional script
     * change them, calls the referenced web API under a timeout, then checks an optional assertion
     * against the response.
     */
    private static TargetResult apiHandle(JsonNodeExt targetConfig, JsonNodeExt nodeIn, SubscribeInfo info) {
        TargetResult targetResult = new TargetResult(nodeIn);
        JsonNode jsonNode = nodeIn.getJsonNode();
        // The three maps start empty so that the input record written after the try block holds
        // something even when building fails early.
        HashMap<String, Object> body = new HashMap<>(16);
        HashMap<String, Object> header = new HashMap<>(16);
        HashMap<String, Object> queryString = new HashMap<>(16);
        try {
            List<JsonNodeExt> bodyParams = toList(targetConfig.withArray("body"));
            List<JsonNodeExt> reqHeaders = toList(targetConfig.withArray("header"));
            List<JsonNodeExt> urlParams = toList(targetConfig.withArray("queryString"));
            header = getHeader(reqHeaders, nodeIn, info);
            body = getBody(bodyParams, nodeIn, info);
            queryString = getQueryString(urlParams, nodeIn, info);
            // The event data as a map is the base of the script context, and KemScript.getCtx adds
            // subscription details to it.
            Map<String, Object> cloneMap = getMapByJsonNode(jsonNode);
            HashMap<String, Object> ctx = KemScript.getCtx(cloneMap, info);
            // The maps are put into the context as they are, so a script that changes $body,
            // $header or $queryString changes the very maps used for the call and recorded in the
            // result.
            ctx.put("$header", header);
            ctx.put("$body", body);
            ctx.put("$queryString", queryString);
            String script = targetConfig.get("script").asText();
            if (!StringUtil.isBlank(script)) {
                try {
                    // Extra functions of the Script scene are added only when a script is present,
                    // and only for this evaluation.
                    ctx.putAll(ScriptUsageScene.Script.extFunctions());
                    KemScript.eval(script, ctx);
                } catch (Exception e) {
                    // Any script failure is rethrown as a ScriptError with a localized message,
                    // which the outer catch turns into a failed result.
                    throw new KemException(e, KemCoreError.ScriptError, ResManager.loadKDString("赋值脚本执行错误：", "TargetHandle_2", "isc-kem-core", new Object[0]));
                } finally {
                    // Runs whether the script succeeded or threw, so the current SQL runtime does
                    // not stay set on this thread after the script.
                    SqlRuntime.setCurrent(null);
                }
            }
            long targetId = targetConfig.get("targetId").asLong();
            // The API record is loaded from cache by targetId with only its "number" field, which
            // is the key IscApiHelper.invokeApi uses.
            DynamicObject api = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(targetId), "isc_apic_webapi", "number");
            // The call receives the maps returned by getNewHashMap, which are never null, rather
            // than the maps exposed to the script.
            Map<String, Object> bodyMap = getNewHashMap(body);
            Map<String, Object> headerMap = getNewHashMap(header);
            Map<String, Object> queryStringMap = getNewHashMap(queryString);
            Callable<Object> callable = () -> IscApiHelper.invokeApi(api.getString("number"), bodyMap, headerMap,
                    queryStringMap, targetConfig.get("actiondatasourceid").asText());
            // The call is bounded by the web-API timeout from TimeLimiterHelper in seconds; how a
            // timeout is reported is up to that helper, and any exception it throws makes the
            // result fail.
            Object output = TimeLimiterHelper.callTargetWithTimeout(callable, TimeLimiterHelper.getTargetWebapiTimeoutSeconds(), TimeUnit.SECONDS);
            targetResult.setOutput(output);
            // The response is exposed as $result for the assertion; a String response is parsed as
            // a JSON object, other values are converted, and null gives an empty map.
            ctx.put("$result", getMapByObject(output));
            // Output is already set at this point, so a failing assertion yields a result with
            // status false that still carries the API output.
            checkAssert(targetConfig.get("assertion").asText(), getNewHashMap(ctx));
            targetResult.setStatus(true);
        } catch (Exception e) {
            targetResult.setStatus(false);
            targetResult.setException(e);
        }
        // Recorded after the try block, so on failure the result holds whatever maps were built,
        // possibly still the empty initial ones.
        targetResult.getInput().getData().set("body", body).set("header", header).set("queryString", queryString);
        return targetResult;
    }

    /**
     * Builds a message body from the configured "body" rows, serializes it to JSON and sends it to
     * the MQ publisher record given by targetId; the id returned by the send becomes the output.
     */
    private static TargetResult mqHandle(JsonNodeExt targetConfig, JsonNodeExt nodeIn, SubscribeInfo info) {
        TargetResult targetResult = new TargetResult(nodeIn);
        // Stays null when loading the publisher fails before the body is built, and is recorded as
        // "message" in either case.
        Object input = null;
        try {
            long targetId = targetConfig.get("targetId").asLong();
            DynamicObject publishTopic = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(targetId), "isc_mq_publisher");
            input = getBody(toList(targetConfig.withArray("body")), nodeIn, info);
            long id = IscMQHelper.send(publishTopic, JacksonUtil.writeValueAsString(input));
            targetResult.setStatus(true);
            targetResult.setOutput(id);
        } catch (Exception e) {
            targetResult.setStatus(false);
            targetResult.setException(e);
        }
        targetResult.getInput().getData().set("message", input);
        return targetResult;
    }

    /**
     * Builds a KemMessageInfo with title and content rendered from templates, resolves receivers
     * either as platform user ids or as external phone numbers or e-mail addresses, attaches a
     * link to the log detail form and sends it through MessageHelper.
     */
    private static TargetResult msgHandle(JsonNodeExt targetConfig, JsonNodeExt nodeIn, SubscribeInfo info) {
        TargetResult targetResult = new TargetResult(nodeIn);
        KemMessageInfo message = null;
        HashMap<String, Object> ctx = null;
        try {
            String msgChannel = targetConfig.get("msg_channel").asText();
            String msgTitle = targetConfig.get("msg_title").asText();
            String msgContent = targetConfig.get("msg_content").asText();
            message = new KemMessageInfo();
            // The tag joins a localized prefix with the subscription number and passes it through
            // the platform trim helper with 50, while the sender name joins the same prefix with
            // the subscription instance id.
            message.setMessageTag(new LocaleString(kd.isc.iscb.util.misc.StringUtil.trim(ResManager.loadKDString("[KEM]", "TargetHandle_1", "isc-kem-core", new Object[0]) + info.getSubNumber(), 50)));
            message.setMessageSenderName(new LocaleString(ResManager.loadKDString("[KEM]", "TargetHandle_1", "isc-kem-core", new Object[0]) + info.getSubInstanceId()));
            message.setSource("KEM");
            message.setEntityNumber("kem_subscribe");
            message.setBizDataId(info.getSubInstanceId());
            message.setNestAppid("KEM");
            // The notify type is the configured channel; for external receivers only "sms" and
            // "email" are accepted further down.
            message.setNotifyType(msgChannel);
            Map<String, Object> cloneMap = getMapByJsonNode(nodeIn.getJsonNode());
            ctx = KemScript.getCtx(cloneMap, info);
            // Title and content are Format templates filled from the event data and subscription
            // context; a blank template yields an empty string.
            message.setMessageTitle(new LocaleString(format(msgTitle, ctx)));
            message.setMessageContent(new LocaleString(format(msgContent, ctx)));
            // A missing "msg_user_type" defaults to "0", platform users by id.
            String msgUserType = targetConfig.orElse("msg_user_type", new TextNode("0")).asText();
            if ("0".equals(msgUserType)) {
                // receivers are platform users given by id
                Set<Long> userIds = new HashSet<>(8);
                // Fixed ids come from "msg_user" and more come from the "param_user" expressions;
                // the set removes duplicates, so msg_user [1001, 1002] plus an expression giving
                // 1002 sends to two users.
                ArrayNode msgUser = targetConfig.withArray("msg_user");
                if (msgUser != null) {
                    msgUser.elements().forEachRemaining(node -> userIds.add(node.asLong()));
                }
                String paramUser = targetConfig.orElse("param_user", new TextNode(null)).asText();
                Set<Long> userSet = getParamUser(paramUser, nodeIn.getJsonNode(), info, Long.class, null, ResManager.loadKDString("接收人变量：", "TargetHandle_4", "isc-kem-core", new Object[0]));
                userIds.addAll(userSet);
                message.setUserIds(new ArrayList<>(userIds));
            } else if ("1".equals(msgUserType)) {
                // receivers are external phone numbers or e-mail addresses
                String paramUserExt = targetConfig.orElse("param_user_ext", new TextNode(null)).asText();
                // Passing the notify type makes getParamUser validate each evaluated value as a
                // phone number for sms or an e-mail address for email.
                Set<String> set = getParamUser(paramUserExt, nodeIn.getJsonNode(), info, String.class, message.getNotifyType(), ResManager.loadKDString("接收人变量：", "TargetHandle_4", "isc-kem-core", new Object[0]));
                String msgUserExt = targetConfig.orElse("msg_user_ext", new TextNode(null)).asText();
                Map<String, Object> param;
                // Fixed receivers from "msg_user_ext" are merged into the evaluated ones: the
                // "userphone" values for sms, the "useremail" values for email; the list goes into
                // params under "phone" or "email".
                if ("sms".equals(message.getNotifyType())) {
                    param = new HashMap<>(1);
                    set.addAll(getPhoneOrEmail("userphone", msgUserExt, message.getNotifyType()));
                    param.put("phone", new ArrayList<>(set));
                } else if ("email".equals(message.getNotifyType())) {
                    param = new HashMap<>(1);
                    set.addAll(getPhoneOrEmail("useremail", msgUserExt, message.getNotifyType()));
                    param.put("email", new ArrayList<>(set));
                } else {
                    throw new KemException(KemCoreError.CoreError, "NotifyType: " + message.getNotifyType() + " not supported non-Ierp user.");
                }
                message.setParams(param);
                // User ids are cleared because external receivers are carried only in params.
                message.setUserIds(null);
            } else {
                // Any user type other than "0" or "1" fails the delivery.
                throw new KemException(KemCoreError.CoreError, "msg_user_type: " + msgUserType + " not supported.");
            }
            // The content link opens the log detail form for this subscription instance.
            message.setContentUrl(getUrlInfo(info.getSubInstanceId(), true));
            Map<String, Object> msgResult = MessageHelper.sendMessage(message);
            // A missing or unconvertible "success" counts as false, and the whole response map
            // then becomes the exception text, so the result fails with the sender's reply
            // recorded.
            Boolean status = (Boolean) ObjectConverter.convert(msgResult.get("success"), Boolean.class, false);
            if (status) {
                targetResult.setStatus(true);
                targetResult.setOutput(msgResult);
            } else {
                throw new KemException(KemCoreError.CoreError, msgResult.toString());
            }
        } catch (Exception e) {
            targetResult.setStatus(false);
            targetResult.setException(e);
        }
        // The message object is recorded even on failure, holding whatever fields were set before
        // the error, or null if nothing was built.
        targetResult.getInput().getData().set("message", message);
        return targetResult;
    }

    /**
     * msgUserExt must be a JSON array; findValuesAsText collects every value of fieldName found
     * anywhere in the tree, and blank ones are dropped, so [{"userphone":"a"},{"userphone":""}]
     * gives {"a"}.
     */
    private static Set<String> getPhoneOrEmail(String fieldName, String msgUserExt, String notifyType) {
        if (StringUtil.isBlank(msgUserExt)) {
            // A blank configuration means no fixed receivers, and the empty set is returned before
            // any parsing.
            return Collections.emptySet();
        }
        ArrayNode arrayNode = (ArrayNode) JacksonUtil.readTree(msgUserExt);
        return arrayNode.findValuesAsText(fieldName).stream().filter(StringUtils::isNotBlank).collect(Collectors.toSet());
    }

    /**
     * Splits paramUser on commas and evaluates each piece as a script against the event data,
     * converting each result to clz; an expression therefore cannot itself contain a comma.
     */
    private static <T> Set<T> getParamUser(String paramUser, JsonNode node, SubscribeInfo info, Class<T> clz, String notifyType, String title) {
        Set<T> set = new HashSet<>(8);
        if (StringUtil.isBlank(paramUser)) {
            return set;
        }
        String[] scriptUsers = paramUser.split(",");
        Map<String, Object> data = JacksonUtil.convertValue(node, new TypeReference<HashMap<String, Object>>() {
        });
        HashMap<String, Object> ctx = KemScript.getCtx(data, info);
        for (String scriptUser : scriptUsers) {
            // Empty pieces are skipped, so "a,,b" evaluates only a and b.
            if (!StringUtil.isBlank(scriptUser)) {
                try {
                    // Each expression gets its own clone of the context, so one expression cannot
                    // change what the next one sees.
                    Object eval = KemScript.eval(scriptUser, SerializationUtils.clone(ctx));
                    T value = (T) ObjectConverter.convert(eval, clz, true);
                    // A null result adds no receiver, so an expression that yields nothing is not
                    // an error.
                    if (value != null) {
                        // Format checks apply only to String receivers and only for the sms and
                        // email channels; user ids are taken as converted.
                        if (String.class == clz) {
                            if ("sms".equals(notifyType)) {
                                new PhoneValidator(value.toString(), false).check();
                            } else if ("email".equals(notifyType) && !new EmailValidator().isValid(value.toString(), null)) {
                                throw new KDBizException("not a well-formed email address");
                            }
                        }
                        set.add(value);
                    }
                } catch (Exception e) {
                    // Any failure in evaluation, conversion or validation stops the whole lookup
                    // and names the offending expression after the title.
                    throw new KemException(e, KemCoreError.CoreError, title + scriptUser + "， Illegal parameters.");
                }
            }
        }
        return set;
    }

    /**
     * Runs the configured script against the event data plus subscription context, with the
     * Script_Service functions added, and takes its return value as the output.
     */
    private static TargetResult scriptHandle(JsonNodeExt targetConfig, JsonNodeExt nodeIn, SubscribeInfo info) {
        TargetResult targetResult = new TargetResult(nodeIn);
        // Stays null if the failure happens before the event data is converted, and is recorded as
        // originalData either way.
        HashMap<String, Object> cloneMap = null;
        try {
            String script = targetConfig.get("script").asText();
            cloneMap = getMapByJsonNode(nodeIn.getJsonNode());
            HashMap<String, Object> ctx = KemScript.getCtx(cloneMap, info);
            ctx.putAll(ScriptUsageScene.Script_Service.extFunctions());
            Object result = KemScript.eval(script, ctx);
            targetResult.setStatus(true);
            targetResult.setOutput(result);
        } catch (Exception e) {
            targetResult.setStatus(false);
            targetResult.setException(e);
        } finally {
            // Clears the current SQL runtime whether the script succeeded or threw.
            SqlRuntime.setCurrent(null);
        }
        targetResult.getInput().getData().set(ORIGINAL_DATA, cloneMap);
        return targetResult;
    }

    /**
     * POSTs a JSON envelope of the event to the configured URL, optionally encrypting it and then
     * signing the exact string sent, and checks an optional assertion against the parsed response.
     */
    private static TargetResult webhookHandle(JsonNodeExt targetConfig, JsonNodeExt nodeIn, SubscribeInfo info) {
        TargetResult targetResult = new TargetResult(nodeIn);
        Map<String, Object> inputData = null;
        String signBody = null;
        String payload = null;
        HashMap<String, Object> header = null;
        try {
            String url = targetConfig.get("url").asText();
            HashMap<String, Object> data = getMapByJsonNode(nodeIn.getJsonNode());
            // The entity number and operation are removed from the data so they appear once at the
            // top of the envelope, next to the event number and the subscription instance id as
            // msgId.
            inputData = KHashMap.create().set("entityNumber", data.remove("_$ENTITY_NUMBER")).set("operation", data.remove("_$OPERATION")).set("data", data).set("eventNumber", info.getEvent().getEventNumber()).set("msgId", info.getSubInstanceId());
            // Nested keys are sorted before serializing, so the same data always gives the same
            // payload string for encryption and signing.
            payload = JacksonUtil.writeValueAsString2(MapSorter.sortNestedMapByKey(inputData));
            header = new HashMap<>(4);
            String encryptTypeCode = targetConfig.orElse("encrypttype", new TextNode(null)).asText();
            // Encryption runs only when a type is set and is not "0"; the payload is then replaced
            // by {"encrypt": ciphertext} and the IV travels in a header.
            if (StringUtil.isNotBlank(encryptTypeCode) && !"0".equals(encryptTypeCode.trim())) {
                String encryptKey = targetConfig.get("encryptsecretkey").asText();
                if (StringUtil.isBlank(encryptKey)) {
                    throw new KemException(KemCoreError.CoreError, "encrypt_key is empty");
                }
                KemEncryptType encryptType = KemEncryptType.getEncryptType(encryptTypeCode);
                EncryptModel<String, String> encryptModel = encryptType.encryptBase64(payload, KemSignEncryptHelper.decode(encryptKey));
                header.put(X_KEM_ENCRYPT_IV, encryptModel.getIv());
                payload = JacksonUtil.writeValueAsString2(KHashMap.create().set(ENCRYPT, encryptModel.getEncrypt()));
            }
            // A missing sign type defaults to the unsigned code, so signing is opt-in.
            String signTypeCode = targetConfig.orElseGet(SIGN_TYPE, () -> new TextNode(KemSignType.UNSIGN.getCode())).asText();
            KemSignType signType = KemSignType.getSignType(signTypeCode);
            if (KemSignType.UNSIGN != signType) {
                String signKey = targetConfig.orElse("signsecretkey", new TextNode(null)).asText();
                if (StringUtil.isBlank(signKey)) {
                    throw new KemException(KemCoreError.CoreError, signType + " sign_key must not be null");
                }
                // Signing comes after encryption, so the signature covers the string actually
                // posted, together with a fresh millisecond timestamp and a random UUID nonce.
                String timestamp = String.valueOf(System.currentTimeMillis());
                String nonce = UUID.randomUUID().toString();
                // signBody stays null when no signature is made, which shows in the recorded
                // input.
                signBody = payload;
                String sha256Sign = signType.sign(KemSignEncryptHelper.decode(signKey), timestamp, nonce, signBody);
                header.put(X_KEM_REQUEST_TIMESTAMP, timestamp);
                header.put(X_KEM_REQUEST_NONCE, nonce);
                header.put(X_KEM_SIGNATURE, sha256Sign);
            }
            String result = HttpUtil.postData(url, payload, getNewHashMap(header));
            // The response text is parsed as JSON and becomes the output before the assertion
            // runs, so a failing assertion still leaves the output on the result.
            JsonNode output = JacksonUtil.readTree(result);
            targetResult.setOutput(output);
            // The assertion context is built from a clone of the data after the two removed keys,
            // and the response is exposed as $result.
            HashMap<String, Object> ctx = KemScript.getCtx(SerializationUtils.clone(data), info);
            ctx.put("$result", JacksonUtil.treeToValue(output, Object.class));
            checkAssert(targetConfig.orElse("request_script", new TextNode(null)).asText(), getNewHashMap(ctx));
            targetResult.setStatus(true);
        } catch (Exception e) {
            targetResult.setStatus(false);
            targetResult.setException(e);
        }
        // Records the payload and headers as sent, the signed string and the unencrypted envelope;
        // fields not reached before a failure stay null.
        targetResult.getInput().getData().set("requestBody", payload).set("requestHeader", header).set("signBody", signBody).set(ORIGINAL_DATA, inputData);
        return targetResult;
    }

    /**
     * Starts the PBC flow named by "pbc_flow" with the event data as parameters and takes the
     * returned job id as the output.
     */
    private static TargetResult pbcHandle(JsonNodeExt targetConfig, JsonNodeExt nodeIn) {
        TargetResult targetResult = new TargetResult(nodeIn);
        JsonNode jsonNode = nodeIn.getJsonNode();
        Map<String, Object> params = new HashMap<>(16);
        try {
            long defineId = targetConfig.get("pbc_flow").asLong();
            HashMap<String, Object> data = getMapByJsonNode(jsonNode);
            // params keeps its own copy of the event data for the input record, apart from the map
            // handed to the flow.
            params.putAll(data);
            long jobId = KemSpiHelper.getPbcFlowSpi().start(defineId, getNewHashMap(data));
            targetResult.setStatus(true);
            targetResult.setOutput(jobId);
        } catch (Exception e) {
            targetResult.setStatus(false);
            targetResult.setException(e);
        }
        targetResult.getInput().getData().set("params", params);
        return targetResult;
    }

    /**
     * Renders script as a Format template over a clone of ctx; blank templates give "" without
     * parsing.
     */
    private static String format(String script, HashMap<String, Object> ctx) {
        if (StringUtil.isBlank(script)) {
            return "";
        }
        Format format = Format.parse(script, new HashMap<>(1));
        return format.translate(SerializationUtils.clone(ctx));
    }

    /**
     * Builds "<domain>?#/dform?formId=kem_log_detail&Id=<pkId>", for example ending in "&Id=42"
     * for pkId 42.
     */
    private static String getUrlInfo(long pkId, boolean isModal) {
        StringBuilder url = new StringBuilder();
        String domain = UrlService.getDomainContextUrl();
        url.append(domain).append("?#/dform?formId=").append(KEM_LOG_DETAIL).append("&Id=").append(pkId);
        return url.toString();
    }

    /**
     * Wraps each array element in JsonNodeExt; null or empty input returns an immutable empty
     * list, so callers must not add to it.
     */
    protected static List<JsonNodeExt> toList(ArrayNode arrayNode) {
        if (arrayNode == null || arrayNode.isEmpty()) {
            return Collections.emptyList();
        }
        List<JsonNodeExt> list = new ArrayList<>(arrayNode.size());
        arrayNode.elements().forEachRemaining(element -> list.add(JsonNodeExt.of(element)));
        return list;
    }

    /**
     * Checks that the service flow definition is enabled, builds parameters from "paramEntry",
     * lets an optional script change them through $param, then invokes the released version of the
     * flow.
     */
    private static TargetResult iscSfHandle(JsonNodeExt targetConfig, JsonNodeExt nodeIn, SubscribeInfo info) {
        TargetResult targetResult = new TargetResult(nodeIn);
        JsonNode jsonNode = nodeIn.getJsonNode();
        HashMap<String, Object> params = new HashMap<>(16);
        try {
            long defineId = targetConfig.get("service_flow").asLong();
            IscServiceFlowHelper.checkServiceFlowEnabled(defineId);
            List<JsonNodeExt> paramEntry = toList(targetConfig.withArray("paramEntry"));
            params = getBody(paramEntry, nodeIn, info);
            String script = targetConfig.get("script").asText();
            if (!StringUtil.isBlank(script)) {
                HashMap<String, Object> ctx = KemScript.getCtx(getMapByJsonNode(jsonNode), info);
                // params is exposed by reference, so script changes reach both the invocation and
                // the recorded input.
                ctx.put("$param", params);
                ctx.putAll(ScriptUsageScene.Script.extFunctions());
                KemScript.eval(script, ctx);
            }
            // The definition id from the configuration is mapped to its released flow id, which is
            // what invokeSf takes.
            long flowId = ServiceFlowParser.findReleasedFlowId(defineId);
            ServiceFlowModel serviceFlowModel = new ServiceFlowModel();
            // "no_proc_inst" and "asyn" set whether a process instance is created and whether the
            // call is asynchronous.
            serviceFlowModel.setNoProcInst(targetConfig.get("no_proc_inst").asBoolean());
            serviceFlowModel.setAsync(targetConfig.get("asyn").asBoolean());
            Object output = IscServiceFlowHelper.invokeSf(flowId, getNewHashMap(params), serviceFlowModel);
            targetResult.setStatus(true);
            targetResult.setOutput(output);
        } catch (Exception e) {
            targetResult.setStatus(false);
            targetResult.setException(e);
        } finally {
            // Runs after every attempt, even when no script was configured.
            SqlRuntime.setCurrent(null);
        }
        targetResult.getInput().getData().set("param", params);
        return targetResult;
    }

    /**
     * Runs the assertion script if one is set; its return value is ignored, so an assertion fails
     * only by throwing, and any exception becomes a ScriptError.
     */
    private static void checkAssert(String assertScript, HashMap<String, Object> ctx) {
        if (StringUtil.isNotBlank(assertScript)) {
            try {
                KemScript.eval(assertScript, ctx);
            } catch (Exception e) {
                throw new KemException(e, KemCoreError.ScriptError, ResManager.loadKDString("断言脚本执行错误：", "TargetHandle_3", "isc-kem-core", new Object[0]));
            }
        }
    }

    /**
     * Null gives an empty map; otherwise the map goes through SerializationUtils.clone.
     */
    private static HashMap<String, Object> getNewHashMap(HashMap<String, Object> map) {
        if (map == null) {
            return new HashMap<>(1);
        }
        return SerializationUtils.clone(map);
    }

    /**
     * A String is read as a JSON object and other values are converted by Jackson; null gives an
     * empty map, and a JSON string that is not an object makes the read throw.
     */
    public static HashMap<String, Object> getMapByObject(Object obj) {
        if (obj == null) {
            return new HashMap<>(1);
        }
        if (obj instanceof String) {
            return JacksonUtil.readValue((String) obj, new TypeReference<HashMap<String, Object>>() {
            });
        }
        return JacksonUtil.convertValue(obj, new TypeReference<HashMap<String, Object>>() {
        });
    }

    /**
     * A Java null or a JSON null node gives an empty map; other nodes must convert to an object
     * map.
     */
    public static HashMap<String, Object> getMapByJsonNode(JsonNode jsonNode) {
        if (jsonNode == null || (jsonNode instanceof NullNode)) {
            return new HashMap<>(1);
        }
        return JacksonUtil.convertValue(jsonNode, new TypeReference<HashMap<String, Object>>() {
        });
    }

    /**
     * Parameter rows form a tree through "parentId"; rows are grouped by parent and the build
     * starts from the root "0", so a row whose parent id matches no row's "Id" is never reached.
     */
    static HashMap<String, Object> getBody(List<JsonNodeExt> bodyParams, JsonNodeExt nodeIn, SubscribeInfo info) {
        if (CollectionUtil.isEmpty(bodyParams)) {
            return new HashMap<>(1);
        }
        // group parameter rows by parent so the tree can be built from the root "0"
        HashMap<String, List<JsonNodeExt>> listMap = bodyParams.stream().collect(Collectors.groupingBy(it -> it.get("parentId").asText(), HashMap::new, Collectors.toList()));
        // loopList holds (loop expression, index) pairs of the struct arrays being expanded,
        // innermost first, for expressions evaluated inside a loop.
        LinkedList<Pair<String, Integer>> loopList = new LinkedList<>();
        return getBody(listMap, "0", nodeIn, info, loopList);
    }

    /**
     * Builds the map for the rows under parentId: struct rows recurse into their children, other
     * rows take their evaluated value; a later row with the same paramName overwrites an earlier
     * one.
     */
    private static HashMap<String, Object> getBody(Map<String, List<JsonNodeExt>> listMap, String parentId, JsonNodeExt nodeIn, SubscribeInfo info, LinkedList<Pair<String, Integer>> loopList) {
        List<JsonNodeExt> nodeList = listMap.get(parentId);
        if (CollectionUtil.isEmpty(nodeList)) {
            return new HashMap<>(1);
        }
        HashMap<String, Object> result = new HashMap<>(nodeList.size());
        for (JsonNodeExt node : nodeList) {
            String paramType = node.get("paramType").asText();
            IscFieldType fieldType = IscFieldType.getIscTypeByTypeName(paramType);
            boolean isMul = node.get("isArray").asBoolean();
            Object value = null;
            JsonNodeExt paramValueExt = JsonNodeExt.of(node.get("paramValue"));
            Object paramValue = KemJsonNodeType.getValue(paramValueExt.getJsonNode());
            // A struct whose paramValue is not a string keeps a null value and builds no children.
            if (IscFieldType.STRUCT == fieldType) {
                String id = node.get("Id").asText();
                if (paramValue instanceof String) {
                    String valueExpr = (String) paramValue;
                    // A value not written as "#{...}" is not a loop source, so one child map is
                    // built from the rows under this row's Id.
                    if (!valueExpr.startsWith("#{") || !valueExpr.endsWith("}")) {
                        value = getBody(listMap, id, nodeIn, info, loopList);
                    } else {
                        Object val = getNodeValue(node.get("paramName").asText(), paramValueExt, nodeIn, info, loopList);
                        JsonNode jsonNode = JacksonUtil.valueToTree(val);
                        // A loop is built only when the expression yields a non-null value, the
                        // row is marked as array and the value converts to a JSON array; otherwise
                        // one child map is built.
                        if (val == null || !isMul || !(jsonNode instanceof ArrayNode)) {
                            value = getBody(listMap, id, nodeIn, info, loopList);
                        } else {
                            // build one child struct per array element, exposing the current loop index
                            ArrayNode arrayNode = (ArrayNode) jsonNode;
                            List<Object> list = new ArrayList<>(arrayNode.size());
                            // For "#{a.b}", start is 0 and end is 5, so the loop expression is "a.b".
                            int start = valueExpr.indexOf("#{");
                            int end = valueExpr.lastIndexOf('}');
                            String script = valueExpr.substring(start + 2, end);
                            for (int i = 0; i < arrayNode.size(); i++) {
                                // The pair is pushed to the front before building the children and
                                // removed in finally, so nested loops see the innermost index
                                // first and a failing child leaves no stale entry.
                                loopList.addFirst(new Pair(script, i));
                                try {
                                    list.add(getBody(listMap, id, nodeIn, info, loopList));
                                } finally {
                                    loopList.removeFirst();
                                }
                            }
                            value = list;
                        }
                    }
                }
                // An array row whose value is a single map becomes a one-element list, for example
                // {x:1} becomes [{x:1}], while a list built by the loop is kept as is.
                if (isMul && value != null && !(value instanceof Collection)) {
                    value = Collections.singletonList(value);
                }
                result.put(node.get("paramName").asText(), value);
            } else {
                value = getNodeValue(node.get("paramName").asText(), paramValueExt, nodeIn, info, loopList);
                result.put(node.get("paramName").asText(), value);
            }
        }
        return result;
    }

    /**
     * Only string values are evaluated as expressions with the event, subscription and loop
     * context; numbers, booleans and other values pass through unchanged.
     */
    private static Object getNodeValue(String paramName, JsonNodeExt nodeValue, JsonNodeExt nodeIn, SubscribeInfo info, LinkedList<Pair<String, Integer>> loopList) {
        if (nodeValue == null) {
            return null;
        }
        Object value = KemJsonNodeType.getValue(nodeValue.getJsonNode());
        if (value instanceof String) {
            try {
                value = KemExprUtil.eval((String) value, nodeIn, info, loopList);
            } catch (Exception e) {
                // A failed evaluation names the parameter and its raw value in the localized
                // message.
                throw new KemException(e, KemCoreError.CoreError, ResManager.loadKDString("参数 {0} 值 {1} 解析失败。", "TargetHandle_0", "isc-kem-core", new Object[0]), paramName, value);
            }
        }
        return value;
    }

    /**
     * Each header row's value is evaluated without loop context; no rows give an empty map, and
     * duplicate names keep the last row.
     */
    static HashMap<String, Object> getHeader(List<JsonNodeExt> reqHeaders, JsonNodeExt nodeIn, SubscribeInfo info) {
        if (CollectionUtil.isEmpty(reqHeaders)) {
            return new HashMap<>(16);
        }
        HashMap<String, Object> result = new HashMap<>(reqHeaders.size());
        for (JsonNodeExt it : reqHeaders) {
            result.put(it.get("paramName").asText(), getNodeValue(it.get("paramName").asText(), JsonNodeExt.of(it.get("paramValue")), nodeIn, info, null));
        }
        return result;
    }

    /**
     * Built the same way as the headers: one entry per row, evaluated without loop context, with
     * the last row winning on duplicate names.
     */
    static HashMap<String, Object> getQueryString(List<JsonNodeExt> urlParams, JsonNodeExt nodeIn, SubscribeInfo info) {
        if (CollectionUtil.isEmpty(urlParams)) {
            return new HashMap<>(16);
        }
        HashMap<String, Object> result = new HashMap<>(urlParams.size());
        for (JsonNodeExt it : urlParams) {
            result.put(it.get("paramName").asText(), getNodeValue(it.get("paramName").asText(), JsonNodeExt.of(it.get("paramValue")), nodeIn, info, null));
        }
        return result;
    }
}
