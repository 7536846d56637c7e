package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.common.model.KemMessageInfo;

/**
 * Stand-in for the platform's message center: logs each message with its receivers (platform
 * user ids, or the "phone" / "email" lists of its params) and answers how many were sent. A
 * message without any receiver is not sent, and then the answer is not a success.
 */
public class MessageCenterServiceHelper {

    private static final Log log = LogFactory.getLog(MessageCenterServiceHelper.class);

    /**
     * No message is delivered here, unlike the platform's message center, which passes each
     * message on to its receivers; this stub only logs the messages and counts their receivers.
     */
    public static Map<String, Object> batchSendMessages(List<KemMessageInfo> messages) {
        int receivers = 0;
        List<Integer> unsent = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            KemMessageInfo message = messages.get(i);
            int count = countReceivers(message);
            if (count == 0) {
                unsent.add(i);
                log.warn("message center: message " + i + " has no receiver");
                continue;
            }
            receivers += count;
            log.info("message center: {} message \"{}\" to {} receiver(s): users={}, params={}",
                    message.getNotifyType(),
                    message.getMessageTitle() == null ? null : message.getMessageTitle().getLocaleValue(),
                    count, message.getUserIds(), message.getParams());
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", unsent.isEmpty());
        result.put("total", messages.size());
        result.put("sent", messages.size() - unsent.size());
        result.put("receivers", receivers);
        if (!unsent.isEmpty()) {
            result.put("message", "messages without receivers: " + unsent);
        }
        return result;
    }

    private static int countReceivers(KemMessageInfo message) {
        if (message.getUserIds() != null && !message.getUserIds().isEmpty()) {
            return message.getUserIds().size();
        }
        int count = 0;
        Map<String, Object> params = message.getParams();
        if (params != null) {
            for (String key : new String[]{"phone", "email"}) {
                Object value = params.get(key);
                if (value instanceof Collection) {
                    count += ((Collection<?>) value).size();
                }
            }
        }
        return count;
    }
}
