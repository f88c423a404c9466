/*
 * Upgrades old models from the model list through launcher scripts. The prelude is seeded with
 * report type 4, and parts of the model are removed or changed with SQL and data lines. The
 * upgrade is then confirmed, its check rows are reported, and the progress bar is ticked until the
 * upgrade ends. The first test follows one model through the checks and reads back its moved cube
 * cell and its data lock. The second test upgrades two models and expects the data lock of M01 to
 * be rebuilt with M01's own members only.
 */
package kd.epm.eb.formplugin.ebupgrades;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** The upgrade of an old model from the model list: the confirmation, each check of the model reported, then the upgrade run to its end. */
class EbUpgradeLauncherTest {
    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void upgradeChecksTheSelectedOldModel() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            // Report type 7 in the prelude becomes 4, which is the model state these upgrade cases
            // start from.
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\"reporttype\":\"7\"", "\"reporttype\":\"4\""));
        }
        // User 1001 is granted on model 501, and member IC01 is added under the intercompany root
        // 711 of dimension 611.
        launcher.run("data epm_modelperm {\"id\":5101,\"model\":501,\"modelpermentry\":[{\"eusers\":1001}]}\n"
                + "data epm_icmembertree {\"id\":8111,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":611},"
                + "\"number\":\"IC01\",\"name\":\"IC01\",\"longnumber\":\"InternalCompany!IC01\",\"parent\":{\"_entity\":\"epm_icmembertree\",\"id\":711},\"level\":2,\"isleaf\":true}");
        // an old model: no budget period or metric dimension, a system year, the change types the upgrade moves, a cell
        // of the old cube, a data lock on M_M01
        for (String changeType : new String[] {"8093,\"number\":\"ActualChanges\"", "8094,\"number\":\"DataIntegration\""}) {
            // Each string supplies both the id and the number, so one template yields
            // ActualChanges 8093 and DataIntegration 8094 under dimension 609.
            launcher.run("data epm_changetypemembertree {\"id\":" + changeType + ",\"model\":{\"_entity\":\"epm_model\",\"id\":501},"
                    + "\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":609},\"parent\":{\"_entity\":\"epm_changetypemembertree\",\"id\":709},\"level\":2,\"isleaf\":true}");
        }
        // The SQL removes the budget period and metric structures and dimensions 604 and 612, and
        // marks year 805 with member source 0. One cube cell is written under ActualChanges, and
        // data lock 5301 on year 805, version 806 and entity 801 is added with periodbinary 3.
        launcher.run("sql delete from t_eb_structofbperiod where fmodelid = 501\nsql delete from t_eb_structofmetric where fmodelid = 501\n"
                + "sql delete from t_eb_dimension where fid in (604, 612)\nsql update t_eb_structoffy set fmembersource = '0' where fid = 805\n"
                + "cube M01 Entity=E01 Account=A01 Period=M_M01 Year=FY2024 Version=V01 DataType=Budget Currency=CNY ChangeType=ActualChanges"
                + " AuditTrail=EntityInput InternalCompany=ICNone Scenario=NoScenario Process=IRpt 100\n"
                + "data eb_datalock {\"id\":5301,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"year\":{\"_entity\":\"epm_yearmembertree\",\"id\":805},"
                + "\"version\":{\"_entity\":\"epm_versionmembertree\",\"id\":806},\"entity\":{\"_entity\":\"epm_entitymembertree\",\"id\":801},\"periodbinary\":3}");
        // Running upgrade with no row selected must ask for one.
        String out = launcher.run("open kd.epm.eb.formplugin.model.EbModelList -list=epm_model\nitem upgrade");
        assertTrue(out.contains("请选择一条数据"), out);
        // The first btnok confirms the upgrade, and the check form must list ten rows, including
        // the intercompany member check.
        out = launcher.run("select 0\nitem upgrade\nclick btnok");
        assertTrue(out.contains("entry entryentity: 10 row(s)") && out.contains("未使用“不区分往来组织”以外的往来组织成员"), out);
        // The second btnok starts the run, and the tick drives the progress bar to the end. Then
        // the cube is read by the Money metric, and the data lock list is opened.
        out = launcher.run("click btnok\ntick progressbarap\ncube M01 Metric=Money\nopen bgmd_datalock -list=bgmd_datalock");
        // The old cell must come back under the new budget period and the DataIntegration change
        // type with its value 100 kept. The lock must show the expected periodinteger.
        assertTrue(out.contains("费用预算体系升级成功") && out.contains("BudgetPeriod=FY2024.M01, ChangeType=DataIntegration")
                && out.contains("{FMONEY=100}") && out.contains("periodinteger=557056"), out);
    }

    @Test
    void upgradeOfTwoModelsGivesADataLockTheMembersOfItsOwnModel() throws IOException {
        Launcher launcher = new Launcher();
        String prelude;
        // Report type 7 is replaced by 4 here too, and the text is kept so the second model can be
        // derived from it.
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            prelude = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\"reporttype\":\"7\"", "\"reporttype\":\"4\"");
        }
        // a second old model M02: the model's records of the prelude, each id with 10 before it (501 gives 10501)
        StringBuilder second = new StringBuilder();
        // Only data lines that mention 501 are copied. A three-digit "id" not followed by another
        // digit gets 10 in front, so "id":806 becomes "id":10806, while "id":5011 is left as is.
        // The number M01 becomes M02.
        for (String line : prelude.split("\n")) {
            if (line.startsWith("data ") && line.contains("501")) {
                second.append(Pattern.compile("\"id\":(\\d{3})(?!\\d)").matcher(line).replaceAll("\"id\":10$1").replace("\"M01\"", "\"M02\"")).append('\n');
            }
        }
        launcher.run(prelude + second);
        // The prefix "" targets model 501 and "10" targets model 10501. For example, the second
        // pass grants permission 105101 and deletes dimensions 10604 and 10612.
        for (String id : new String[] {"", "10"}) {
            launcher.run("data epm_modelperm {\"id\":" + id + "5101,\"model\":" + id + "501,\"modelpermentry\":[{\"eusers\":1001}]}\n"
                    + "sql delete from t_eb_structofbperiod where fmodelid = " + id + "501\nsql delete from t_eb_structofmetric where fmodelid = " + id + "501\n"
                    + "sql delete from t_eb_dimension where fid in (" + id + "604, " + id + "612)\nsql update t_eb_structoffy set fmembersource = '0' where fid = " + id + "805");
        }
        // the change types the upgrade moves and a data lock, in M01 only
        for (String changeType : new String[] {"8093,\"number\":\"ActualChanges\"", "8094,\"number\":\"DataIntegration\""}) {
            launcher.run("data epm_changetypemembertree {\"id\":" + changeType + ",\"model\":{\"_entity\":\"epm_model\",\"id\":501},"
                    + "\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":609},\"parent\":{\"_entity\":\"epm_changetypemembertree\",\"id\":709},\"level\":2,\"isleaf\":true}");
        }
        // The lock refers to M01's year 805, version 806 and entity 801 only, so model 10501
        // starts without a lock.
        launcher.run("data eb_datalock {\"id\":5301,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"year\":{\"_entity\":\"epm_yearmembertree\",\"id\":805},"
                + "\"version\":{\"_entity\":\"epm_versionmembertree\",\"id\":806},\"entity\":{\"_entity\":\"epm_entitymembertree\",\"id\":801},\"periodbinary\":3}");
        // Both list rows are selected so that one upgrade run covers both models, followed by the
        // same two confirmations and the tick.
        String out = launcher.run("open kd.epm.eb.formplugin.model.EbModelList -list=epm_model\nselect 0 1\nitem upgrade\nclick btnok\nclick btnok\n"
                + "tick progressbarap\nopen bgmd_datalock -list=bgmd_datalock");
        // one data type and one audit trail leaf in M01: one new lock, on M01's members (not M02's 10807 and 10810)
        assertTrue(out.contains("费用预算体系升级成功") && out.contains("list rows: 1")
                && out.contains("model_id=501") && out.contains("datatype_id=807, audittrail_id=810"), out);
    }
}
