package kd.bos.openapi.kcf.context;

/**
 * Stand-in for the platform's open API context: the raw body of the request the current thread
 * serves; the gateway sets it per request.
 */
public class OpenApiContext {

    private static final ThreadLocal<String> INPUT = new ThreadLocal<>();

    /**
     * The raw request body; null outside a request.
     */
    public static String getInputParameter() {
        return INPUT.get();
    }

    public static void setInputParameter(String input) {
        if (input == null) {
            INPUT.remove();
        } else {
            INPUT.set(input);
        }
    }
}
