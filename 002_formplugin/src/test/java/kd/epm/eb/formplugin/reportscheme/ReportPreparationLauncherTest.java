package kd.epm.eb.formplugin.reportscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** Job 11: the preparation list shows the reports of the user's last assigned scheme for the entity chosen on the left. */
class ReportPreparationLauncherTest {
    private static final String MODEL = "\"model\":{\"_entity\":\"epm_model\",\"id\":501}";
    private static final String POINT = "{\"_entity\":\"epm_bperiodmembertree\",\"id\":804},\"version\":{\"_entity\":\"epm_versionmembertree\",\"id\":806},"
            + "\"datatype\":{\"_entity\":\"epm_datatypemembertree\",\"id\":807}";

    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void reportsOfTheAssignedSchemeForTheChosenEntity() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        launcher.run("data epm_modelperm {\"id\":7051," + MODEL + ",\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":1001}}]}\n"
                + "sql INSERT INTO t_eb_memberquote (fid, fmodelid, fdimensionid, fmemberid, ftype) VALUES (7061, 501, 601, 701, '1')\n"
                + "sql INSERT INTO t_eb_memberquoteentry (fid, fquoteid, fsourcetype, fsourceid, frange) VALUES (7062, 7061, 1, 2101, '50')\n"
                + "data eb_dimensionview {\"id\":1601," + MODEL + ",\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601},\"number\":\"EV\"}\n"
                + "data eb_viewmember {\"id\":1651," + MODEL + ",\"view\":{\"_entity\":\"eb_dimensionview\",\"id\":1601},\"number\":\"Entity\",\"memberid\":701,\"level\":1}\n"
                + "data eb_viewmember {\"id\":1652," + MODEL + ",\"view\":{\"_entity\":\"eb_dimensionview\",\"id\":1601},\"number\":\"E01\",\"memberid\":801,"
                + "\"parent\":{\"_entity\":\"eb_viewmember\",\"id\":1651},\"level\":2}\n"
                + "data eb_templatecatalog {\"id\":2001," + MODEL + ",\"number\":\"root\",\"name\":\"All\",\"level\":1}\n"
                + "data eb_templateentity {\"id\":2101," + MODEL + ",\"templatecatalog\":{\"_entity\":\"eb_templatecatalog\",\"id\":2001},\"number\":\"TPL01\",\"name\":\"Income\"}\n"
                + "data eb_rptscheme {\"id\":3001," + MODEL + ",\"number\":\"RS01\",\"name\":\"RS01\",\"bizrange\":{\"_entity\":\"eb_businessmodel\",\"id\":901},"
                + "\"orgview\":{\"_entity\":\"eb_dimensionview\",\"id\":1601},\"status\":true}\n"
                + "data eb_templateorg {\"id\":3101,\"scheme\":{\"_entity\":\"eb_rptscheme\",\"id\":3001},\"template\":{\"_entity\":\"eb_templateentity\",\"id\":2101},"
                + "\"org\":{\"_entity\":\"epm_entitymembertree\",\"id\":801},\"orgrange\":\"10\"}\n"
                + "data eb_schemeassign {\"id\":3201," + MODEL + ",\"scheme\":{\"_entity\":\"eb_rptscheme\",\"id\":3001},"
                + "\"year\":" + POINT + ",\"defaultassign\":true}\n"
                + "data eb_reportprocess {\"id\":3301," + MODEL + ",\"template\":{\"_entity\":\"eb_templateentity\",\"id\":2101},"
                + "\"entity\":{\"_entity\":\"epm_entitymembertree\",\"id\":801},\"period\":" + POINT + ",\"status\":\"3\"}");
        String out = launcher.run("data epm_userselect {\"id\":7050,\"application\":\"7\",\"modifier\":1001,\"date\":\"2026-12-01\"," + MODEL + "}\n"
                + "open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=" + ReportPreparationListPlugin.class.getName() + " -app=bgmd\nnode orgtree 3001#801");
        DynamicObjectCollection rows = launcher.current().getModel().getEntryEntity("billlist_entity");
        assertEquals(1, rows.size(), out);
        assertEquals("TPL01", rows.get(0).getString("reportnumber"), out);
        assertEquals("E01", rows.get(0).getString("entityname"), out);
        assertEquals(3301L, rows.get(0).getLong("process.id"), out);
    }
}
