/*
 * Sends one KemMessageInfo through the message center by wrapping it in a single-element list for
 * batchSendMessages, and returns that call's result map.
 */
package kd.isc.kem.core.datasource.helper;

import java.util.Collections;
import java.util.Map;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.isc.kem.common.model.KemMessageInfo;

public class MessageHelper {

    public static Map<String, Object> sendMessage(KemMessageInfo message) {
        return MessageCenterServiceHelper.batchSendMessages(Collections.singletonList(message));
    }
}
