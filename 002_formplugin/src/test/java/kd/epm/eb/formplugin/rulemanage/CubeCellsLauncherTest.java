/*
 * Writes cube cells with the Launcher's cube command, runs the rule execution task, and reads the
 * cube back. The data lines give model M01 a business model over dimensions 601 to 612, two extra
 * accounts, and rule set R01, whose formula sets k1 to k2 plus k3. The rule's account rows map k1,
 * k2 and k3 to A03, A01 and A02, and case C01 runs the rule. With A01 at 100 and A02 at 50, A03
 * must come out as 150.
 */
package kd.epm.eb.formplugin.rulemanage;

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

/** The cells a script puts into a model's cube are what a rule execution computes from. */
class CubeCellsLauncherTest {
    /**
     * Fixes every dimension except Account, which is left open at the end. CELL + "A01 100"
     * therefore names the account and then the value.
     */
    private static final String CELL = "cube M01 Entity=E01 Period=M_M01 BudgetPeriod=BP_M01 Year=FY2024 Version=V01 DataType=Budget"
            + " Currency=CNY ChangeType=CurrentPeriod AuditTrail=EntityInput InternalCompany=ICNone Metric=Money Account=";

    @AfterEach
    void reset() {
        EntityStore.clear();
        OlapStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void ruleExecutionComputesFromTheCellsWritten() throws IOException {
        Launcher launcher = new Launcher();
        launcher.run(prelude());
        launcher.run("data epm_model {\"id\":501,\"number\":\"M01\",\"shownumber\":\"M01\",\"name\":\"Budget 2024\",\"reporttype\":\"7\"}\n"
                + "data eb_businessmodel {\"id\":901,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"BM01\",\"name\":\"BM\",\"viewentry\":[" + views() + "]}\n"
                + member(8021, "A02") + member(8022, "A03")
                + "data eb_bizruleset {\"id\":9101,\"number\":\"R01\",\"name\":\"Sum\",\"status\":true,\"model\":{\"_entity\":\"epm_model\",\"id\":501},"
                + "\"bizctrlrange\":901,\"bizmodel\":901,\"maindimension\":602,\"bizmodels\":\"951\",\"executerange\":\"0\","
                + "\"formulastring\":\"MBR:[k1]=MBR:[k2]+MBR:[k3]\",\"formulastringforparse\":\"MBR:[k1]=MBR:[k2]+MBR:[k3]\",\"periodoffset\":\"{}\"}\n"
                + acc(9111, "k1", "1", "A03", 8022) + acc(9112, "k2", "0", "A01", 802) + acc(9113, "k3", "0", "A02", 8021)
                + "data eb_bizruledimfilter {\"id\":9201,\"number\":\"C01\",\"name\":\"Case\",\"model\":{\"_entity\":\"epm_model\",\"id\":501},"
                + "\"businessmodel\":{\"_entity\":\"eb_businessmodel\",\"id\":901},\"ruleentity\":[{\"seq\":1,\"bizrule\":{\"_entity\":\"eb_bizruleset\",\"id\":9101},\"scope\":\"\"}]}\n"
                + CELL + "A01 100\n" + CELL + "A02 50");
        // The task runs case C01 of model M01. The cube command that follows filters on
        // Account=A03 and prints the computed cell.
        String out = launcher.run("task kd.epm.eb.formplugin.rulemanage.ruleexecute.task.ExecuteRuleTask modelNumber=M01 caseNumber=C01\n"
                + "cube M01 Account=A03");
        assertTrue(out.contains("Account=A03") && out.contains("{FMONEY=150}"), out);
    }

    /**
     * An account leaf under parent 702, whose id also serves as its dseq, in data set 951, the set
     * the rule lists in bizmodels.
     */
    private static String member(long id, String number) {
        return "data epm_accountmembertree {\"id\":" + id + ",\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":602},"
                + "\"number\":\"" + number + "\",\"name\":\"" + number + "\",\"longnumber\":\"Account!" + number + "\",\"parent\":{\"_entity\":\"epm_accountmembertree\",\"id\":702},"
                + "\"level\":2,\"dseq\":" + id + ",\"isleaf\":true,\"dataset\":{\"_entity\":\"eb_dataset\",\"id\":951}}\n";
    }

    /** The business model's dimensions (the prelude's 601 to 612), as the model cache reads them. */
    private static String views() {
        StringBuilder sb = new StringBuilder();
        for (int id = 601; id <= 612; id++) {
            // Only the first dimension goes without a leading comma, giving the body of a JSON
            // array of twelve dimension references.
            sb.append(id == 601 ? "" : ",").append("{\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":").append(id).append("}}");
        }
        return sb.toString();
    }

    private static String acc(long id, String key, String left, String number, long memberId) {
        // isleft is "1" only for the key being computed. The member goes in as a JSON array inside
        // a JSON string, so its quotes are escaped once for the Java literal and once for the data
        // line.
        return "data eb_bizrulesetacc {\"id\":" + id + ",\"ruleid\":9101,\"memberkey\":\"" + key + "\",\"isleft\":\"" + left
                + "\",\"dimenstionjsonfix\":\"[{\\\"dimNumber\\\":\\\"Account\\\",\\\"number\\\":\\\"" + number + "\\\",\\\"id\\\":" + memberId + "}]\"}\n";
    }

    /**
     * Package-private and static, so other tests in the package can read the prelude too.
     */
    static String prelude() throws IOException {
        try (InputStream in = CubeCellsLauncherTest.class.getResourceAsStream("/formsopen/prelude.txt")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
