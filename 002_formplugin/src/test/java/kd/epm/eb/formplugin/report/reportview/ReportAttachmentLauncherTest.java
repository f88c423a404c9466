package kd.epm.eb.formplugin.report.reportview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;

/** Job 12: a note on a report's cell, saved as the report's attachment record and listed. */
class ReportAttachmentLauncherTest {

    @AfterEach
    void reset() {
        EntityStore.clear();
    }

    @Test
    void cellNoteIsSavedUnderTheReportAndCell() {
        Launcher launcher = new Launcher();
        String out = launcher.run("data eb_reportprocess {\"id\":7041,\"status\":\"7\"}\n"
                + "open eb_reportattachment -base=new modelId:long=501 templateId:long=3101 reportprocess:long=7041 arearange=B3 memberskey=E01|A01 type=1\n"
                + "set remark Note on B3\nop save\nopen list:eb_reportattachment");
        List<DynamicObject> notes = EntityStore.list("eb_reportattachment");
        assertEquals(1, notes.size(), out);
        assertEquals("7041_B3", notes.get(0).getString("number"), out);
        assertEquals("Note on B3", notes.get(0).getString("remark"), out);
        assertEquals(1, launcher.runtime().current().getListRows().size(), out);
    }
}
