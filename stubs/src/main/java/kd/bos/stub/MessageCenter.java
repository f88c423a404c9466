// Stand-in for the host platform: the message center. Sent messages are kept in this JVM (newest last) and
// written to standard error, so the launcher's user can see them.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenter {
    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

    private MessageCenter() {
    }

    private static String text(String plain, ILocaleString locale) {
        if (plain != null) {
            return plain;
        }
        return locale == null || locale.isEmpty() ? "" : locale.values().iterator().next();
    }

    public static Long send(MessageInfo message) {
        Long id = EntityStore.newId();
        SENT.add(message);
        System.err.println("[MESSAGE " + id + "] to " + message.getUserIds() + " from " + message.getSenderId()
                + " (" + message.getNotifyType() + "): " + text(message.getTitle(), message.getMessageTitle())
                + " - " + text(message.getContent(), message.getMessageContent())
                + (message.getContentUrl() == null ? "" : " <" + message.getContentUrl() + ">"));
        return id;
    }

    public static List<MessageInfo> sent() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }
}
