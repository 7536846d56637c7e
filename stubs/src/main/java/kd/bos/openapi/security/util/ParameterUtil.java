package kd.bos.openapi.security.util;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the platform's open API parameter helper: finds the access key of a request and
 * reads the account and sign code a third-app token carries (Base64url of "account:signCode").
 */
public class ParameterUtil {

    /**
     * The named access key from the query map, else the headers, else the URL's query string;
     * null when none holds it.
     */
    public static String getBasicAuthAccessKeyAuthParamsBy(Map<String, String> queryMap, Map<String, String> headers, String url, String key) {
        String value = queryMap == null ? null : queryMap.get(key);
        if (isEmpty(value) && headers != null) {
            value = headers.get(key.toLowerCase(Locale.ROOT));
        }
        if (isEmpty(value) && url != null) {
            String query = URI.create(url).getRawQuery();
            if (query != null) {
                for (String part : query.split("&")) {
                    int at = part.indexOf('=');
                    if (at > 0 && key.equals(URLDecoder.decode(part.substring(0, at), StandardCharsets.UTF_8))) {
                        value = URLDecoder.decode(part.substring(at + 1), StandardCharsets.UTF_8);
                        break;
                    }
                }
            }
        }
        return isEmpty(value) ? null : value;
    }

    /**
     * The token for an account and a sign code.
     */
    public static String genAccessKey(String accountId, String signCode) {
        String text = accountId + ':' + signCode;
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The "accountId" and "signCode" a token carries; an empty map for a malformed token.
     */
    public static Map<String, String> getAccountIdAndSignCode(String accessKey) {
        Map<String, String> map = new HashMap<>(2);
        String text;
        try {
            text = new String(Base64.getUrlDecoder().decode(accessKey), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return map;
        }
        int at = text.lastIndexOf(':');
        if (at > 0) {
            map.put("accountId", text.substring(0, at));
            map.put("signCode", text.substring(at + 1));
        }
        return map;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
