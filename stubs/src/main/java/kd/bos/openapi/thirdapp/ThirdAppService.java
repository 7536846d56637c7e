package kd.bos.openapi.thirdapp;

import java.security.SecureRandom;
import java.util.HexFormat;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.security.model.BaseAuthInfoDto;
import kd.bos.openapi.security.util.ParameterUtil;

/**
 * Stand-in for the platform's third-app service: makes basic sign-in tokens. A token carries the
 * current account and a fresh random sign code; the record behind it (kept in memory, under the
 * encoded sign code) holds the third app, the agent user and the system tag.
 */
public class ThirdAppService {

    private static final SecureRandom RANDOM = new SecureRandom();

    public String genBasicSignToken(String thirdAppId, String userId, String sysTag, String number) {
        if (thirdAppId == null || thirdAppId.isEmpty() || userId == null || userId.isEmpty()) {
            throw new KDException(new ErrorCode("ThirdAppError", "The third app and the agent user are required."));
        }
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        String signCode = HexFormat.of().formatHex(bytes);
        String accountId = RequestContext.get().getAccountId();
        String signEncode = EncrypterFactory.getEncrypter().encode(signCode);
        ThirdAppSecurityUtil.saveBaseAuthInfo(new BaseAuthInfoDto(accountId, signEncode, thirdAppId, userId, sysTag, number));
        return ParameterUtil.genAccessKey(accountId, signCode);
    }
}
