/*
 * Serializable holder for one message-center message. It keeps locale texts for the tag, sender,
 * title and content, and the source business object by entity number and id. Receivers are
 * platform user ids, or external contacts in params. It also keeps the channel and a content link.
 * It only stores values: the setters keep the given references and check nothing.
 */
package kd.isc.kem.common.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A message for the platform's message center, as a msg target sends it.
 */
public class KemMessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each LocaleString holds one text per language, so one message can be shown in the receiver's
     * language.
     */
    private LocaleString messageTag;
    private LocaleString messageSenderName;
    private LocaleString messageTitle;
    private LocaleString messageContent;
    private String source;
    private String entityNumber;
    /**
     * A primitive, so it reads 0 when never set rather than null.
     */
    private long bizDataId;
    private String nestAppid;
    private String notifyType;
    /**
     * The list is stored and returned by reference, so later changes by the caller show through
     * the getter.
     */
    private List<Long> userIds;
    /**
     * Also stored by reference. It holds the external receivers that getParams describes.
     */
    private Map<String, Object> params;
    private String contentUrl;

    public LocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(LocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public LocaleString getMessageSenderName() {
        return messageSenderName;
    }

    public void setMessageSenderName(LocaleString messageSenderName) {
        this.messageSenderName = messageSenderName;
    }

    public LocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(LocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public LocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(LocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getNestAppid() {
        return nestAppid;
    }

    public void setNestAppid(String nestAppid) {
        this.nestAppid = nestAppid;
    }

    /**
     * The channel, such as sms or email.
     */
    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    /**
     * Receivers outside the platform: "phone" or "email" to a list.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }
}
