/*
 * Runs report preparation end to end through the Launcher. After the prelude, data lines set up an
 * entity view, a template whose layout templateData builds, a default scheme assignment whose
 * scheme allots that template to E01, and a report process for that template and entity. The test
 * then opens the preparation list, types a value into the report and saves it. It checks the
 * stored cell through OlapStore, reopens the report to read the value back, and drills through
 * into the analysis form. EntityStore, OlapStore and the model cache carry state from step to
 * step, and all three are cleared only after the test.
 */
package kd.epm.eb.formplugin.reportscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.spread.Spread;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.bos.stub.OlapStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;

/**
 * The preparation list shows the reports of the user's last assigned scheme for the entity chosen on the left;
 * a report opened from it takes a value typed into a cell, and its save puts the value into the cube, whence the
 * report opened again reads it; the toolbar's drill-through on a cell opens the analysis view on the entity root and
 * the cell's account, which reads the total of the entities below it, and reads again on an account picked there.
 */
class ReportPreparationLauncherTest {
    /**
     * Used as a JSON member in the middle of data lines, so it has no braces and relies on the
     * commas around it.
     */
    private static final String MODEL = "\"model\":{\"_entity\":\"epm_model\",\"id\":501}";
    /**
     * POINT holds budget period 804 followed by the version and data type keys. "year": + POINT
     * therefore fills three fields of the assignment, and "period": + POINT fills the same three
     * fields of the report process.
     */
    private static final String POINT = "{\"_entity\":\"epm_bperiodmembertree\",\"id\":804},\"version\":{\"_entity\":\"epm_versionmembertree\",\"id\":806},"
            + "\"datatype\":{\"_entity\":\"epm_datatypemembertree\",\"id\":807}";

    @AfterEach
    void reset() {
        EntityStore.clear();
        OlapStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void reportsOfTheAssignedSchemeForTheChosenEntityOpenFillAndSave() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // These lines grant 1001 model 501 and add account A02 under parent 702. The two SQL rows
        // quote member 701 with range 50 for template 2101. View EV places E01 under the root
        // Entity. Scheme 3001 uses that view and allots TPL01 to E01 with range 10. The assignment
        // marks that scheme as default, and process 3301 ties TPL01, E01 and the period point
        // together with status 0.
        launcher.run("data epm_modelperm {\"id\":7051," + MODEL + ",\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":1001}}]}\n"
                + "data epm_accountmembertree {\"id\":822," + MODEL + ",\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":602},\"number\":\"A02\",\"name\":\"A02\","
                + "\"longnumber\":\"Account!A02\",\"parent\":{\"_entity\":\"epm_accountmembertree\",\"id\":702},\"level\":2,\"isleaf\":true}\n"
                + "sql INSERT INTO t_eb_memberquote (fid, fmodelid, fdimensionid, fmemberid, ftype) VALUES (7061, 501, 601, 701, '1')\n"
                + "sql INSERT INTO t_eb_memberquoteentry (fid, fquoteid, fsourcetype, fsourceid, frange) VALUES (7062, 7061, 1, 2101, '50')\n"
                + "data eb_dimensionview {\"id\":1601," + MODEL + ",\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601},\"number\":\"EV\"}\n"
                + "data eb_viewmember {\"id\":1651," + MODEL + ",\"view\":{\"_entity\":\"eb_dimensionview\",\"id\":1601},\"number\":\"Entity\",\"memberid\":701,\"level\":1}\n"
                + "data eb_viewmember {\"id\":1652," + MODEL + ",\"view\":{\"_entity\":\"eb_dimensionview\",\"id\":1601},\"number\":\"E01\",\"memberid\":801,"
                + "\"parent\":{\"_entity\":\"eb_viewmember\",\"id\":1651},\"level\":2}\n"
                + "data eb_templatecatalog {\"id\":2001," + MODEL + ",\"number\":\"root\",\"name\":\"All\",\"level\":1}\n"
                + "data eb_templateentity {\"id\":2101," + MODEL + ",\"templatecatalog\":{\"_entity\":\"eb_templatecatalog\",\"id\":2001},\"number\":\"TPL01\",\"name\":\"Income\","
                + "\"dataset\":{\"_entity\":\"eb_dataset\",\"id\":951},\"templatetype\":\"1\",\"data\":" + JSON.toJSONString(templateData()) + "}\n"
                + "data eb_rptscheme {\"id\":3001," + MODEL + ",\"number\":\"RS01\",\"name\":\"RS01\",\"bizrange\":{\"_entity\":\"eb_businessmodel\",\"id\":901},"
                + "\"orgview\":{\"_entity\":\"eb_dimensionview\",\"id\":1601},\"status\":true}\n"
                + "data eb_templateorg {\"id\":3101,\"scheme\":{\"_entity\":\"eb_rptscheme\",\"id\":3001},\"template\":{\"_entity\":\"eb_templateentity\",\"id\":2101},"
                + "\"org\":{\"_entity\":\"epm_entitymembertree\",\"id\":801},\"orgrange\":\"10\"}\n"
                + "data eb_schemeassign {\"id\":3201," + MODEL + ",\"scheme\":{\"_entity\":\"eb_rptscheme\",\"id\":3001},"
                + "\"year\":" + POINT + ",\"defaultassign\":true}\n"
                + "data eb_reportprocess {\"id\":3301," + MODEL + ",\"template\":{\"_entity\":\"eb_templateentity\",\"id\":2101},"
                + "\"entity\":{\"_entity\":\"epm_entitymembertree\",\"id\":801},\"period\":" + POINT + ",\"status\":\"0\"}");
        // The user-select row records model 501 against 1001 and application 7, ahead of opening
        // the list through the menu plugin. The orgtree node key 3001#801 puts scheme 3001 and
        // E01's member id together.
        String out = launcher.run("data epm_userselect {\"id\":7050,\"application\":\"7\",\"modifier\":1001,\"date\":\"2026-12-01\"," + MODEL + "}\n"
                + "open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=" + ReportPreparationListPlugin.class.getName() + " -app=bgmd\nnode orgtree 3001#801");
        DynamicObjectCollection rows = launcher.current().getModel().getEntryEntity("billlist_entity");
        // Exactly one row is expected: TPL01 for E01, bound to report process 3301.
        assertEquals(1, rows.size(), out);
        assertEquals("TPL01", rows.get(0).getString("reportnumber"), out);
        assertEquals("E01", rows.get(0).getString("entityname"), out);
        assertEquals(3301L, rows.get(0).getLong("process.id"), out);

        // The report opens from the row's name link, 100 is typed into the report's cell at row 1,
        // column 2, and the toolbar save writes the cube.
        out = launcher.run("link billlist_entity 0 reportname\ncell report 1 2 100\nitem toolbarap.save");
        // Filtering the M01 cube on Account A01 must find exactly the one cell saved. Its key
        // shows entity E01 from the list and the period and budget period members from the
        // template's column and page members.
        Map<Map<String, String>, Map<String, Object>> cells = OlapStore.cells("M01", Collections.singletonMap("Account", "A01"));
        assertEquals(1, cells.size(), out);
        Map<String, String> members = cells.keySet().iterator().next();
        assertTrue(members.get("Entity").equals("E01") && members.get("Period").equals("M_M01") && members.get("BudgetPeriod").equals("BP_M01"), out);
        // FMONEY holds the Money metric's value, and String.valueOf lets the comparison ignore
        // which numeric type the store keeps.
        assertEquals("100", String.valueOf(cells.values().iterator().next().get("FMONEY")), out);
        // The list is reopened fresh and the same row linked again, so the cell shown below has to
        // be read back from the cube, not kept from the earlier form.
        out = launcher.run("close\nopen kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=" + ReportPreparationListPlugin.class.getName()
                + " -app=bgmd\nnode orgtree 3001#801\nlink billlist_entity 0 reportname");
        assertEquals("100", String.valueOf(((Spread) launcher.current().getControl("report")).getCells().get(1).get(2)), out);

        // E02 is added under root 701, with cube values 40 on A01 and 30 on A02. Then the report
        // cell at row 2, column 2 is selected and the toolbar drill-through is pressed.
        out = launcher.run("data epm_entitymembertree {\"id\":821," + MODEL + ",\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601},\"number\":\"E02\","
                + "\"name\":\"E02\",\"longnumber\":\"Entity!E02\",\"parent\":{\"_entity\":\"epm_entitymembertree\",\"id\":701},\"level\":2,\"isleaf\":true}\n"
                + "cube M01 Entity=E02 Account=A01 Period=M_M01 BudgetPeriod=BP_M01 Year=FY2024 Version=V01 DataType=Budget Currency=CNY "
                + "ChangeType=CurrentPeriod AuditTrail=EntityInput InternalCompany=ICNone Metric=Money 40\n"
                + "cube M01 Entity=E02 Account=A02 Period=M_M01 BudgetPeriod=BP_M01 Year=FY2024 Version=V01 DataType=Budget Currency=CNY "
                + "ChangeType=CurrentPeriod AuditTrail=EntityInput InternalCompany=ICNone Metric=Money 30\ncell report 2 2\nitem toolbarap.drillthrough");
        assertEquals("eb_reportanalysis", launcher.current().getFormShowParameter().getFormId(), out);
        // The analysis form's entity filter is the root Entity, not E01 taken from the report.
        assertEquals("Entity", ((kd.bos.dataentity.entity.DynamicObject) launcher.current().getModel().getValue("ebf7_entity")).getString("number"), out);
        // On the root and account A02 the total is 30, all of it from E02, because nothing was
        // saved for E01 on A02.
        assertEquals("30", String.valueOf(((Spread) launcher.current().getControl("report")).getCells().get(1).get(1)), out);
        out = launcher.run("set ebf7_account 802");
        // Picking account 802 rereads A01: 100 saved for E01 plus 40 for E02 gives 140.
        assertEquals("140", String.valueOf(((Spread) launcher.current().getControl("report")).getCells().get(1).get(1)), out);
    }

    /** The template as the designer saves it: a row partition of A01 and A02 with the metric Money, a column partition of M_M01, a page member each other dimension (the entity: all below its root). */
    private static String templateData() {
        DefaultTemplateModel template = new DefaultTemplateModel();
        // The row partition starts with A01 alone. A02 is then added to the same dimension entry
        // with range 10, the same range used for every member except the entity page.
        RowColPartition rows = partition("Account", 802L, "A01");
        // Member 822 here is the A02 created by the data lines of the test.
        rows.getRowColDimensionEntries().get(0).addOneMember(new DefaultDimMember(822L, "A02", "A02", 10));
        DefaultMetricDimMmeber money = new DefaultMetricDimMmeber();
        money.setNumber("Money");
        money.setName("Money");
        rows.getMetricDimMmebers().add(money);
        template.getPartitionSetting().getRowPartition().add(rows);
        template.getPartitionSetting().getColPartition().add(partition("Period", 803L, "M_M01"));
        // Each entry lists dimension, member id, member number and range, separated by spaces.
        // Only the entity page uses range 50, the same range the quote row gives member 701.
        String[] pages = {"Entity 701 Entity 50", "BudgetPeriod 804 BP_M01 10", "Year 805 FY2024 10", "Version 806 V01 10", "DataType 807 Budget 10",
            "Currency 808 CNY 10", "ChangeType 809 CurrentPeriod 10", "AuditTrail 810 EntityInput 10", "InternalCompany 811 ICNone 10"};
        for (String page : pages) {
            String[] p = page.split(" ");
            DefaultPageDimensionEntry entry = new DefaultPageDimensionEntry();
            // The dimension name fills both of the middle arguments of DefaultDimension, and the
            // outer two stay null.
            entry.setDimension(new DefaultDimension(null, p[0], p[0], null));
            entry.addOneMember(new DefaultDimMember(Long.valueOf(p[1]), p[2], p[2], Integer.parseInt(p[3])));
            template.addPagemembentry(entry);
        }
        // The serialized model is then quoted again by JSON.toJSONString in the test, so it goes
        // into the template's data field as a string.
        return TemplateModelJSONUtil.toJSONString(template);
    }

    /**
     * Builds a partition with one dimension and one member at range 10, used for the row's A01 and
     * the column's M_M01.
     */
    private static RowColPartition partition(String dimension, Long memberId, String member) {
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(new DefaultDimension(null, dimension, dimension, null));
        entry.addOneMember(new DefaultDimMember(memberId, member, member, 10));
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(entry);
        return partition;
    }
}
