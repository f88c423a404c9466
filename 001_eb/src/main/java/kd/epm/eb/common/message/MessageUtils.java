package kd.epm.eb.common.message;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Sends the product's messages to users through the message center.
 */
public final class MessageUtils {

    /**
     * Created eagerly. The class holds no per-call state, so all callers can share this one
     * instance.
     */
    private static final MessageUtils INSTANCE = new MessageUtils();

    /** The channels a message goes out by (the message center's notify types). */
    public enum MessageType {
        YUNZHIJIA("yunzhijia"),
        EMAIL("email"),
        SMS("sms");

        private final String number;

        MessageType(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

    /** The public accounts a message is sent under. */
    public enum PublicType {
        SYSTEM_PUB_ACC("systempubacc");

        private final String number;

        PublicType(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

    private MessageUtils() {
    }

    public static MessageUtils get() {
        return INSTANCE;
    }

    /** Sends a message about a record of the entity, from the current user, to the receivers. */
    public void sendMessage(String entityNumber, String title, String content, List<Long> receivers, MessageType type) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setEntityNumber(entityNumber);
        messageInfo.setTitle(title);
        messageInfo.setContent(content);
        // Every message is sent with the fixed type "message". Only the notify channel varies.
        messageInfo.setType("message");
        messageInfo.setNotifyType(type.getNumber());
        messageInfo.setPubaccNumber(PublicType.SYSTEM_PUB_ACC.getNumber());
        // The sender is always the current user, not a parameter.
        messageInfo.setSenderId(UserUtils.getUserId());
        // The receivers are copied, so later changes to the caller's list do not reach the
        // message. A null list throws here, before sending.
        messageInfo.setUserIds(new ArrayList<>(receivers));
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }
}
