/*
 * Exposes two OpenAPI endpoints under /event. publish checks the raw request size, then passes the
 * event number, data source id and data to the event service from KemEventFactory; a KemException
 * is turned into a KDException with the same code, message and arguments. push serves webhook
 * calls. After the size check it takes the path identifier out of the body and resolves a link id
 * from the request's headers, query string and URL. It accepts the call only if the identifier
 * equals that link id or its MD5, then runs the webhook with a map of link id, body and headers.
 */
package kd.isc.kem.core.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.kem.common.encrypt.KemSignEncryptHelper;
import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.ConfigHelper;
import kd.isc.kem.core.event.webhook.encrypt.WebhookUtil;
import kd.isc.kem.core.exception.KemCoreError;

/**
 * 事件相关webapi
 */
@ApiController(value = "kem", desc = "MLang_isc-kem-core_EventApiController_0")
@ApiMapping("/event")
public class EventApiController {

    private static final Log LOGGER = LogFactory.getLog(EventApiController.class);

    /**
     * 发布事件
     */
    @ApiPostMapping(value = "/publish", desc = "MLang_isc-kem-core_EventApiController_1")
    public CustomApiResult<List<EventPubInfo>> publish(
            @NotNull @ApiParam("MLang_isc-kem-core_EventApiController_2") String eventNumber,
            @NotNull @ApiParam("MLang_isc-kem-core_EventApiController_3") long dataSourceId,
            @NotNull @ApiParam("MLang_isc-kem-core_EventApiController_4") Map<String, Object> data) {
        try {
            // Inside the try, so an oversized body also comes back as a KDException with the
            // TooLarge code.
            checkKemEventBodyLength();
            return KemEventFactory.getEventService()
                    .publishByEventNumberWithApiResult(eventNumber, dataSourceId, data);
        } catch (KemException ex) {
            // Only KemException is rewrapped; other exceptions pass through unchanged.
            throw new KDException(new ErrorCode(ex.getErrorCode().getCode(), ex.getMessage()), ex.getArgs());
        }
    }

    @ApiPostMapping(value = "/push/{__kem_uuid__}", desc = "MLang_isc-kem-core_EventApiController_5")
    public CustomApiResult<Object> push(@ApiRequestBody Map<String, Object> data) {
        checkKemEventBodyLength();
        // Removing the key keeps the path identifier out of the body that is passed on to the
        // webhook.
        String uuid = D.s(data.remove("__kem_uuid__"));
        Map<String, String> queryMap = ServiceApiContext.getRequest().getHttpQueryString();
        Map<String, String> headers = ServiceApiContext.getRequest().getRequestHeaders();
        String queryUrl = ServiceApiContext.getRequest().getHttpRequestUrl();
        long linkId = WebhookUtil.findLinkId(headers, queryMap, queryUrl);
        String linkId_ = String.valueOf(linkId);
        if (!linkId_.equals(uuid)) { // 路径标识须为 linkId 或其 MD5
            // Example: link id 123 is accepted as uuid "123" or as the md5 of "123"; any other
            // value gets an invalid request error.
            String uuidMD5 = KemSignEncryptHelper.md5(linkId_);
            if (!uuidMD5.equals(uuid)) {
                throw new KemException(KemCoreError.CoreError, "invalid request");
            }
        }
        // Headers are copied into a new map to fit the Map<String, Object> parameter; null headers
        // stay null.
        Map<String, Object> dataParams = getWebhookMap(linkId, data, headers == null ? null : new HashMap<>(headers));
        Object result = WebhookUtil.execute(linkId, dataParams);
        return CustomApiResult.success(result);
    }

    /**
     * Builds the parameter map that WebhookUtil.execute receives, with the keys linkId, body and
     * header.
     */
    public static Map<String, Object> getWebhookMap(long linkId, Map<String, Object> body, Map<String, Object> headers) {
        Map<String, Object> dataParams = new HashMap<>(5);
        dataParams.put("linkId", linkId);
        dataParams.put("body", body);
        dataParams.put("header", headers);
        return dataParams;
    }

    private void checkKemEventBodyLength() {
        // When no raw input is available the check is skipped. Otherwise length() of the raw input
        // string is compared with the limit; for example, a limit of 1000 and a length of 1200
        // throws TooLarge.
        if (OpenApiContext.getInputParameter() != null) {
            int maxLength = ConfigHelper.getKemMaxBodySize();
            int length = OpenApiContext.getInputParameter().length();
            if (length > maxLength) {
                String msg = String.format("The event body size is too long. Only %s bytes are allowed, " +
                        "but the current event body size is %s bytes.", maxLength, length);
                throw new KemException(KemCommonError.TooLarge, msg);
            }

        }
    }

}
