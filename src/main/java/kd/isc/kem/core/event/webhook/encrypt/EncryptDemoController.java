/*
 * Sample OpenAPI endpoint showing how a push receiver verifies a signature and decrypts the body
 * using a subscription's target settings. It finds the subscription by the "subNumber" query
 * parameter and parses the action config of its first target entry. When signing is configured, it
 * recomputes the signature from the timestamp and nonce headers and the serialized body, and
 * compares it with "x-kem-signature". When encryption is configured, it decrypts the "encrypt"
 * field with the IV header and returns the plaintext. Otherwise it echoes the body along with
 * status flags.
 */
package kd.isc.kem.core.event.webhook.encrypt;

import com.fasterxml.jackson.databind.node.TextNode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.kem.common.encrypt.KemEncryptType;
import kd.isc.kem.common.encrypt.KemSignEncryptHelper;
import kd.isc.kem.common.encrypt.KemSignType;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.KHashMap;
import kd.isc.kem.common.util.StringUtil;
import kd.isc.kem.core.subscribe.model.JsonNodeExt;
import kd.sdk.annotation.SdkInternal;

/**
 * 签名加解密示例接口：按订阅的目标配置校验kem推送请求的签名，并解密加密的请求数据
 */
@ApiController(value = "kem", desc = "签名加解密Demo")
@ApiMapping("/setest")
@SdkInternal
public class EncryptDemoController {

    @ApiPostMapping("/test")
    public CustomApiResult<Object> test(@ApiRequestBody(required = true) Map<String, Object> map) {
        String subNumber = ServiceApiContext.getRequest().getHttpQueryString().get("subNumber");
        // 1. 获取保存在 subscribe 对象中的配置信息，判断被调用的目标是否需要进行签名验证或解密
        DynamicObject sub = BusinessDataServiceHelper.loadSingleFromCache("kem_subscribe", new QFilter("number", "=", subNumber).toArray());
        DynamicObjectCollection targets = sub.getDynamicObjectCollection("target_entry");
        // Only the first target entry's configuration is consulted.
        String actionConfig = targets.get(0).getString("actionconfig_tag");
        JsonNodeExt targetConfig = JsonNodeExt.of(JacksonUtil.readTree(actionConfig));

        Map<String, Object> result = new HashMap<>(5);
        // Starts as "no sign" and is replaced only after a successful signature check.
        result.put("sign", "no sign");

        Map<String, String> reqHeader = ServiceApiContext.getRequest().getRequestHeaders();
        // 2. 判断是否需要进行签名验证
        String signTypeCode = targetConfig.orElseGet("signtype", () -> new TextNode(KemSignType.UNSIGN.getCode())).asText();
        if (!KemSignType.UNSIGN.getCode().equals(signTypeCode)) {
            String signKey = targetConfig.get("signsecretkey").asText();
            // 签名密钥是编码后保存的，需要先进行解码
            signKey = KemSignEncryptHelper.decode(signKey);
            String timestamp = reqHeader.get( "x-kem-request-timestamp");
            String nonce = reqHeader.get("x-kem-request-nonce");

            // The signature is computed over this re-serialized text of the parsed map, not over
            // the raw request bytes.
            String bodyString = JacksonUtil.writeValueAsString(map);

            // 示例计算签名，并进行校验
            String sign = KemSignType.getSignType(signTypeCode).sign(signKey, timestamp, nonce, bodyString);
            String orgSign = reqHeader.get("x-kem-signature");
            // On mismatch, the inputs used for the comparison are returned so the two sides can be
            // compared.
            if (!sign.equals(orgSign)) {
                return CustomApiResult.fail("sign error",
                        KHashMap.create()
                                .set("timestamp", timestamp)
                                .set("nonce", nonce)
                                .set("bodyString", bodyString)
                                .set("orgSign", orgSign)
                                .toString());
            }
            result.put("sign", "sign success");
        }

        // A missing "encrypttype" gives a null text, which the blank check below treats as
        // unencrypted, as it does "0".
        String encryptTypeCode = targetConfig.orElse("encrypttype", new TextNode(null)).asText();
        if (StringUtil.isNotBlank(encryptTypeCode) && !"0".equals(encryptTypeCode)) {
            Object obj = map.get("encrypt");
            if (obj == null) {
                return CustomApiResult.fail("encrypt error", "encrypt content null");
            }
            String iv = reqHeader.get("x-kem-encrypt-iv");

            try {
                // 3. 获取解密密钥，并进行解密
                String encryptKey = targetConfig.get("encryptsecretkey").asText();
                // 加密密钥是编码后保存的，需要先进行解码
                encryptKey = KemSignEncryptHelper.decode(encryptKey);
                // Decrypts the Base64 ciphertext with the decoded key and the IV header. The
                // success response holds only the UTF-8 plaintext and drops the sign status
                // collected above.
                byte[] data = KemEncryptType.getEncryptType(encryptTypeCode).decryptBase64(obj.toString(), encryptKey, iv);
                // 复制解密结果后清空原数组
                byte[] ret = Arrays.copyOf(data, data.length);
                Arrays.fill(data, (byte) 0);
                return getCustomApiResult(ret);
            } catch (Throwable e) {
                // Any error during key decoding or decryption becomes a failure result instead of
                // propagating.
                return CustomApiResult.fail("encrypt error", kd.isc.iscb.util.misc.StringUtil.toString(e));
            }
        }
        // 4. 不需要解密时，直接返回请求数据
        result.put("encrypt","no decrypt");
        result.put("data",map);
        return CustomApiResult.success(result);
    }

    private static CustomApiResult<Object> getCustomApiResult(byte[] bytes) {
        return CustomApiResult.success(new String(bytes, StandardCharsets.UTF_8));
    }

}
