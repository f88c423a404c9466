/*
 * Drives the examine (check rule) screens through the stub launcher. Each test starts a fresh
 * launcher, runs the shared prelude script, loads entity records with data commands and cube cells
 * with cube commands, then scripts form actions and asserts on the text the launcher returns.
 * Records, cells and caches persist across runs of one launcher, so later steps see what earlier
 * steps stored, saved or cached. reset empties the entity store, the OLAP store, the model cache
 * and the rule cache of model 501, the model the records reference, after each test.
 */
package kd.epm.eb.formplugin.examine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.bos.stub.OlapStore;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;

/**
 * The examine list from the menu; "new" on a category opens the rule form on that category and its business model;
 * a rule made there of two members picked from the member tree saves with its formula and a number. The task page
 * checks its selected reports on the rules of their template, on the cube's cells; its report list opens a report's check
 * report, with the rule's rows.
 */
class ExamineListLauncherTest {
    /**
     * JSON fragment pointing a record at model 501. reset clears the rule cache of the same id, so
     * the two must change together.
     */
    private static final String MODEL = "\"model\":{\"_entity\":\"epm_model\",\"id\":501}";
    /**
     * One fixed member for each dimension other than Entity and Account, shared by every cube cell
     * written here. These are the same members as the page entries of templateData, so the check
     * reads the cells the cube commands write. The leading and trailing spaces let it sit between
     * the account member and the value: "cube M01 Entity=E01 Account=A01" + CELL + "100" ends in
     * "Metric=Money 100".
     */
    private static final String CELL = " Period=M_M01 BudgetPeriod=FY2024.M01 Year=FY2024 Version=V01 DataType=Budget Currency=CNY"
            + " ChangeType=CurrentPeriod AuditTrail=EntityInput InternalCompany=ICNone Metric=Money ";

    /**
     * Runs after each test so no stored record, cube cell, cached model or cached rule reaches the
     * next test. The examine cache is cleared per model, so the model id is named explicitly.
     */
    @AfterEach
    void reset() {
        EntityStore.clear();
        OlapStore.clear();
        ModelCacheContext.removeAllModel();
        ExamineServiceImpl.getInstance().clearExamineCache(501L);
    }

    @Test
    void aNewRuleTakesTheClickedCategoryAndItsBusinessModel() throws IOException {
        Launcher launcher = new Launcher();
        // Each test feeds the shared prelude script first. Member 802, picked below as A01, is not
        // loaded by this test and is expected from that base.
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Loads a leaf category at level 3 tied to business model 901. It also loads account A02
        // (id 8021) as a leaf under parent 702 of dimension 602, so the member tree offers it as a
        // second member.
        launcher.run("data eb_examinecategory {\"id\":10041,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"name\":\"Category\",\"level\":3,"
                + "\"businessmodel\":{\"_entity\":\"eb_businessmodel\",\"id\":901},\"isleaf\":true}\n"
                + "data epm_accountmembertree {\"id\":8021,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":602},"
                + "\"number\":\"A02\",\"name\":\"A02\",\"longnumber\":\"Account!A02\",\"parent\":{\"_entity\":\"epm_accountmembertree\",\"id\":702},\"level\":2,\"isleaf\":true}");
        // The list is opened through the menu plugin with the list plugin's class as formid.
        // Clicking category node 10041 and then new opens the rule form, and saving straight away,
        // with no name set, must be refused.
        String out = launcher.run("open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=" + ExamineListPlugin.class.getName()
                + " -app=bgmd KEY_MODEL_ID:long=501\nnode treeviewap 10041\nitem bar_new\nitem barsave");
        // The rule form must be opened by the list page, with the clicked node's id as group and
        // that category's business model, 901, carried over.
        assertTrue(out.contains("eb_examine[page3] opened form (1 plugin, by bos_list[page2], params {model=501, businessmodel=901, group=10041})"), out);
        assertTrue(out.contains("名称不能为空"), out);
        // keep captures, under k1 and k2, the text matching formult followed by digits that each
        // tree click produces. The ${k1}={k2} text sent to the formula control then names the two
        // picked members. Setting the main dimension raises a confirmation, answered yes.
        out = launcher.run("set name Rule\nset maindimension 602-Account\nanswer yes\nnode treeviewap2 802\nkeep k1 (formult\\d+)\nnode treeviewap2 8021\nkeep k2 (formult\\d+)\n"
                + "set failoverway A\nitem barsave\ncustom examineformultext getNewText {\"${k1}\"}={\"${k2}\"}");
        // The number begins with the main dimension and the formula's first member (Account:A01_)
        // and continues with a part the assertion leaves open. The formula stores each member as a
        // dimension|member pair.
        assertTrue(out.contains("saved eb_examine") && out.contains("number=Account:A01_") && out.contains("formula=\"Account|A01\"=\"Account|A02\""), out);
    }

    @Test
    void aFailoverWayAndValueChosenInTheParamDialogBothReachTheRule() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Rule 10042 starts with failover way B and value 0.5, so a saved A and 5 can only come
        // from the dialog.
        launcher.run("data eb_examinecategory {\"id\":10041," + MODEL + ",\"name\":\"Category\",\"level\":3,\"businessmodel\":{\"_entity\":\"eb_businessmodel\",\"id\":901},\"isleaf\":true}\n"
                + "data eb_examine {\"id\":10042," + MODEL + ",\"businessmodel\":{\"_entity\":\"eb_businessmodel\",\"id\":901},\"number\":\"EX01\",\"name\":\"Examine\","
                + "\"group\":{\"_entity\":\"eb_examinecategory\",\"id\":10041},\"formula\":\"\",\"rangediminfo\":\"{}\",\"maindimension\":\"602-Account\",\"remarkcolor\":\"red\","
                + "\"failoverway\":\"B\",\"failoverval\":0.5}");
        // link 0 number opens the first listed rule. The param setting dialog is filled and
        // confirmed, then the colour control's confirm sends red, the colour the rule already has.
        String out = launcher.run("open " + ExamineListPlugin.class.getName() + " -list=eb_examine KEY_MODEL_ID:long=501\nlink 0 number\n"
                + "item toolbarap.paramsetting\nset failoverway A\nset failoverval 5\nclick btnok\n"
                + "custom customcontrolap_color btnok {\"commonComponentModelPojo\":{\"prefabricatedValueString\":\"red\"}}");
        // The dialog must close, and the rule record must then carry both the new value 5 and the
        // new way A.
        assertTrue(out.contains("examine_param_setting[page3] closed") && out.contains("failoverval=5, formula=") && out.contains("failoverway=A, id=10042"), out);
    }

    @Test
    void theTaskListsCheckFailsOnARuleItsCellsBreakAndPassesOnceTheyMeetIt() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        StringBuilder views = new StringBuilder();
        // Builds one view entry for each dimension id from 601 to 612, twelve in all. They are
        // comma-joined with no comma before the first: {...601}},{...602}},...
        for (int dimension = 601; dimension <= 612; dimension++) {
            views.append(views.length() == 0 ? "" : ",").append("{\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":").append(dimension).append("}}");
        }
        // %2$s reuses the second argument, so format(account, 802, "A01") gives a member whose
        // number and name are both A01. Both accounts sit in dataset 951, the template's dataset.
        String account = "data epm_accountmembertree {\"id\":%d," + MODEL + ",\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":602},\"number\":\"%2$s\",\"name\":\"%2$s\","
                + "\"parent\":{\"_entity\":\"epm_accountmembertree\",\"id\":702},\"level\":2,\"isleaf\":true,\"dataset\":{\"_entity\":\"eb_dataset\",\"id\":951}}\n";
        // The arguments are id, number, parent id, level and leaf flag. FY2024 (834) is a non-leaf
        // at level 2 under 704; FY2024.M01 (835) is a leaf at level 3 under 834.
        String period = "data epm_bperiodmembertree {\"id\":%d," + MODEL + ",\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":604},\"number\":\"%s\","
                + "\"parent\":{\"_entity\":\"epm_bperiodmembertree\",\"id\":%d},\"level\":%d,\"isleaf\":%b}\n";
        // The version and data type are shared by the task list and the report process, and match
        // the template's Version 806 and DataType 807 page members.
        String point = "\"version\":{\"_entity\":\"epm_versionmembertree\",\"id\":806},\"datatype\":{\"_entity\":\"epm_datatypemembertree\",\"id\":807}";
        // The formula is escaped once for Java and once for JSON, so it is stored as
        // "Account|A01"="Account|A02". The rule is active and tied to template 3101, which both
        // the task process and the report process for entity 801 use. The cube gets A01 = 100 and
        // A02 = 50, so the rule starts out broken.
        launcher.run(String.format(account, 802, "A01") + String.format(account, 8021, "A02")
                + String.format(period, 834, "FY2024", 704, 2, false) + String.format(period, 835, "FY2024.M01", 834, 3, true)
                + "data eb_businessmodel {\"id\":901," + MODEL + ",\"number\":\"BM01\",\"viewentry\":[" + views + "]}\n"
                + "data eb_templateentity {\"id\":3101," + MODEL + ",\"dataset\":{\"_entity\":\"eb_dataset\",\"id\":951},\"number\":\"TPL01\",\"name\":\"T1\","
                + "\"templatetype\":\"1\",\"data\":" + JSON.toJSONString(templateData()) + "}\n"
                + "data eb_examine {\"id\":10042," + MODEL + ",\"businessmodel\":{\"_entity\":\"eb_businessmodel\",\"id\":901},\"number\":\"EX01\",\"name\":\"A01 = A02\","
                + "\"formula\":\"\\\"Account|A01\\\"=\\\"Account|A02\\\"\",\"maindimension\":\"602-Account\",\"failoverway\":\"A\",\"status\":true,"
                + "\"ebtemplates\":[{\"fbasedataid\":{\"_entity\":\"eb_templateentity\",\"id\":3101}}]}\n"
                + "data eb_tasklist {\"id\":4001," + MODEL + ",\"bizmodel\":{\"_entity\":\"eb_businessmodel\",\"id\":901},\"name\":\"TP\","
                + "\"year\":{\"_entity\":\"epm_bperiodmembertree\",\"id\":834}," + point + "}\n"
                + "data eb_task {\"id\":4101,\"tasklist\":{\"_entity\":\"eb_tasklist\",\"id\":4001}," + MODEL + ",\"name\":\"T\",\"isclosed\":true}\n"
                + "data eb_taskprocess {\"id\":4501,\"task\":{\"_entity\":\"eb_task\",\"id\":4101},\"org\":{\"_entity\":\"epm_entitymembertree\",\"id\":801},"
                + "\"template\":{\"_entity\":\"eb_templateentity\",\"id\":3101},\"templatetype\":\"eb_templateentity\",\"executor\":{\"_entity\":\"bos_user\",\"id\":1001},\"state\":\"0\"}\n"
                + "data eb_reportprocess {\"id\":4601," + MODEL + ",\"template\":{\"_entity\":\"eb_templateentity\",\"id\":3101},"
                + "\"entity\":{\"_entity\":\"epm_entitymembertree\",\"id\":801},\"period\":{\"_entity\":\"epm_bperiodmembertree\",\"id\":834}," + point + ",\"status\":\"0\"}\n"
                + "cube M01 Entity=E01 Account=A01" + CELL + "100\ncube M01 Entity=E01 Account=A02" + CELL + "50");
        // Opens the task page from the menu and picks tree node 801_4101_3, which carries the ids
        // of entity 801 and task 4101. It then selects the first report row and runs the check
        // from the list. The script is kept in a variable so it can be rerun after each cell
        // change.
        String check = "open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=eb_executetask KEY_MODEL_ID:long=501\n"
                + "node tasktree 801_4101_3\nselect entryentity 0\nitem toolbarap.examinecheck_inlist";
        String out = launcher.run(check);
        // A01 at 100 against A02 at 50 breaks A01 = A02, so the check must fail.
        assertTrue(out.contains("tip: 勾稽检查不通过。"), out);
        // the check report of the task page's report list, opened from its number link: its rule row and the formula's members
        out = launcher.run("item toolbarap.examinereport_inlist\nlink 0 number");
        // The rule row shows its members in braces, with false as its result. (?s) lets . cross
        // lines, while [^\n]* keeps the dim column on the same line as A02's left result of 50.
        assertTrue(out.contains("report_status=不通过") && out.contains("examine_or_checkproject={A01}={A02}, leftresult=false")
                && out.matches("(?s).*examine_or_checkproject=\\{A02}, leftresult=50, [^\n]*dim\\d+=A02.*"), out);
        // Raising A02 to 100 meets the rule, and the same check script is rerun.
        out = launcher.run("cube M01 Entity=E01 Account=A02" + CELL + "100\n" + check);
        assertTrue(out.contains("success: 勾稽检查通过。"), out);
        // the rule saved as A01 = A02 * 2 (its save drops the model's rules from the cache) and A02 back to 50: the next check takes the saved rule
        launcher.run("data eb_examine {\"id\":10042," + MODEL + ",\"businessmodel\":{\"_entity\":\"eb_businessmodel\",\"id\":901},\"number\":\"EX01\",\"name\":\"A01 = A02 * 2\","
                + "\"formula\":\"\\\"Account|A01\\\"=\\\"Account|A02\\\"*2\",\"maindimension\":\"602-Account\",\"failoverway\":\"A\",\"status\":true,"
                + "\"ebtemplates\":[{\"fbasedataid\":{\"_entity\":\"eb_templateentity\",\"id\":3101}}]}");
        // The data command writes the record without going through the form's save. Clearing model
        // 501's rule cache here makes the next check read the stored formula.
        ExamineServiceImpl.getInstance().clearExamineCache(501L);
        // With A02 back at 50, 100 = 50 * 2 holds. The pass therefore shows the new formula is
        // used, since the same cells failed the old formula above.
        out = launcher.run("cube M01 Entity=E01 Account=A02" + CELL + "50\n" + check);
        assertTrue(out.contains("success: 勾稽检查通过。"), out);
    }

    /** The template as the designer saves it: rows A01 and A02, column M_M01, a page member each other dimension (the entity: all below its root). */
    private static String templateData() {
        DefaultTemplateModel template = new DefaultTemplateModel();
        DefaultRowColDimensionEntry accounts = new DefaultRowColDimensionEntry();
        accounts.setDimension(new DefaultDimension(null, "Account", "Account", null));
        // Member ids 802 and 8021 must equal the account member ids loaded by the test, so that
        // the rule, the template and the cube name the same members.
        accounts.addOneMember(new DefaultDimMember(802L, "A01", "A01", 10));
        accounts.addOneMember(new DefaultDimMember(8021L, "A02", "A02", 10));
        RowColPartition rows = new RowColPartition();
        rows.addOneRowColDimensionEntry(accounts);
        template.getPartitionSetting().getRowPartition().add(rows);
        // Each entry is space-separated into dimension, member id, member number and a last
        // integer. For example, "Version 806 V01 10" gives dimension Version with member 806,
        // numbered and named V01, and 10. No field may contain a space.
        String[] pages = {"Entity 701 Entity 50", "Period 803 M_M01 10", "BudgetPeriod 835 FY2024.M01 10", "Year 805 FY2024 10", "Version 806 V01 10",
            "DataType 807 Budget 10", "Currency 808 CNY 10", "ChangeType 809 CurrentPeriod 10", "AuditTrail 810 EntityInput 10", "InternalCompany 811 ICNone 10",
            "Metric 812 Money 10"};
        for (String page : pages) {
            String[] p = page.split(" ");
            DefaultPageDimensionEntry entry = new DefaultPageDimensionEntry();
            // The dimension name serves as both number and name; no dimension id is given.
            entry.setDimension(new DefaultDimension(null, p[0], p[0], null));
            entry.addOneMember(new DefaultDimMember(Long.valueOf(p[1]), p[2], p[2], Integer.parseInt(p[3])));
            template.addPagemembentry(entry);
        }
        // The result is wrapped once more by fastjson's toJSONString in the test, so the template
        // JSON is stored as a string value in the record's data field.
        return TemplateModelJSONUtil.toJSONString(template);
    }
}
