/*
 * Maps a subscription's numeric retry code to a retry strategy. retry resolves the constant by
 * code and calls its doRetry. RETRIES_3 republishes the retry model on the event's queue with a
 * growing delay, while NO_RETRY keeps the default doRetry, which always declines. An unknown code
 * throws KemException.
 */
package kd.isc.kem.core.subscribe.handler;

import java.util.Arrays;
import java.util.Date;

import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.DateUtil;
import kd.isc.kem.core.exception.KemCoreError;
import kd.isc.kem.core.queue.KemQueueFactory;
import kd.isc.kem.core.queue.KemQueuePriority;
import kd.isc.kem.core.queue.KemQueueType;
import kd.isc.kem.core.subscribe.model.SubscriberContext;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

import org.apache.commons.lang3.RandomUtils;

public enum RetryType {

    // 重试3次
    RETRIES_3(Retry.RETRIES_3.getCode()) {
        // Only sequences up to 4 are scheduled. Because the caller passes the previous sequence
        // plus one, sequences 2, 3 and 4 give three retries with delays of about 60, 120 and 240
        // seconds.
        @Override
        public boolean doRetry(TargetRetryModel model, SubscriberContext context) {
            // 消息重试次数
            if (model.getRetrySeq() > 4) {
                return false;
            }
            // 延迟秒数：2^(retrySeq-2) * 60 + random[-10，10]
            int n = model.getRetrySeq() - 2;
            // nextInt(0, 21) returns 0 to 20, so after subtracting 10 the jitter is -10 to +10
            // seconds; for seq 3 this gives 2 × 60 − 10 to +10, that is 110 to 130 seconds.
            int amount = (1 << n) * 60 + RandomUtils.nextInt(0, 21) - 10;
            // The model is queued as an Action message of normal priority on the queue for the
            // event number, due at now plus the computed seconds, with its sequence and
            // identifiers attached.
            KemQueueFactory.getQueue(model.getInfo().getEvent().getEventNumber()).publish(model.getMsgId(), model.getInfo().getEvent().getEventNumber(),
                    KemQueueType.Action, KemQueuePriority.Normal, DateUtil.addSeconds(new Date(), amount), model.getRetrySeq(),
                    model, model.getInfo().getSubId(), model.getInfo().getSubInstanceId(), model.getTargetName());
            return true;
        }
    },
    NO_RETRY(Retry.NO_RETRY.getCode());

    private final int code;

    RetryType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static boolean retry(int code, TargetRetryModel model, SubscriberContext context) {
        RetryType retryType = getRetryType(code);
        return retryType.doRetry(model, context);
    }

    /**
     * The default strategy declines the retry and is the one NO_RETRY uses.
     */
    public boolean doRetry(TargetRetryModel model, SubscriberContext context) {
        return false;
    }

    /**
     * The constants are searched linearly by code, and the first match wins.
     */
    private static RetryType getRetryType(int code) {
        return Arrays.stream(values()).filter(it -> it.getCode() == code).findFirst()
                .orElseThrow(() -> new KemException(KemCoreError.CoreError, "RetryType code “" + code + "” is not supported"));
    }
}
