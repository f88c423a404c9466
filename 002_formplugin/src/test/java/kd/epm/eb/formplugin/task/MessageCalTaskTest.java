/*
 * Runs MessageCalTask through the launcher's task command and checks the one message that the run
 * adds to the message center. The executor and sender ids go in as Base64-serialized sets of id
 * strings and come out as long ids. The notice type and text come from the parameters. The entity
 * number and title are fixed values.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.stub.Launcher;
import kd.bos.stub.MessageCenter;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** The scheduled task that sends a budget task's notice to its executors. */
class MessageCalTaskTest {
    private static final String TASK = MessageCalTask.class.getName();

    private static MessageInfo runAndTakeSent(String params) {
        // The count taken before the run makes the check hold whatever is already in the center:
        // exactly one new message is expected, and the last one is returned.
        int before = MessageCenter.sent().size();
        String out = new Launcher().run("task " + TASK + " " + params);
        List<MessageInfo> sent = MessageCenter.sent();
        assertEquals(before + 1, sent.size(), out);
        return sent.get(sent.size() - 1);
    }

    @Test
    void sendsTheNoticeToTheExecutorsFromTheSender() {
        Set<String> executors = new LinkedHashSet<>(List.of("2002", "2003"));
        String receivers = SerializationUtils.serializeToBase64(executors);
        String sender = SerializationUtils.serializeToBase64(new LinkedHashSet<>(List.of("1001")));
        MessageInfo message = runAndTakeSent("executorid=" + receivers + " sendid=" + sender
                + " type=email message=Submit-the-plan-by-Friday");
        // The string ids come back as longs in the order the LinkedHashSet kept them, so 2002
        // comes before 2003.
        assertEquals(List.of(2002L, 2003L), message.getUserIds());
        assertEquals(Long.valueOf(1001L), message.getSenderId());
        assertEquals("Submit-the-plan-by-Friday", message.getContent());
        assertEquals("email", message.getNotifyType());
        assertEquals("eb_taskmessageremin", message.getEntityNumber());
        assertEquals("任务通知", message.getTitle());
    }

    @Test
    void withoutExecutorsOrSenderTheNoticeHasNeither() {
        // With executorid and sendid left out, the recipients are an empty list rather than null,
        // and the sender is null.
        MessageInfo message = runAndTakeSent("type=message message=Reminder");
        assertTrue(message.getUserIds().isEmpty());
        assertNull(message.getSenderId());
    }
}
