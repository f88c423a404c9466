/*
 * Runs the budget apply and approval forms through a scripted launcher and checks its printed
 * output and the stores it writes. Each test first runs the shared prelude script, then seeds
 * records with "data" and "sql" commands and drives forms with open, set, op, click and similar
 * commands. Later steps read what earlier ones saved, so the commands within a test must keep
 * their order. The after-each reset empties the entity store, the cube store and the model cache,
 * so no test sees another's records. The private helper builds the escaped JSON of one dimension
 * column for a template's entry config.
 */
package kd.epm.eb.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.bos.stub.OlapStore;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * An apply bill takes its templates from its scheme's allotment (its entry's fields from the template's columns) and
 * saves its rows (in its table, and in the cube on its header's year, version and data type) once the scheme is assigned; the
 * approval list shows the approval bills of the model chosen in its filter; a central approval bill shows its apply bill's rows
 * and passes its node, the apply bill staying submitted; a report committed from the preparation list makes its approval
 * bill, submitted. The bill's import dialog hands the rows of its workbook back, an optional number left blank. An apply
 * template's write measure column outside the apply tab saves only with its adjust audit-trail members chosen.
 */
class ApplyBillLauncherTest {
    /**
     * Runs after every test because each test adds records under fixed ids (501, 4000 and so on);
     * without the reset, the next test's seeds would collide with these ids or be mixed with them.
     */
    @AfterEach
    void reset() {
        EntityStore.clear();
        OlapStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void theBillOfAnAssignedSchemeSavesAndSubmits() throws IOException {
        // A fresh launcher gets the prelude first, since every id used below assumes the model,
        // dimensions and members that the prelude creates.
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The entry config is a JSON string inside a JSON record inside a Java string, so its
        // quotes carry two levels of escaping. It holds entity and account dimension columns plus
        // a number column "amount". The tablecfg record points template 4000 at the table created
        // just before it, and the templateorg record attaches the template to scheme 4100.
        launcher.run("data eb_applytemplate {\"id\":4000,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dataset\":{\"_entity\":\"eb_dataset\",\"id\":951},\"number\":\"AT01\",\"name\":\"AT\",\"templatestatus\":\"1\","
                + "\"entrycfgjson_tag\":\"{\\\"columns\\\":[" + dimension("entity", "Entity", 601) + "," + dimension("account", "Account", 602)
                + ",{\\\"type\\\":\\\"Number\\\",\\\"key\\\":\\\"amount\\\",\\\"title\\\":\\\"Amount\\\",\\\"fieldtype\\\":\\\"NumberField\\\",\\\"sort\\\":3}]}\"}\n"
                + "data eb_applyscheme {\"id\":4100,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"AS01\",\"name\":\"AS\"}\n"
                + "sql CREATE TABLE IF NOT EXISTS t_eb_apply_e9 (fid BIGINT, fentryid BIGINT, frowindex INT, fbillnumber VARCHAR(100), fbilltype VARCHAR(10), fdatatype VARCHAR(10),"
                + " fcreator BIGINT, fcreatedate TIMESTAMP, fmodifier BIGINT, fmodifydate TIMESTAMP, fentity BIGINT, faccount BIGINT, famount DECIMAL(23,10))\n"
                + "data eb_applytemplate_tablecfg {\"id\":4002,\"applytemplateid\":4000,\"tablename\":\"t_eb_apply_e9\",\"columnjson\":\"[]\"}\n"
                + "data eb_templateorg {\"id\":4101,\"scheme\":{\"_entity\":\"eb_applyscheme\",\"id\":4100},\"applytemplate\":{\"_entity\":\"eb_applytemplate\",\"id\":4000},\"templatetype\":\"1\",\"recordseq\":1}");
        // The year, version and data type ids passed here match the scheme assignment added later.
        // The first save has no account on the row and the second lacks the assignment, so both
        // saves are expected to be refused.
        String out = launcher.run("open eb_bgapplybill modelId:long=501 schemeId:long=4100 orgId:long=801 yearId:long=805 versionId:long=806 dataTypeId:long=807 busModelId:long=901\n"
                + "op btns_newentry\nset entryentity1.0.entity E01\nset entryentity1.0.amount 100\nop save\nset entryentity1.0.account A01\nop save");
        // Both messages must appear in the one output, one from each refused save.
        assertTrue(out.contains("第1行的维度成员未填写完整") && out.contains("申报方案未分配"), out);
        // The assignment uses the same year 805, version 806 and data type 807 as the open bill,
        // so the still-open bill can now save and submit. The bill's table and the cube cell are
        // then read back.
        out = launcher.run("data eb_schemeassign {\"id\":4102,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"scheme\":{\"_entity\":\"eb_applyscheme\",\"id\":4100},"
                + "\"year\":{\"_entity\":\"epm_yearmembertree\",\"id\":805},\"version\":{\"_entity\":\"epm_versionmembertree\",\"id\":806},\"datatype\":{\"_entity\":\"epm_datatypemembertree\",\"id\":807}}\n"
                + "op save\nop submit\nsql SELECT faccount, famount FROM t_eb_apply_e9\ncube M01 Entity=E01 Account=A01 Year=FY2024 Version=V01 DataType=Budget");
        // "802 | 100.0" is the SQL row: account A01 stored as its id 802, then the amount.
        // "{FMONEY=100}" is the cube cell at E01/A01 for the header's year, version and data type.
        assertTrue(out.contains("保存成功") && out.contains("提交成功") && out.contains("802 | 100.0") && out.contains("{FMONEY=100}"), out);
        // The first search has no value and the second filters on model 501, which only approval
        // bill 4201 belongs to.
        out = launcher.run("data eb_approvebill {\"id\":4201,\"billno\":\"AB01\",\"modelid\":{\"_entity\":\"epm_model\",\"id\":501},\"createrid\":{\"_entity\":\"bos_user\",\"id\":1001}}\n"
                + "open list:eb_approvebill\nsearch filtercontainerap modelid.name\nsearch filtercontainerap modelid.name 501");
        // Taking the output from the last "list rows:" makes the row count come from the second,
        // filtered search, not from an earlier listing.
        assertTrue(out.contains("请选择体系") && out.substring(out.lastIndexOf("list rows:")).startsWith("list rows: 1"), out);
        // the central approval bill of the submitted bill shows it in its embedded apply form; its audit pass records its node
        out = launcher.run("data eb_centralappbill {\"id\":4301,\"billno\":\"CA01\",\"billstatus\":\"B\",\"model\":{\"_entity\":\"epm_model\",\"id\":501},"
                + "\"creator\":{\"_entity\":\"bos_user\",\"id\":1001},\"curnode\":\"\",\"centralshowplan\":\"\",\"centralapprptentity\":[{\"reportbillno\":\""
                + EntityStore.list("eb_bgapplybill").get(0).getString("billnumber") + "\",\"template\":{\"_entity\":\"eb_applytemplate\",\"id\":4000},"
                + "\"entity\":{\"_entity\":\"epm_entitymembertree\",\"id\":801},\"centralentity\":{\"_entity\":\"epm_entitymembertree\",\"id\":801}}]}\n"
                + "open eb_centralappbill -pk=4301 CURNODE=N1 centralAppPlan=P1");
        // One embedded entry row is expected, and its account shows as the member record with id
        // 802.
        assertTrue(out.contains("entry entryentity1: 1 row(s)") && out.contains("account=epm_accountmembertree#802"), out);
        // The audit pass runs on the central bill's own view, reached through "parent" after the
        // embedded apply form.
        out = launcher.run("parent\nop auditpass");
        // The curnode field was seeded empty, so "N1" can only come from the CURNODE parameter
        // given when the bill was opened.
        assertEquals("N1", EntityStore.find("eb_centralappbill", 4301L).getString("curnode"), out);
        // The test reads the first stored apply bill, which is the only one this test saved, and
        // expects its status value to be "C".
        assertEquals("C", EntityStore.list("eb_bgapplybill").get(0).getString("billstatus"), out);
    }

    @Test
    void aReportCommittedFromThePreparationListMakesItsSubmittedApprovalBill() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Reused wherever a record needs model 501 as its "model" field.
        String model = "\"model\":{\"_entity\":\"epm_model\",\"id\":501}";
        // This fragment starts in the middle of an object. It closes a period member (804) and
        // then adds version 806 and data type 807, so it must follow a key such as "year": or
        // "period":.
        String point = "{\"_entity\":\"epm_bperiodmembertree\",\"id\":804},\"version\":{\"_entity\":\"epm_versionmembertree\",\"id\":806},"
                + "\"datatype\":{\"_entity\":\"epm_datatypemembertree\",\"id\":807}";
        // Seeds everything the preparation list needs: user 1001's model permission, a member
        // quote of template 2101, an entity view whose root 701 has E01 (801) as its child,
        // template 2101 in a catalog, report scheme 3001 on business model 901 using that view,
        // the scheme's template and org, its default assignment, an open report process for E01 on
        // period 804, and the user's chosen model.
        launcher.run("data epm_modelperm {\"id\":7051," + model + ",\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":1001}}]}\n"
                + "sql INSERT INTO t_eb_memberquote (fid, fmodelid, fdimensionid, fmemberid, ftype) VALUES (7061, 501, 601, 701, '1')\n"
                + "sql INSERT INTO t_eb_memberquoteentry (fid, fquoteid, fsourcetype, fsourceid, frange) VALUES (7062, 7061, 1, 2101, '50')\n"
                + "data eb_dimensionview {\"id\":1601," + model + ",\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601},\"number\":\"EV\"}\n"
                + "data eb_viewmember {\"id\":1651," + model + ",\"view\":{\"_entity\":\"eb_dimensionview\",\"id\":1601},\"number\":\"Entity\",\"memberid\":701,\"level\":1}\n"
                + "data eb_viewmember {\"id\":1652," + model + ",\"view\":{\"_entity\":\"eb_dimensionview\",\"id\":1601},\"number\":\"E01\",\"memberid\":801,"
                + "\"parent\":{\"_entity\":\"eb_viewmember\",\"id\":1651},\"level\":2}\n"
                + "data eb_templatecatalog {\"id\":2001," + model + ",\"number\":\"root\",\"name\":\"All\",\"level\":1}\n"
                + "data eb_templateentity {\"id\":2101," + model + ",\"templatecatalog\":{\"_entity\":\"eb_templatecatalog\",\"id\":2001},\"number\":\"TPL01\","
                + "\"name\":\"Income\",\"dataset\":{\"_entity\":\"eb_dataset\",\"id\":951},\"templatetype\":\"1\"}\n"
                + "data eb_rptscheme {\"id\":3001," + model + ",\"number\":\"RS01\",\"name\":\"RS01\",\"bizrange\":{\"_entity\":\"eb_businessmodel\",\"id\":901},"
                + "\"orgview\":{\"_entity\":\"eb_dimensionview\",\"id\":1601},\"status\":true}\n"
                + "data eb_templateorg {\"id\":3101,\"scheme\":{\"_entity\":\"eb_rptscheme\",\"id\":3001},\"template\":{\"_entity\":\"eb_templateentity\",\"id\":2101},"
                + "\"org\":{\"_entity\":\"epm_entitymembertree\",\"id\":801},\"orgrange\":\"10\"}\n"
                + "data eb_schemeassign {\"id\":3201," + model + ",\"scheme\":{\"_entity\":\"eb_rptscheme\",\"id\":3001},\"year\":" + point + ",\"defaultassign\":true}\n"
                + "data eb_reportprocess {\"id\":3301," + model + ",\"template\":{\"_entity\":\"eb_templateentity\",\"id\":2101},"
                + "\"entity\":{\"_entity\":\"epm_entitymembertree\",\"id\":801},\"period\":" + point + ",\"status\":\"0\"}\n"
                + "data epm_userselect {\"id\":7050,\"application\":\"7\",\"modifier\":1001,\"date\":\"2026-12-01\"," + model + "}");
        // The first batch commit runs with no row selected and should raise a prompt. After row 0
        // is selected, the second commit is confirmed with btnok. The approval list is then
        // filtered to model 501.
        String out = launcher.run("open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin -app=bgmd\n"
                + "node orgtree 3001#801\nitem toolbarap.btn_batchcommit\nselect billlist_entity 0\nitem toolbarap.btn_batchcommit\nclick btnok\nclose\n"
                + "open list:eb_approvebill\nsearch filtercontainerap modelid.name 501");
        // The last "list rows:" must read 1, so exactly one approval bill matched model 501.
        assertTrue(out.contains("请选择报表") && out.contains("提交成功") && out.substring(out.lastIndexOf("list rows:")).startsWith("list rows: 1"), out);
        // Only one approval bill exists in this test, so get(0) is the committed report's bill.
        DynamicObject bill = EntityStore.list("eb_approvebill").get(0);
        assertEquals("B", bill.getString("billstatus"), out);
        // Org 801, period 804 and template 2101 are copied from the report process seeded above.
        assertEquals(801L, bill.getLong("eborgid.id"), out);
        assertEquals(804L, bill.getLong("dim_period.id"), out);
        assertEquals(2101L, bill.getDynamicObjectCollection("entryentity").get(0).getLong("tempid.id"), out);
    }

    @Test
    void theReportDataSearchBeforeATemplateIsChosenFindsNothing() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // No template is chosen before the two buttons are clicked, so the search has nothing to
        // find.
        String out = launcher.run("open kd.epm.eb.formplugin.applybill.SearchRepDataPlugin\nclick buttonap\nclick buttonap5");
        // The output must hold no "error" text, and it must report buttonap2 as hidden.
        assertTrue(!out.contains("error") && out.contains("hidden: buttonap2"), out);
    }

    @Test
    void theImportTakesARowWithAnOptionalNumberLeftBlank() throws IOException {
        // The workbook is written to a temp file because the upload command takes a file path.
        Path file = Files.createTempFile("apply", ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream to = Files.newOutputStream(file)) {
            // Titles go on the third sheet row (index 2) and the data row right below it. Only the
            // Name cell is set, so Amount is absent rather than zero.
            XSSFRow title = book.createSheet().createRow(2);
            title.createCell(0).setCellValue("Name");
            title.createCell(1).setCellValue("Amount");
            book.getSheetAt(0).createRow(3).createCell(0).setCellValue("travel");
            book.write(to);
        }
        // Each column's title matches a workbook heading, which is how the Name and Amount cells
        // map to the keys name and amount.
        String config = "{\"name\":\"AT\",\"entryColumns\":[{\"type\":\"Text\",\"key\":\"name\",\"title\":\"Name\",\"fieldtype\":\"TextField\"},"
                + "{\"type\":\"Number\",\"key\":\"amount\",\"title\":\"Amount\",\"fieldtype\":\"NumberField\"}]}";
        // This launcher runs no prelude: the import dialog only needs the column config passed as
        // a parameter.
        String out = new Launcher().run("open kd.epm.eb.formplugin.applybill.fileImport.BgApplyBillImportPlugin bizEntryConfig=" + config
                + "\nupload attachmentpanelap " + file + "\nclick btnok");
        // The import must succeed even though the row's number cell was never created.
        assertTrue(out.contains("导入成功") && out.contains("name=travel"), out);
    }

    @Test
    void aWriteMeasureColumnOutsideTheApplyTabNeedsItsAdjustMembers() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The single column is a Measure of category "h". The table config has an empty table
        // name. On the collect tab the column is made writable and h_amount is ticked, with no
        // adjust members chosen before the save.
        String out = launcher.run("data eb_applytemplate {\"id\":10001,\"number\":\"AT01\",\"name\":\"AT\",\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"entrycfgjson_tag\":"
                + "\"{\\\"columns\\\":[{\\\"type\\\":\\\"Measure\\\",\\\"key\\\":\\\"h_amount\\\",\\\"title\\\":\\\"Amount\\\",\\\"category\\\":\\\"h\\\"}]}\"}\n"
                + "data eb_applytemplate_tablecfg {\"id\":10002,\"applytemplateid\":10001,\"tablename\":\"\",\"columnjson\":\"[]\"}\n"
                + "open kd.epm.eb.formplugin.applytemplate.config.ApplyTemplateCfgPlugin templateId:long=10001 datasetId:long=951 modelId:long=501\n"
                + "tab tab_billtype tab_collect\nset entryentity_apply.0.edittype 可写\nset entryentity_apply.0.h_amount:boolean true\nop btn_save");
        // The required-field message must appear and the success message must not, so the save was
        // refused.
        assertTrue(out.contains("汇总 Amount 调整变动线索成员为必填项") && !out.contains("保存成功"), out);
    }

    /** A dimension column of the template's entry config: its members are the dimension's member entity's records. */
    private static String dimension(String key, String dimension, long dimensionId) {
        // q prints as backslash plus quote, so the column's JSON can sit inside the
        // entrycfgjson_tag string of the template record.
        String q = "\\\"";
        // The base entity id is built from the key: dimension("account", "Account", 602) gives
        // baseEntityId epm_accountmembertree, dimNumber Account and dimensionId 602.
        return "{" + q + "type" + q + ":" + q + "Dimension" + q + "," + q + "key" + q + ":" + q + key + q + "," + q + "title" + q + ":" + q + dimension + q + ","
                + q + "fieldtype" + q + ":" + q + "BaseDataField" + q + "," + q + "baseEntityId" + q + ":" + q + "epm_" + key + "membertree" + q + ","
                + q + "dimNumber" + q + ":" + q + dimension + q + "," + q + "dimensionId" + q + ":" + dimensionId + "}";
    }
}
