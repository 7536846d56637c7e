/*
 * Helpers for receiving webhook pushes. findLinkId extracts the "openapisign" access key, splits
 * it into account id and sign code, and looks up the matching third-app auth record. It maps that
 * record's system tag to an existing connection id, and any failure along the way throws
 * KemException. execute takes a connection id, such as findLinkId returns, and passes the payload
 * to that connection's factory, which must implement SupportWebhookEvent. It closes the connection
 * afterward.
 */
package kd.isc.kem.core.event.webhook.encrypt;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.security.model.BaseAuthInfoDto;
import kd.bos.openapi.security.util.ParameterUtil;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.webapi.SupportWebhookEvent;
import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.LambdaUtil;
import kd.isc.kem.common.util.StringUtil;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * webhook事件接收公共方法
 */
@SdkInternal
public class WebhookUtil {

    private static final Log LOGGER = LogFactory.getLog(WebhookUtil.class);

    public static final String LINK_ID = "linkId";

    public static final String DS_ID_LIST = "dsIdList";

    public static long findLinkId(Map<String, String> headers, Map<String, String> queryMap, String queryUrl) {
        // The access key is looked up under the "openapisign" name across the query map, the
        // headers and the URL.
        String accessKey = ParameterUtil.getBasicAuthAccessKeyAuthParamsBy(queryMap, headers, queryUrl, "openapisign");
        if (StringUtil.isEmpty(accessKey)) {
            throw new KemException(KemCommonError.CommonError, "invalid accessKey, accessKey is empty.");
        }
        long linkId = 0L;
        if (StringUtil.isNotEmpty(accessKey)) {
            Map<String, String> signMap = ParameterUtil.getAccountIdAndSignCode(accessKey);
            if (StringUtil.isEmpty(signMap.get("signCode"))) {
                throw new KemException(KemCommonError.CommonError, "invalid accessKey, signCode is empty.");
            }
            // The sign code is encoded with the platform encrypter before being looked up with the
            // account id.
            String signEncode = EncrypterFactory.getEncrypter().encode(signMap.get("signCode"));
            BaseAuthInfoDto baseAuthResult = ThirdAppSecurityUtil.getBaseAuthInfoBySign(signMap.get("accountId"), signEncode);
            if (baseAuthResult == null) {
                throw new KemException(KemCommonError.CommonError, "invalid accessKey, baseAuthResult is null.");
            }
            String connectLinkId = baseAuthResult.getSysTag();
            // The system tag must be an all-digit connection id; a non-numeric tag or a missing
            // connection leaves linkId at 0, which is rejected below.
            if (StringUtil.isNotBlank(connectLinkId) && NumberUtils.isDigits(connectLinkId)) {
                // 获取连接配置对象
                DynamicObject connectConfig = ConnectionConfig.getConfig(Long.parseLong(connectLinkId));
                linkId = connectConfig != null ? connectConfig.getLong("id") : 0L;
            }
        }
        if (linkId == 0L) {
            throw new KemException(KemCommonError.CommonError, "invalid connectLinkId.");
        }
        return linkId;
    }

    /**
     * Runs inside LambdaUtil.connectionManager and returns whatever the factory's webhook handler
     * returns.
     */
    public static Object execute(long linkId, Map<String, Object> data) {
        return LambdaUtil.connectionManager(true, () -> {
            ConnectionWrapper cn = ConnectionManager.getConnection(linkId);
            Throwable primary = null;
            try {
                ConnectionFactory factory = cn.getFactory();
                // A factory without webhook support fails with IllegalArgumentException before any
                // data is handled.
                if (!(factory instanceof SupportWebhookEvent)) {
                    throw new IllegalArgumentException("facotry [" + factory.getClass() + "] should implement SupportWebhookEvent");
                }
                SupportWebhookEvent supportWebhookEvent = (SupportWebhookEvent)factory;
                return supportWebhookEvent.webhookMsgHandle(cn,data);
            } catch (Throwable t) {
                // The original failure is remembered so that an error from close() is attached to
                // it as suppressed instead of replacing it. On success, an error from close()
                // propagates.
                primary = t;
                throw t;
            } finally {
                if (cn != null) {
                    if (primary != null) {
                        // 关闭失败时保留原始异常
                        try {
                            cn.close();
                        } catch (Throwable closeError) {
                            primary.addSuppressed(closeError);
                        }
                    } else {
                        cn.close();
                    }
                }
            }
        });
    }
}
