/*
 * Drives the report screens through the stub launcher, on records loaded by data and sql commands
 * after the shared prelude script. The first test walks from the report preparation list into a
 * report and uses the report control's cell menu to add, reopen and delete cell notes, checking
 * the control's tagged cells and the stored note records. The second loads two report processes
 * and checks the report query page's list and status counts, then checks them again after the
 * model permission is emptied. Each test uses one launcher; reset clears the entity store and the
 * model cache afterwards.
 */
package kd.epm.eb.formplugin.report.reportview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.spread.Spread;
import kd.bos.report.ReportList;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;

/**
 * The report's cell menu opens a note on the selected cell (saved as the report's attachment record, the cell
 * tagged), opens it again to edit and deletes it; the report query page.
 */
class ReportAttachmentLauncherTest {

    @AfterEach
    void reset() {
        // Only stored records and cached models are cleared; these tests write no cube cells.
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void cellNoteIsSavedUnderTheReportAndCell() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String model = "\"model\":{\"_entity\":\"epm_model\",\"id\":501}";
        // This fragment starts inside a value: it follows "year": and "period":, so the scheme
        // assignment and the report process share period 804, version 806 and data type 807.
        // Period 804 is also the template's BudgetPeriod page member.
        String point = "{\"_entity\":\"epm_bperiodmembertree\",\"id\":804},\"version\":{\"_entity\":\"epm_versionmembertree\",\"id\":806},"
                + "\"datatype\":{\"_entity\":\"epm_datatypemembertree\",\"id\":807}";
        // User 1001 is listed in the model permission, and two member quote rows are written by
        // SQL. The quote entry points at template 2101 with range '50', the same member 701 and
        // integer as the template's Entity page entry. View 1601 of dimension 601 holds E01 as
        // member 801. Scheme 3001 uses that view and assigns template 2101 to org 801, and report
        // process 3301 is the report opened below.
        launcher.run("data epm_accountmembertree {\"id\":822," + model + ",\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":602},\"number\":\"A02\","
                + "\"name\":\"A02\",\"longnumber\":\"Account!A02\",\"parent\":{\"_entity\":\"epm_accountmembertree\",\"id\":702},\"level\":2,\"isleaf\":true}\n"
                + "data epm_modelperm {\"id\":7051," + model + ",\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":1001}}]}\n"
                + "sql INSERT INTO t_eb_memberquote (fid, fmodelid, fdimensionid, fmemberid, ftype) VALUES (7061, 501, 601, 701, '1')\n"
                + "sql INSERT INTO t_eb_memberquoteentry (fid, fquoteid, fsourcetype, fsourceid, frange) VALUES (7062, 7061, 1, 2101, '50')\n"
                + "data eb_dimensionview {\"id\":1601," + model + ",\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601},\"number\":\"EV\"}\n"
                + "data eb_viewmember {\"id\":1652," + model + ",\"view\":{\"_entity\":\"eb_dimensionview\",\"id\":1601},\"number\":\"E01\",\"memberid\":801,\"level\":1}\n"
                + "data eb_templatecatalog {\"id\":2001," + model + ",\"number\":\"root\",\"name\":\"All\",\"level\":1}\n"
                + "data eb_templateentity {\"id\":2101," + model + ",\"templatecatalog\":{\"_entity\":\"eb_templatecatalog\",\"id\":2001},\"number\":\"TPL01\","
                + "\"name\":\"Income\",\"dataset\":{\"_entity\":\"eb_dataset\",\"id\":951},\"templatetype\":\"1\",\"data\":" + JSON.toJSONString(templateData()) + "}\n"
                + "data eb_rptscheme {\"id\":3001," + model + ",\"number\":\"RS01\",\"name\":\"RS01\",\"bizrange\":{\"_entity\":\"eb_businessmodel\",\"id\":901},"
                + "\"orgview\":{\"_entity\":\"eb_dimensionview\",\"id\":1601},\"status\":true}\n"
                + "data eb_templateorg {\"id\":3101,\"scheme\":{\"_entity\":\"eb_rptscheme\",\"id\":3001},\"template\":{\"_entity\":\"eb_templateentity\",\"id\":2101},"
                + "\"org\":{\"_entity\":\"epm_entitymembertree\",\"id\":801},\"orgrange\":\"10\"}\n"
                + "data eb_schemeassign {\"id\":3201," + model + ",\"scheme\":{\"_entity\":\"eb_rptscheme\",\"id\":3001},\"year\":" + point + ",\"defaultassign\":true}\n"
                + "data eb_reportprocess {\"id\":3301," + model + ",\"template\":{\"_entity\":\"eb_templateentity\",\"id\":2101},"
                + "\"entity\":{\"_entity\":\"epm_entitymembertree\",\"id\":801},\"period\":" + point + ",\"status\":\"0\"}\n"
                + "data epm_userselect {\"id\":7050,\"application\":\"7\",\"modifier\":1001,\"date\":\"2026-12-01\"," + model + "}");
        // the report's cell menu on no data cell (the header cell A1) is refused; then a note each on B2 (A01) and B3 (A02)
        String out = launcher.run("open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin"
                + " -app=bgmd\nnode orgtree 3001#801\nlink billlist_entity 0 reportname\nitem report.uploadCellAttachement");
        assertTrue(out.contains("tip: 请选择有效的单元格。"), out);
        // Row and column are zero-based, so 1 1 is B2 and 2 1 is B3. Each note is saved through
        // the note form's save operation.
        out = launcher.run("cell report 1 1\nitem report.uploadCellAttachement\nset remark Note on B2\nop save\n"
                + "cell report 2 1\nitem report.uploadCellAttachement\nset remark Note on B3\nop save");
        // The spread is fetched once and kept, because the later assertions read it after the note
        // forms have opened and closed.
        Spread spread = launcher.current().getControl("report");
        // Tagged cells are listed as row,column pairs, one pair for each saved note.
        assertEquals("[1,1, 2,1]", spread.getTagged().toString(), out);
        out = launcher.run("cell report 1 1\nitem report.uploadCellAttachement");
        // Opening the menu again on B2 loads the saved note into the form.
        assertEquals("Note on B2", launcher.current().getModel().getValue("remark"), out);
        // close shuts the reopened note form before B3 is chosen on the report. The delete asks
        // for confirmation, answered yes.
        out = launcher.run("close\ncell report 2 1\nitem report.deleteCellAttachement\nanswer yes");
        List<DynamicObject> notes = EntityStore.list("eb_reportattachment");
        assertEquals(1, notes.size(), out);
        // The remaining note's number joins the report process id and the cell address, here 3301
        // and B2.
        assertEquals("3301_B2", notes.get(0).getString("number"), out);
        // Deleting the B3 note also drops its tag, leaving only 1,1.
        assertEquals("[1,1]", spread.getTagged().toString(), out);
    }

    @Test
    void queryPageListsTheReportsOfItsModel() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // An unfinished record prefix ending in a comma, completed for each use with an id and an
        // entity. The status is its only quoted "0", so the replace below turns it into "3"
        // without touching the unquoted ids.
        String process = "data eb_reportprocess {\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"template\":{\"_entity\":\"eb_templateentity\",\"id\":2101},\"status\":\"0\",";
        // the user is the model's administrator: every entity's reports are the user's to read
        String out = launcher.run("data epm_modelperm {\"id\":7051,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":1001}}]}\n"
                + "data eb_templateentity {\"id\":2101,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"TPL01\",\"name\":\"Income\","
                + "\"dataset\":{\"_entity\":\"eb_dataset\",\"id\":951}}\n" + process + "\"id\":3301,\"entity\":{\"_entity\":\"epm_entitymembertree\",\"id\":801}}\n"
                + process.replace("\"0\"", "\"3\"") + "\"id\":3302,\"entity\":{\"_entity\":\"epm_entitymembertree\",\"id\":701}}\n"
                + "open kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin KEY_MODEL_ID:long=501\nitem toolbarap.refresh1\nshow");
        // Both records of model 501 are listed.
        assertEquals(2, ((ReportList) launcher.current().getControl("reportlistap")).getReportModel().getRows().size(), out);
        assertEquals("2", ((Label) launcher.current().getControl("lab_all")).getText(), out);
        // one not prepared, one submitted: each under its own status label
        assertEquals("1", ((Label) launcher.current().getControl("lab_unsubmit")).getText(), out);
        assertEquals("1", ((Label) launcher.current().getControl("lab_submitted")).getText(), out);
        // a second query page (on no model: zero counts) leaves this page's counts as they are
        Label all = launcher.current().getControl("lab_all");
        out = launcher.run("open kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin\nclose");
        assertEquals("2", all.getText(), out);
        // no longer the administrator, and no entity given to read: no report is listed
        out = launcher.run("data epm_modelperm {\"id\":7051,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"modelpermentry\":[]}\nitem toolbarap.refresh1");
        assertEquals("0", ((Label) launcher.current().getControl("lab_all")).getText(), out);
    }

    /** TPL01 of the job: rows A01 and A02, column M_M01, a page member each other dimension (the entity: all below its root). */
    private static String templateData() {
        DefaultTemplateModel template = new DefaultTemplateModel();
        DefaultRowColDimensionEntry accounts = new DefaultRowColDimensionEntry();
        accounts.setDimension(new DefaultDimension(null, "Account", "Account", null));
        accounts.addOneMember(new DefaultDimMember(802L, "A01", "A01", 10));
        // Id 822 matches the A02 account record the first test loads.
        accounts.addOneMember(new DefaultDimMember(822L, "A02", "A02", 10));
        RowColPartition rows = new RowColPartition();
        rows.addOneRowColDimensionEntry(accounts);
        template.getPartitionSetting().getRowPartition().add(rows);
        // Period is placed on the column partition here, so the page list below leaves it out.
        DefaultRowColDimensionEntry periods = new DefaultRowColDimensionEntry();
        periods.setDimension(new DefaultDimension(null, "Period", "Period", null));
        periods.addOneMember(new DefaultDimMember(803L, "M_M01", "M_M01", 10));
        RowColPartition cols = new RowColPartition();
        cols.addOneRowColDimensionEntry(periods);
        template.getPartitionSetting().getColPartition().add(cols);
        // The same four-field, space-separated format as above. BudgetPeriod 804 is the period the
        // report process and scheme assignment point at.
        for (String page : new String[]{"Entity 701 Entity 50", "BudgetPeriod 804 BP_M01 10", "Year 805 FY2024 10", "Version 806 V01 10",
            "DataType 807 Budget 10", "Currency 808 CNY 10", "ChangeType 809 CurrentPeriod 10", "AuditTrail 810 EntityInput 10",
            "InternalCompany 811 ICNone 10", "Metric 812 Money 10"}) {
            String[] p = page.split(" ");
            DefaultPageDimensionEntry entry = new DefaultPageDimensionEntry();
            entry.setDimension(new DefaultDimension(null, p[0], p[0], null));
            entry.addOneMember(new DefaultDimMember(Long.valueOf(p[1]), p[2], p[2], Integer.parseInt(p[3])));
            template.addPagemembentry(entry);
        }
        return TemplateModelJSONUtil.toJSONString(template);
    }
}
