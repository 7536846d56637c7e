package kd.isc.kem.common.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;

/**
 * Runs target calls with a time limit.
 */
public class TimeLimiterHelper {

    /**
     * Time limit of a target's web API call, in seconds.
     */
    public static final String KEM_TARGET_TIMEOUT = "kem.target.timeout";

    private static final int DEFAULT_TIMEOUT_SECONDS = 60;

    private static final AtomicInteger THREAD_NO = new AtomicInteger();

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "kem-target-" + THREAD_NO.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private TimeLimiterHelper() {
    }

    /**
     * Runs callable in another thread with the caller's request context, and waits at most
     * timeout. On time-out the call is interrupted and KemException thrown; the callable's own
     * exception comes out as it is.
     */
    public static <T> T callTargetWithTimeout(Callable<T> callable, long timeout, TimeUnit unit) throws Exception {
        RequestContext ctx = RequestContext.get();
        Future<T> future = EXECUTOR.submit(() -> {
            RequestContext old = RequestContext.get();
            RequestContext.set(ctx);
            try {
                return callable.call();
            } finally {
                RequestContext.set(old);
            }
        });
        try {
            return future.get(timeout, unit);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new KemException(e, KemCommonError.CommonError, "The target call timed out after " + timeout + " " + unit.name().toLowerCase());
        } catch (InterruptedException e) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw e;
        }
    }

    /**
     * The setting kem.target.timeout; 60 when it is missing or not a positive number.
     */
    public static int getTargetWebapiTimeoutSeconds() {
        String value = System.getProperty(KEM_TARGET_TIMEOUT);
        if (DataUtil.isLong(value)) {
            long seconds = Long.parseLong(value.trim());
            if (seconds > 0 && seconds <= Integer.MAX_VALUE) {
                return (int) seconds;
            }
        }
        return DEFAULT_TIMEOUT_SECONDS;
    }
}
