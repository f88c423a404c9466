/*
 * Drives business-rule catalog, list, editor, release, execution-case and upgrade screens through
 * the scripted launcher. It checks their printed output, SQL reads and cube cells. Each test runs
 * the prelude and then its own seeds, and the after-each reset empties the stores and the model
 * cache. String helpers build the launcher commands: one builds an account member record, one a
 * member formula term, one a grid save event from |-separated terms, and one the business model's
 * view entries. Variables captured with "keep" carry the new rules' ids from their creation into
 * later saves and into the case's entries.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.bos.stub.OlapStore;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * A rule catalog saved, the rule list from the app menu, two rules made in its rule editor and released from it,
 * an execution case made on its case page, the case run on the cube's cells.
 */
class BizRuleListLauncherTest {
    /**
     * Fixes every dimension except Account, so a caller appends an account number, then optionally
     * a value: CELL + "A01 100" writes 100, and CELL alone plus an account reads the cell.
     */
    private static final String CELL = "cube M01 Entity=E01 Period=M_M01 BudgetPeriod=BP_M01 Year=FY2024 Version=V01 DataType=Budget"
            + " Currency=CNY ChangeType=CurrentPeriod AuditTrail=EntityInput InternalCompany=ICNone Metric=Money Account=";

    /**
     * Clears the shared stores so each test's fixed ids start out unused.
     */
    @AfterEach
    void reset() {
        EntityStore.clear();
        OlapStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void theCaseMadeFromTheListRunsItsRulesInOrder() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Seeds model 501 with report type 7, the user's selection of it for application 7, and
        // business model 901 with views for dimensions 601 to 612. It adds accounts A01 to A04 and
        // puts A01=100 and A02=50 in the cube.
        launcher.run("data epm_model {\"id\":501,\"number\":\"M01\",\"shownumber\":\"M01\",\"name\":\"Budget 2024\",\"reporttype\":\"7\"}\n"
                + "data epm_userselect {\"application\":\"7\",\"modifier\":1001,\"date\":\"2026-12-01\",\"model\":{\"_entity\":\"epm_model\",\"id\":501}}\n"
                + "data eb_businessmodel {\"id\":901,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"BM01\",\"name\":\"BM\",\"viewentry\":[" + views() + "]}\n"
                + member(802, "A01") + member(8021, "A02") + member(8022, "A03") + member(8023, "A04")
                + CELL + "A01 100\n" + CELL + "A02 50");
        // A new catalog is saved and the catalog list is opened, which should show exactly that
        // one row.
        String out = launcher.run("open kd.epm.eb.formplugin.formula.BizRuleCatalogEditPlugin -base=new model:long=501\nset name Cost\nset number cost\nop save\n"
                + "open list:eb_bizrulecatalog\nclose");
        assertTrue(out.contains("list rows: 1"), out);
        // Each "keep" captures the digits of focusIdString from the new-rule output into r1 or r2.
        // r1's first save has an empty name and should be refused; its second, named Sum, makes
        // A03 = A01 + A02. r2, named Double, makes A04 = A03 * 2. relation_graph is clicked with
        // no rule selected.
        out = launcher.run("open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=" + BizRuleGroupListPlugin2.class.getName() + " -app=bgmd\n"
                + "item bar_add\ncustom customcontrolap newRule {}\nkeep r1 \"focusIdString\":\"(\\d+)\"\n"
                + save("r1", "", term("A03", 8022) + "|=|" + term("A01", 802) + "|+|" + term("A02", 8021))
                + save("r1", "Sum", term("A03", 8022) + "|=|" + term("A01", 802) + "|+|" + term("A02", 8021)) + "close\n"
                + "item bar_add\ncustom customcontrolap newRule {}\nkeep r2 \"focusIdString\":\"(\\d+)\"\n"
                + save("r2", "Double", term("A04", 8023) + "|=|" + term("A03", 8022) + "|*2") + "close\n"
                + "item bar_refresh\nitem relation_graph");
        assertTrue(out.contains("第1行规则名称不可为空") && out.contains("list rows: 2") && out.contains("请选择一条业务规则"), out);
        // Both rules are selected and released, with btnok confirming. The same two are then
        // released again, which should raise the prompt that at least one unreleased rule must be
        // selected.
        out = launcher.run("select 0 1\nitem btn_release\nclick btnok\nclick btn_release\nselect 0 1\nitem btn_release\n"
                + "sql SELECT fname, fstatus FROM t_eb_bizruleset");
        assertTrue(out.contains("Sum | 1") && out.contains("Double | 1") && out.contains("请至少选择一条未发布的规则"), out);
        // The case lists r1 at seq 1 and r2 at seq 2. The task therefore computes A03 = 100 + 50 =
        // 150 first and then A04 = 150 * 2 = 300, a result that needs the rules to run in that
        // order.
        out = launcher.run("item bar_executecase2\nset number C01\nset name Case\nset model 501\nset businessmodel 901\nop newentry\nop newentry\n"
                + "set ruleentity.0.seq 1\nset ruleentity.0.bizrule ${r1}\nset ruleentity.1.seq 2\nset ruleentity.1.bizrule ${r2}\nop save\n"
                + "task kd.epm.eb.formplugin.rulemanage.ruleexecute.task.ExecuteRuleTask modelNumber=M01 caseNumber=C01\n"
                + "cube M01 Account=A04");
        assertTrue(out.contains("saved eb_bizruledimfilter") && out.contains("{FMONEY=300}"), out);
    }

    @Test
    void theListsUpgradeTakesAnOldRuleWhoseNumberHasNoColon() throws IOException {
        // The old number R01 has no colon, so the upgraded number gains the dimension prefix
        // Account:. Business model 901 is filled in and the formula is unchanged.
        String out = upgrade("R01", "Account:A01=Account:A02");
        assertTrue(out.contains("升级成功") && out.contains("7001 | Account:R01 | 901 | Account:A01=Account:A02"), out);
    }

    @Test
    void theListsUpgradeKeepsEveryFunctionOfAnOldRulesFormula() throws IOException {
        // Here the number already holds a colon and is kept as it is, and both MBR function terms
        // survive in the formula.
        String out = upgrade("A01:1", "Account:A01=MBR:[F`Parent`1]+MBR:[F`Sibling`2]");
        assertTrue(out.contains("7001 | Account:A01:1 | 901 | Account:A01=MBR:[F`Parent`1]+MBR:[F`Sibling`2]"), out);
    }

    /** An old rule (no business model yet) of the given number and formula, upgraded by the list's button; prints the rule's row. */
    private static String upgrade(String number, String formula) throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = BizRuleListLauncherTest.class.getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The number and formula are pasted straight into the JSON record, so neither may contain
        // a double quote. The rule is seeded with no business model, so the upgrade button has one
        // to fill in.
        return launcher.run("data epm_userselect {\"application\":\"7\",\"modifier\":1001,\"date\":\"2026-12-01\",\"model\":{\"_entity\":\"epm_model\",\"id\":501}}\n"
                + "data eb_bizruleset {\"id\":7001,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"" + number + "\",\"name\":\"Old\",\"ruletype\":\"0\","
                + "\"dataset\":951,\"account\":802,\"metric\":812,\"usescope\":\"[{\\\"dimensionNumber\\\":\\\"Metric\\\"}]\",\"formulastring\":\"" + formula + "\"}\n"
                + "open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=" + BizRuleGroupListPlugin2.class.getName() + " -app=bgmd\n"
                + "item bar_updateold\nsql SELECT fid, fnumber, fbizctrlrangeid, fformulastring FROM t_eb_bizruleset");
    }

    /** The editor grid's save of one row: the rule's formula terms (members, and texts between them), split by | as the grid holds them. */
    private static String save(String row, String name, String terms) {
        // Pieces beginning with "{" are member terms from term(); every other piece becomes a text
        // term. For example, term(A04)|=|term(A03)|*2 gives member, text "=", member, text "*2".
        StringBuilder formula = new StringBuilder();
        for (String term : terms.split("\\|")) {
            formula.append(formula.length() == 0 ? "" : ",").append(term.startsWith("{") ? term : "{\"typeString\":\"text\",\"valueString\":\"" + term + "\"}");
        }
        // The ${row} placeholder is replaced by the id kept earlier, so the save targets the rule
        // created in the editor. Each rule's range is the Metric member Money with scope 10.
        return "custom customcontrolap save {\"ruleManageRowPojoList\":[{\"idString\":\"${" + row + "}\",\"modelIdLongString\":\"501\",\"businessModelIdLongString\":\"901\","
                + "\"dimensionNumberString\":\"Account\",\"executerangeString\":\"ALL\",\"nameString\":\"" + name + "\",\"ruleRangePojoList\":[{\"numberString\":\"Metric\","
                + "\"ruleRangMemberPojoList\":[{\"numberString\":\"Money\",\"scopeString\":\"10\"}]}],\"formulaPojoList\":[" + formula + "]}]}\n";
    }

    private static String term(String number, long id) {
        // The main member id must be the id of the account record that member() seeded with the
        // same number.
        return "{\"typeString\":\"member\",\"valueString\":\"" + number + "\",\"numberString\":\"" + number + "\",\"mainMemberIdString\":\"" + id + "\"}";
    }

    private static String member(long id, String number) {
        // Every account is a leaf at level 2 under parent 702 in dataset 951, and its dseq equals
        // its id.
        return "data epm_accountmembertree {\"id\":" + id + ",\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":602},"
                + "\"number\":\"" + number + "\",\"name\":\"" + number + "\",\"longnumber\":\"Account!" + number + "\",\"parent\":{\"_entity\":\"epm_accountmembertree\",\"id\":702},"
                + "\"level\":2,\"dseq\":" + id + ",\"isleaf\":true,\"dataset\":{\"_entity\":\"eb_dataset\",\"id\":951}}\n";
    }

    private static String views() {
        StringBuilder sb = new StringBuilder();
        // Builds 12 view entries, for dimensions 601 through 612, with a comma before every entry
        // but the first.
        for (int id = 601; id <= 612; id++) {
            sb.append(id == 601 ? "" : ",").append("{\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":").append(id).append("}}");
        }
        return sb.toString();
    }
}
