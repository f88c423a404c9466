package kd.epm.eb.formplugin.report.reportview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.report.ReportList;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** Job 12: a note on a report's cell, saved as the report's attachment record and listed; the report query page. */
class ReportAttachmentLauncherTest {

    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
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

    @Test
    void queryPageListsTheReportsOfItsModel() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String process = "data eb_reportprocess {\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"template\":{\"_entity\":\"eb_templateentity\",\"id\":2101},\"status\":\"0\",";
        String out = launcher.run("data eb_templateentity {\"id\":2101,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"TPL01\",\"name\":\"Income\","
                + "\"dataset\":{\"_entity\":\"eb_dataset\",\"id\":951}}\n" + process + "\"id\":3301,\"entity\":{\"_entity\":\"epm_entitymembertree\",\"id\":801}}\n"
                + process.replace("\"0\"", "\"3\"") + "\"id\":3302,\"entity\":{\"_entity\":\"epm_entitymembertree\",\"id\":701}}\n"
                + "open kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin KEY_MODEL_ID:long=501\nitem toolbarap.refresh1\nshow");
        assertEquals(2, ((ReportList) launcher.current().getControl("reportlistap")).getReportModel().getRows().size(), out);
        assertEquals("2", ((Label) launcher.current().getControl("lab_all")).getText(), out);
        // one not prepared, one submitted: each under its own status label
        assertEquals("1", ((Label) launcher.current().getControl("lab_unsubmit")).getText(), out);
        assertEquals("1", ((Label) launcher.current().getControl("lab_submitted")).getText(), out);
    }
}
