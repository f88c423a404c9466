package kd.epm.eb.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.bos.stub.MessageCenter;
import kd.bos.stub.Scheduler;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** A budget task's reminder, timed: the form schedules the notice, which goes out from its sender to the executors. */
class TaskReminderLauncherTest {

    /**
     * Only EntityStore is cleared; the scheduler and MessageCenter keep earlier entries, so the
     * job is picked by its text and the newest message is read.
     */
    @AfterEach
    void reset() {
        EntityStore.clear();
    }

    @Test
    void aTimedReminderGoesOutFromItsSender() {
        Launcher launcher = new Launcher();
        // as the task dispatch page opens it: the executors and the sender, each a serialized set of user ids
        String executors = SerializationUtils.serializeToBase64(new LinkedHashSet<>(List.of("2002")));
        String sender = SerializationUtils.serializeToBase64(new LinkedHashSet<>(List.of("1001")));
        String out = launcher.run("open eb_taskmessageremin executorid=" + executors + " sendid=" + sender
                + "\nset datetiming:boolean true\nset messagetext Fill-in-the-plan-of-E01");
        // The time is set on the model as a Date one hour (3,600,000 ms) ahead, so the reminder is
        // scheduled for later rather than sent at once.
        launcher.current().getModel().setValue("datetimefield", new Date(System.currentTimeMillis() + 3600_000L));
        out += launcher.run("click btn_submt");
        // orElseThrow fails the test if submitting scheduled no job with this message.
        JobInfo job = Scheduler.get().jobs().stream()
                .filter(j -> "Fill-in-the-plan-of-E01".equals(j.getParams().get("message"))).findFirst().orElseThrow();
        // the plan's time comes: the job runs
        Scheduler.get().dispatch(job);
        List<MessageInfo> sent = MessageCenter.sent();
        MessageInfo message = sent.get(sent.size() - 1);
        assertEquals(List.of(2002L), message.getUserIds(), out);
        assertEquals(Long.valueOf(1001L), message.getSenderId(), out);
    }
}
