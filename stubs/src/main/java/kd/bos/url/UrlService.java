package kd.bos.url;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the platform's URL service: the domain's base URL is the setting kem.domainUrl,
 * else the current request context's client base URL.
 */
public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("kem.domainUrl", RequestContext.get().getClientFullContextPath());
    }
}
