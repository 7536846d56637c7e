/*
 * Implements KemEncryptionService with four kinds of service. It generates random alphanumeric
 * strings from a shared SecureRandom. It builds the signed push URL for a connection. It delegates
 * Base64 and raw-byte encryption and decryption to the KemEncryptType chosen by the transformation
 * code. The shared SecureRandom is the only state.
 */
package kd.isc.kem.core.event.webhook.encrypt;

import java.security.SecureRandom;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;
import kd.bos.openapi.thirdapp.ThirdAppService;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.kem.api.encrypt.KemEncryptionService;
import kd.isc.kem.common.constants.ConfigConstant;
import kd.isc.kem.common.encrypt.KemEncryptType;
import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.ConfigHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * webhook加解密的实现
 */
@SdkInternal
public class KemEncryptionServiceImpl implements KemEncryptionService {

    private static final Log log = LogFactory.getLog(KemEncryptionServiceImpl.class);

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    @Override
    public String getRandomStr(int count) {
        return getRandomString(count);
    }

    /**
     * Rejects lengths below 1. Start and end of 0 with letters and digits enabled yields only
     * alphanumeric characters, e.g. length 8 gives 8 such characters.
     */
    private String getRandomString(int length) {
        if (length < 1) {
            throw new KemException(KemCommonError.CommonError, "INVALID length, should be more than 0.");
        }
        return RandomStringUtils.random(length, 0, 0, true, true, null, SECURE_RANDOM);
    }

    /**
     * 获取应用认证的URL连接
     * @param connectLinkId 连接配置id
     * @return 应用认证的URL连接
     */
    @Override
    public String getBaseAuthUrl(Long connectLinkId) {
        // The parameter is expected to contain "id=" after its first character and before its
        // first comma. For example, "{id=1001,name=x}" gives idIndex 1 and a comma at 8, which
        // yields "1001".
        String agentUserString = ConfigHelper.getSystemParam("kem_webhook_userid", "0");
        String agentUserId = "0";
        int idIndex = agentUserString.indexOf("id=");
        if (idIndex > 0 && agentUserString.indexOf(',') > idIndex + 3) {
            agentUserId = agentUserString.substring(idIndex + 3, agentUserString.indexOf(','));
        }
        // An unset parameter, or one that fails the parse above, leaves "0" and raises a localized
        // configuration error.
        if ("0".equals(agentUserId)) {
            throw new KemException(KemCommonError.CommonError,ResManager.loadKDString("未配置webhook回调接口的代理用户，请联系管理员前往【基础服务云-公共设置-参数配置-系统参数】页面配置事件网格应用参数。",
                    "KemEncryptionServiceImpl_0", "isc-kem-core", new Object[0]));
        }

        // 用连接id和连接编码生成签名token
        // 带token安全认证
        DynamicObject connectConfig = ConnectionConfig.getConfig(connectLinkId);
        String number = connectConfig.getString("number");
        // The token comes from ThirdAppService.genBasicSignToken, called through API dispatch with
        // the event third-app id, the agent user, the connection id and the connection number.
        String basicSignToken = (String) DispatchApiServiceHelper.invokeApiService(ThirdAppService.class.getSimpleName(),
                "genBasicSignToken",
                new Object[]{ConfigConstant.KEM_EVENT_THIRD_ID.toString(), agentUserId, connectLinkId + "", number});
        String uuid = connectLinkId.toString();
        // 拼接service地址,并填入 Query 参数
        return String.format("%1$skapi/v2/kem/event/push/%2$s?openapisign=%3$s", RequestContext.get().getClientFullContextPath(), uuid, basicSignToken);
    }

    /**
     * Base64 variants take Base64 key, IV and data text, while the byte variants take raw bytes;
     * the encrypt methods return only the encrypted part of the result.
     */
    @Override
    public String encryptBase64(String transformation, String keyBase64, String ivBase64, String originalStr) {
        return KemEncryptType.getEncryptType(transformation).encryptBase64(originalStr, keyBase64, ivBase64).getEncrypt();
    }

    @Override
    public byte[] decryptBase64(String transformation, String keyBase64, String ivBase64, String encryptBase64) {
        return KemEncryptType.getEncryptType(transformation).decryptBase64(encryptBase64, keyBase64, ivBase64);
    }

    @Override
    public byte[] encrypt(String transformation, byte[] key, byte[] iv, byte[] originalData) {
        return KemEncryptType.getEncryptType(transformation).encrypt(originalData, key, iv).getEncrypt();
    }

    @Override
    public byte[] decrypt(String transformation, byte[] key, byte[] iv, byte[] encrypt) {
        return KemEncryptType.getEncryptType(transformation).decrypt(encrypt, key, iv);
    }
}
