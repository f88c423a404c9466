// Stand-in for the host platform: sends messages through the message center (kept in this JVM, see kd.bos.stub.MessageCenter).
package kd.bos.servicehelper.workflow;

import kd.bos.stub.MessageCenter;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    /** Sends the message; answers its id. */
    public static Long sendMessage(MessageInfo messageInfo) {
        return MessageCenter.send(messageInfo);
    }
}
