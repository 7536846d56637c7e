package kd.bos.openapi.base.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.openapi.security.model.BaseAuthInfoDto;

/**
 * Stand-in for the platform's third-app security store: the basic sign-in records, kept in memory
 * by account and encoded sign code.
 */
public class ThirdAppSecurityUtil {

    private static final Map<String, BaseAuthInfoDto> SIGNS = new ConcurrentHashMap<>();

    public static void saveBaseAuthInfo(BaseAuthInfoDto info) {
        SIGNS.put(key(info.getAccountId(), info.getSignCode()), info);
    }

    /**
     * The record for the account and encoded sign code; null when there is none.
     */
    public static BaseAuthInfoDto getBaseAuthInfoBySign(String accountId, String signEncode) {
        if (accountId == null || signEncode == null) {
            return null;
        }
        return SIGNS.get(key(accountId, signEncode));
    }

    private static String key(String accountId, String signEncode) {
        return accountId + '\n' + signEncode;
    }
}
