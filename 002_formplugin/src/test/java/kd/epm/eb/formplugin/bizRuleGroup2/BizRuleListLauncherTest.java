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

/** Job 14: the rule list from the app menu, an execution case made on its case page, the case run on the cube's cells. */
class BizRuleListLauncherTest {
    private static final String CELL = "cube M01 Entity=E01 Period=M_M01 BudgetPeriod=BP_M01 Year=FY2024 Version=V01 DataType=Budget"
            + " Currency=CNY ChangeType=CurrentPeriod AuditTrail=EntityInput InternalCompany=ICNone Metric=Money Account=";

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
        launcher.run("data epm_model {\"id\":501,\"number\":\"M01\",\"shownumber\":\"M01\",\"name\":\"Budget 2024\",\"reporttype\":\"7\"}\n"
                + "data epm_userselect {\"application\":\"7\",\"modifier\":1001,\"date\":\"2026-12-01\",\"model\":{\"_entity\":\"epm_model\",\"id\":501}}\n"
                + "data eb_businessmodel {\"id\":901,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"BM01\",\"name\":\"BM\",\"viewentry\":[" + views() + "]}\n"
                + member(8021, "A02") + member(8022, "A03") + member(8023, "A04")
                + rule(9101, "R01", "MBR:[k1]=MBR:[k2]+MBR:[k3]") + rule(9102, "R02", "MBR:[k4]=MBR:[k5]*2")
                + acc(9111, 9101, "k1", "1", "A03", 8022) + acc(9112, 9101, "k2", "0", "A01", 802) + acc(9113, 9101, "k3", "0", "A02", 8021)
                + acc(9114, 9102, "k4", "1", "A04", 8023) + acc(9115, 9102, "k5", "0", "A03", 8022)
                + CELL + "A01 100\n" + CELL + "A02 50");
        String out = launcher.run("open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=" + BizRuleGroupListPlugin2.class.getName() + " -app=bgmd\n"
                + "item relation_graph");
        assertTrue(out.contains("list rows: 2") && out.contains("请选择一条业务规则"), out);
        out = launcher.run("item bar_executecase2\nset number C01\nset name Case\nset model 501\nset businessmodel 901\nop newentry\nop newentry\n"
                + "set ruleentity.0.seq 1\nset ruleentity.0.bizrule 9101\nset ruleentity.1.seq 2\nset ruleentity.1.bizrule 9102\nop save\n"
                + "task kd.epm.eb.formplugin.rulemanage.ruleexecute.task.ExecuteRuleTask modelNumber=M01 caseNumber=C01\n"
                + "cube M01 Account=A04");
        assertTrue(out.contains("saved eb_bizruledimfilter") && out.contains("{FMONEY=300}"), out);
    }

    private static String rule(long id, String number, String formula) {
        return "data eb_bizruleset {\"id\":" + id + ",\"number\":\"" + number + "\",\"name\":\"" + number + "\",\"status\":true,"
                + "\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"bizctrlrange\":901,\"bizmodel\":901,\"maindimension\":602,\"bizmodels\":\"951\","
                + "\"executerange\":\"0\",\"formulastring\":\"" + formula + "\",\"formulastringforparse\":\"" + formula + "\",\"periodoffset\":\"{}\"}\n";
    }

    private static String member(long id, String number) {
        return "data epm_accountmembertree {\"id\":" + id + ",\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":602},"
                + "\"number\":\"" + number + "\",\"name\":\"" + number + "\",\"longnumber\":\"Account!" + number + "\",\"parent\":{\"_entity\":\"epm_accountmembertree\",\"id\":702},"
                + "\"level\":2,\"dseq\":" + id + ",\"isleaf\":true,\"dataset\":{\"_entity\":\"eb_dataset\",\"id\":951}}\n";
    }

    private static String views() {
        StringBuilder sb = new StringBuilder();
        for (int id = 601; id <= 612; id++) {
            sb.append(id == 601 ? "" : ",").append("{\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":").append(id).append("}}");
        }
        return sb.toString();
    }

    private static String acc(long id, long ruleId, String key, String left, String number, long memberId) {
        return "data eb_bizrulesetacc {\"id\":" + id + ",\"ruleid\":" + ruleId + ",\"memberkey\":\"" + key + "\",\"isleft\":\"" + left
                + "\",\"dimenstionjsonfix\":\"[{\\\"dimNumber\\\":\\\"Account\\\",\\\"number\\\":\\\"" + number + "\\\",\\\"id\\\":" + memberId + "}]\"}\n";
    }
}
