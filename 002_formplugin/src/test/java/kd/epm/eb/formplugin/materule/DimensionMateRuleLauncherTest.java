/*
 * Drives model 501's dimension matching rule list through the launcher, first adding a rule for a
 * bill and then deleting all of the model's rules. The first test builds a cloud, app and bill
 * chain of bill structures and four business registrations for that bill. It fills the rule header
 * and saves, then fills each entry row's service column and saves again. The second test stores
 * rules of two models and checks that delete-all keeps model 502's rule.
 */
package kd.epm.eb.formplugin.materule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** A dimension matching rule for a bill, added from the rule list, is saved and listed with its bill. */
class DimensionMateRuleLauncherTest {

    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void ruleOfABillIsSavedAndListed() throws Exception {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Template for a business registration under bill 9002, where one value fills the id
        // suffix, number, name and type. For example, String.format(reg, 2, 2, 2, 2) gives id
        // 1900000000000009102, number f2 and type 2.
        String reg = "data eb_bgcontrolbizreg {\"id\":190000000000000910%d,\"number\":\"f%d\",\"name\":\"F%d\",\"type\":\"%d\",\"bizunitid\":9002}\n";
        launcher.run("data eb_structofbill {\"id\":9000,\"number\":\"CL01\",\"name\":\"Finance cloud\"}\n"
                + "data eb_structofbill {\"id\":9001,\"number\":\"AP01\",\"name\":\"Expense app\",\"parent\":{\"_entity\":\"eb_structofbill\",\"id\":9000}}\n"
                + "data eb_structofbill {\"id\":9002,\"number\":\"er_bill\",\"name\":\"Expense bill\",\"parent\":{\"_entity\":\"eb_structofbill\",\"id\":9001}}\n"
                + String.format(reg, 1, 1, 1, 1) + String.format(reg, 2, 2, 2, 2) + String.format(reg, 3, 3, 3, 3) + String.format(reg, 4, 4, 4, 4)
                + "data epm_metricmembertree {\"id\":1900000000000008120,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":612},"
                + "\"number\":\"Amount\",\"name\":\"Amount\",\"parent\":{\"_entity\":\"epm_metricmembertree\",\"id\":712},\"level\":2,\"isleaf\":true,\"datatype\":\"1\",\"isagg\":true}");
        // Rows 0 to 3 receive the registrations of types 1, 2, 4 and 3 in that order, and row 4
        // receives the Amount metric.
        String out = launcher.run("open " + DimensionMateRuleListPlugin.class.getName() + " KEY_MODEL_ID:long=501\nset model 501\nitem toolbarap.btn_add\n"
                + "f7 businessmodel 901\nf7 application 9001\nf7 bill 9002\nset effectivetime 2026-01-01\nset title Rule one\nop save\n"
                + "f7 entryentity.0.servicecol 1900000000000009101\nf7 entryentity.1.servicecol 1900000000000009102\n"
                + "f7 entryentity.2.servicecol 1900000000000009104\nf7 entryentity.3.servicecol 1900000000000009103\n"
                + "f7 entryentity.4.servicecol 1900000000000008120\nop save");
        // The output must hold the tip that the first tab's organization business field may not be
        // empty, while exactly one rule is stored.
        assertTrue(out.contains("tip: 第1页签的组织业务字段不能为空"), out);
        assertEquals(1, EntityStore.list("eb_dimmaterule").size(), out);
        // The list row shows the bill's name and, as clound, its ancestors' names joined by a dot,
        // cloud first.
        DynamicObject row = launcher.current().getModel().getEntryRowEntity("entryentity", 0);
        assertEquals("Expense bill", row.getString("billname"), out);
        assertEquals("Finance cloud.Expense app", row.getString("clound"), out);
    }

    @Test
    void deleteAllKeepsTheRulesOfOtherModels() throws Exception {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Rule template: the arguments fill the rule id suffix, the model id, the entry id suffix,
        // the sub-entry id suffix and the number suffix.
        String rule = "data eb_dimmaterule {\"id\":700%d,\"model\":{\"_entity\":\"epm_model\",\"id\":%d},\"entryentity\":[{\"id\":710%d,\"name1\":\"Cloud.App\","
                + "\"subentryentity\":[{\"id\":720%d,\"number\":\"R%d\",\"bill\":{\"_entity\":\"eb_structofbill\",\"id\":9002},\"effectivetime\":\"2026-01-01\"}]}]}\n";
        launcher.run("data epm_model {\"id\":502,\"number\":\"M02\",\"name\":\"Other model\"}\n"
                + "data eb_structofbill {\"id\":9002,\"number\":\"er_bill\",\"name\":\"Expense bill\"}\n"
                + String.format(rule, 1, 501, 1, 1, 1) + String.format(rule, 2, 502, 2, 2, 2));
        // "answer yes" confirms the delete prompt; afterwards only model 502's rule may remain.
        String out = launcher.run("open " + DimensionMateRuleListPlugin.class.getName() + " KEY_MODEL_ID:long=501\nset model 501\nitem toolbarap.deleall\nanswer yes");
        assertEquals(1, EntityStore.list("eb_dimmaterule", new QFilter("model", "=", 502L)).size(), out);
    }
}
