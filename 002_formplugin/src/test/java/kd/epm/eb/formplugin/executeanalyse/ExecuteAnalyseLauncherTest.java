/*
 * Drives the execute-analysis report and its column-setting form through the stub Launcher, which
 * takes entity records and cube cells as script lines and returns the rendered output as text. The
 * report test loads the shared prelude and adds members, a model permission, column definitions,
 * the budget-control dimensions, a default control rule and four cube cells. It then builds a
 * scheme from the model cache's dimensions and stores it, serialized, on the scheme record that
 * the report opens by id. The second test checks the column form's move operations when no row is
 * chosen.
 */
package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.bos.stub.OlapStore;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.execanalyse.SchemeOrderDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * The execute analysis report: per account and budget period, the budget and what was executed, from the cube, and the
 * balance the budget control leaves (budget - occupied - executed).
 */
class ExecuteAnalyseLauncherTest {
    /**
     * Template for one cube cell with five placeholders: account, version, data type, change type
     * and the value. Every other coordinate is fixed, so all cells share entity E01, period M_M01
     * and budget period FY2024.M01. It ends in a newline, so formatted cells can be concatenated
     * into one script.
     */
    private static final String CELL = "cube M01 Entity=E01 Account=%s Period=M_M01 BudgetPeriod=FY2024.M01 Year=FY2024 Version=%s DataType=%s Currency=CNY"
            + " ChangeType=%s AuditTrail=EntityInput InternalCompany=ICNone Metric=Money %s\n";

    /**
     * Clears the entity store, the cube store and every cached model after each test, so records,
     * cells or a model cache built for 501 cannot feed the next test.
     */
    @AfterEach
    void reset() {
        EntityStore.clear();
        OlapStore.clear();
        ModelCacheContext.removeAllModel();
    }

    /**
     * Builds a "data" line for a leaf member at level 2 of model 501, parented to the given root
     * record. The number doubles as name and long number, and the id doubles as the display
     * sequence. For example, member("epm_accountmembertree", 602, 702, 8022, "A02") adds account
     * A02 under root 702 of dimension 602.
     */
    private static String member(String entity, long dim, long root, long id, String number) {
        return "data " + entity + " {\"id\":" + id + ",\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":" + dim
                + "},\"number\":\"" + number + "\",\"name\":\"" + number + "\",\"longnumber\":\"" + number + "\",\"parent\":{\"_entity\":\"" + entity + "\",\"id\":" + root
                + "},\"level\":2,\"dseq\":" + id + ",\"isleaf\":true}\n";
    }

    @Test
    void reportShowsBudgetExecutionAndBalanceOfEachAccount() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Adds the members the cells and filters name (Execute, Occupation, Actual, ACTUAL, A02,
        // FY2024.M01) and grants user 1001 access to model 501. It defines budget, execute and
        // balance columns in that order, lists the control dimensions for business model 901 and
        // adds a default control rule. The cells give A01 a budget of 1000, an execution of 400
        // and an occupation of 150, and give A02 a budget of 300.
        launcher.run(member("epm_changetypemembertree", 609, 709, 8091, "Execute") + member("epm_datatypemembertree", 607, 707, 8071, "Actual")
                + member("epm_versionmembertree", 606, 706, 8061, "ACTUAL") + member("epm_accountmembertree", 602, 702, 8022, "A02")
                + member("epm_changetypemembertree", 609, 709, 8092, "Occupation") + member("epm_bperiodmembertree", 604, 704, 804, "FY2024.M01")
                + "data epm_modelperm {\"id\":10033,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":1001}}]}\n"
                + "data eb_execcolentity {\"id\":6201,\"number\":\"budget\",\"name\":\"Budget\",\"coltype\":\"1\",\"isshow\":true,\"order\":1,\"exescheme\":0}\n"
                + "data eb_execcolentity {\"id\":6202,\"number\":\"execute\",\"name\":\"Execute\",\"coltype\":\"1\",\"isshow\":true,\"order\":2,\"exescheme\":0}\n"
                + "data eb_execcolentity {\"id\":6203,\"number\":\"balance\",\"name\":\"Balance\",\"coltype\":\"1\",\"isshow\":true,\"order\":3,\"exescheme\":0}\n"
                + "data eb_bgmcontroldimension {\"id\":10090,\"model\":501,\"businessmodel\":901,\"entryentity\":[{\"dimensionid\":601},{\"dimensionid\":602},"
                + "{\"dimensionid\":604},{\"dimensionid\":606},{\"dimensionid\":607},{\"dimensionid\":608},{\"dimensionid\":609},{\"dimensionid\":610},{\"dimensionid\":611},{\"dimensionid\":612}]}\n"
                + "data eb_bgcontrolrulemain {\"id\":10084,\"model\":501,\"bussmodel\":901,\"number\":\"CR00\",\"isdefault\":\"1\",\"periodclassify\":0,\"controltype\":0,\"coefficient\":100}\n"
                + String.format(CELL, "A01", "V01", "Budget", "CurrentPeriod", "1000") + String.format(CELL, "A01", "ACTUAL", "Actual", "Execute", "400")
                + String.format(CELL, "A01", "ACTUAL", "Actual", "Occupation", "150")
                + String.format(CELL, "A02", "V01", "Budget", "CurrentPeriod", "300"));
        // The scheme reads its dimensions from model 501's cache, so it must be built only after
        // the records above are loaded.
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(501L);
        SchemeOrderDimension scheme = new SchemeOrderDimension();
        // Ten page dimensions, Account on the rows and BudgetPeriod on the columns, so each
        // dimension named in CELL sits in exactly one place of the scheme.
        for (String number : Arrays.asList("Entity", "Period", "Year", "Version", "DataType", "Currency", "ChangeType", "AuditTrail", "InternalCompany", "Metric")) {
            scheme.getPageDimensions().add(Dimension.loadFormCache(cache.getDimension(number)));
        }
        scheme.getRowDimensions().add(Dimension.loadFormCache(cache.getDimension("Account")));
        Dimension period = Dimension.loadFormCache(cache.getDimension("BudgetPeriod"));
        // Narrows the column dimension to budget period 804. Each account row then gets one
        // budget, execute and balance column, named after FY2024.M01 as in
        // entryentity_fy2024_m01_budget.
        period.setMembers(Arrays.asList(new Member(804L, "FY2024.M01", "FY2024.M01")));
        scheme.getColDimensions().add(period);
        // The scheme goes into memberjson as a Base64 string of the serialized object; the report
        // opened with schemeId 6011 reads it from there.
        launcher.run("data eb_execschemeentity {\"id\":6011,\"model\":501,\"number\":\"S01\",\"name\":\"Scheme\",\"memberjson\":\""
                + SerializationUtils.serializeToBase64(scheme) + "\"}");
        // A search before any filter member is picked must be refused with the message about
        // empty, root or unpermitted members.
        String out = launcher.run("open eb_execanalysereport schemeId:long=6011 model:long=501 dataset:long=951\nsearch reportfilterap");
        assertTrue(out.contains("不能为空或含有根成员或成员无权"), out);
        // Picks a member for each filter panel; the account panel takes two members, 802 and 8022.
        out = launcher.run("f7 panel_budgetperiod 804\nf7 panel_account 802,8022\nf7 panel_entity 801\nf7 panel_period 803\nf7 panel_year 805\n"
                + "f7 panel_version 806\nf7 panel_datatype 807\nf7 panel_currency 808\nf7 panel_changetype 809\nf7 panel_audittrail 810\n"
                + "f7 panel_internalcompany 811\nf7 panel_metric 812\nsearch reportfilterap");
        // The balance is the budget minus the occupied amount minus the executed amount: for A01,
        // 1000 - 150 - 400 = 450.
        assertTrue(out.contains("entryentity_account_text=A01, entryentity_fy2024_m01_budget=1000, entryentity_fy2024_m01_execute=400,"
                + " entryentity_fy2024_m01_balance=450"), out);
    }

    @Test
    void columnMovedToTopOrBottomWithNoRowChosenAsksForARow() {
        // With no row chosen, move_top and move_bottom must both answer with the tip asking the
        // user to pick a row, and neither may fail with an index out of bounds.
        String out = new Launcher().run(
                "data eb_execcolentity {\"id\":6201,\"number\":\"budget\",\"name\":\"Budget\",\"coltype\":\"1\",\"isshow\":true,\"order\":1,\"exescheme\":0}\n"
                + "data eb_execcolentity {\"id\":6202,\"number\":\"execute\",\"name\":\"Execute\",\"coltype\":\"1\",\"isshow\":true,\"order\":2,\"exescheme\":0}\n"
                + "open eb_execcolsetting schemeId:long=0\nop move_top\nop move_bottom");
        assertTrue(out.contains("tip: 请先选择一行") && !out.contains("IndexOutOfBoundsException"), out);
    }
}
