/*
 * Drives the report scheme list through the Launcher for model 501, opened through the menu
 * plugin, after the prelude and data lines that scheme builds. The first test assigns two selected
 * schemes and checks the stored assignments and report processes. The second fills a new scheme's
 * organisations and a shared dimension range from tree pickers. The third changes a scheme's
 * business model and closes without saving. Rows live in EntityStore and models in the model
 * cache, and both are cleared after each test.
 */
package kd.epm.eb.formplugin.reportscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.scheme.EbShareDimensionDataPlugin;

/** Two schemes of the model, each allotting a template to an entity of its view, assigned from the scheme list. */
class ReportSchemeAssignLauncherTest {
    /**
     * A JSON member without braces, spliced between commas in data lines.
     */
    private static final String MODEL = "\"model\":{\"_entity\":\"epm_model\",\"id\":501}";

    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void selectedSchemesAreAssignedForTheYearVersionAndDataType() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // View EV holds only E01, at level 1, which is all the two schemes' template org rows
        // refer to.
        launcher.run("data eb_dimensionview {\"id\":1601," + MODEL + ",\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601},\"number\":\"EV\"}\n"
                + "data eb_viewmember {\"id\":1652," + MODEL + ",\"view\":{\"_entity\":\"eb_dimensionview\",\"id\":1601},\"number\":\"E01\",\"memberid\":801,\"level\":1}\n"
                + scheme(3001, "RS01", 2101) + scheme(3002, "RS02", 2102));
        // select entryentity 0 1 selects both scheme rows. The first confirm has no year set yet.
        String out = launcher.run("open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=" + ReportSchemeListPlugin.class.getName()
                + " KEY_MODEL_ID:long=501\nset model 501\nselect entryentity 0 1\nitem toolbar.btn_assign\nitem toolbarap.btn_confirm");
        // The transcript has to carry the message that the year field is unfilled, so nothing is
        // assigned yet.
        assertTrue(out.contains("“财年”未填写"), out);
        // With year 804, version 806 and data type 807 set, the confirm stores one assignment per
        // selected scheme, two in all. Both are listed in entryentity1, and two report processes
        // are created, matching the two template-to-E01 allotments.
        out = launcher.run("set year 804\nset version 806\nset datatype 807\nitem toolbarap.btn_confirm");
        List<DynamicObject> assigns = EntityStore.list("eb_schemeassign");
        assertEquals(2, assigns.size(), out);
        assertEquals(804L, assigns.get(0).getLong("year"), out);
        assertEquals(2, launcher.current().getModel().getEntryEntity("entryentity1").size(), out);
        assertEquals(2, EntityStore.list("eb_reportprocess").size(), out);
    }

    @Test
    void orgPickerFillsTheNewSchemesOrgsWithTheirRanges() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Appended to both view members, so each carries its view and dimension.
        String view = ",\"view\":{\"_entity\":\"eb_dimensionview\",\"id\":1601},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601}";
        // E01 sits under root Entity here, so the org picker's tree has two nodes.
        launcher.run("data epm_modelperm {\"id\":7051," + MODEL + ",\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":1001}}]}\n"
                + "data eb_dimensionview {\"id\":1601," + MODEL + ",\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601},\"number\":\"EV\"}\n"
                + "data eb_viewmember {\"id\":1651," + MODEL + view + ",\"number\":\"Entity\",\"memberid\":701,\"level\":1}\n"
                + "data eb_viewmember {\"id\":1652," + MODEL + view + ",\"number\":\"E01\",\"memberid\":801,\"level\":2,\"parent\":{\"_entity\":\"eb_viewmember\",\"id\":1651}}");
        // A new scheme gets business range 901 and view 1601. Pressing btnok in the org picker
        // with nothing checked has to be refused.
        String out = launcher.run("open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=" + ReportSchemeListPlugin.class.getName()
                + " KEY_MODEL_ID:long=501\nset model 501\nitem toolbar.btn_add\nset bizrange 901\nset orgview 1601\nclick org_add\nclick btnok");
        // The tree shows root 701 with E01 as its only child, and the prompt to pick data is
        // printed.
        assertTrue(out.contains("tree lefttree: 2 node(s), top 701 Entity (1 children)") && out.contains("请选择数据。"), out);
        // Checking 801 with scope 50 fills the new scheme's first org column and its range column.
        out = launcher.run("check lefttree 801\nset entryentity.0.scope 50\nclick btnok");
        assertTrue(out.contains("orgid1=epm_entitymembertree#801(E01 E01), orgrange1=50"), out);
        // The shared dimension form opens as a new record for model 501. The first picker click,
        // with no dimension chosen, is refused. Once dimension 602 is set, checking 702 puts A01
        // into the first row.
        out = launcher.run("open " + EbShareDimensionDataPlugin.class.getName() + " -base=new model=501\nclick selectdimensionrang\nset dimension 602\n"
                + "click selectdimensionrang\ncheck lefttree 702\nset entryentity.0.scope 50\nclick btnok");
        assertTrue(out.contains("未选择维度") && out.contains("[1] dimensionnumber=A01, dimensionname=A01"), out);
        // Reopening the picker and confirming with no change keeps A01 in the row.
        out = launcher.run("click selectdimensionrang\nclick btnok");
        assertTrue(out.contains("[1] dimensionnumber=A01, dimensionname=A01"), out);
    }

    @Test
    void changingTheBusinessModelKeepsTheStoredAssignmentsUntilSave() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        launcher.run("data eb_dimensionview {\"id\":1601," + MODEL + ",\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601},\"number\":\"EV\"}\n"
                + "data eb_businessmodel {\"id\":902," + MODEL + ",\"number\":\"BM02\",\"name\":\"BM02\"}\n" + scheme(3001, "RS01", 2101));
        // RS01 is opened from its link, its business model is changed to 902, and the form is
        // closed without saving.
        String out = launcher.run("open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=" + ReportSchemeListPlugin.class.getName()
                + " KEY_MODEL_ID:long=501\nset model 501\nlink entryentity 0 rptscheme1\nset bizrange 902\nclose");
        // RS01's template org row is still stored, so the change removed no allotment before a
        // save.
        assertEquals(1, EntityStore.list("eb_templateorg").size(), out);
    }

    /**
     * Returns three newline-terminated data lines, so calls can be concatenated. For id 3001 and
     * template 2101 they are template T2101, scheme 3001 with schemeseq 1, and template org 3101,
     * which allots T2101 to E01 with range 10.
     */
    private static String scheme(long id, String number, long template) {
        return "data eb_templateentity {\"id\":" + template + "," + MODEL + ",\"number\":\"T" + template + "\",\"name\":\"T" + template + "\"}\n"
                + "data eb_rptscheme {\"id\":" + id + "," + MODEL + ",\"number\":\"" + number + "\",\"name\":\"" + number + "\","
                + "\"bizrange\":{\"_entity\":\"eb_businessmodel\",\"id\":901},\"orgview\":{\"_entity\":\"eb_dimensionview\",\"id\":1601},"
                + "\"status\":true,\"applyscope\":\"1\",\"schemeseq\":" + (id - 3000) + "}\n"
                + "data eb_templateorg {\"id\":" + (id + 100) + ",\"scheme\":{\"_entity\":\"eb_rptscheme\",\"id\":" + id + "},"
                + "\"template\":{\"_entity\":\"eb_templateentity\",\"id\":" + template + "},\"org\":{\"_entity\":\"epm_entitymembertree\",\"id\":801},\"orgrange\":\"10\"}\n";
    }
}
