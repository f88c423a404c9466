package kd.epm.eb.formplugin.bgadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;
import kd.bos.stub.FileStore;
import kd.bos.stub.Launcher;
import kd.bos.stub.OlapStore;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * A new adjust bill's row takes its budget data from the cube and saves budget + adjustment as its final amount;
 * its submit books the reduction into the cube, and again after a withdrawal; a withdrawal reverses what the bill as stored booked.
 * The bill import dialog, its import done, hands its result to its caller as it closes.
 */
class AdjustBillLauncherTest {
    @AfterEach
    void reset() {
        EntityStore.clear();
        OlapStore.clear();
        ModelCacheContext.removeAllModel();
    }

    /** The prelude's model with the adjust parameters, the reduce-adjust control parameter on and E01/A01 at 1000 in the cube. */
    private Launcher start() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        launcher.run("data epm_periodmembertree {\"id\":803,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":603},\"number\":\"M_M01\",\"name\":\"M_M01\","
                + "\"parent\":{\"_entity\":\"epm_periodmembertree\",\"id\":703},\"level\":2,\"isleaf\":true,\"effmonth\":\"1\",\"effday\":\"1\",\"expmonth\":\"1\",\"expday\":\"31\"}\n"
                + "data epm_dimension {\"id\":613,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"Scenario\",\"name\":\"Scenario\",\"dseq\":13,\"membermodel\":\"epm_scenemembertree\",\"issysdimension\":true}\n"
                + "data epm_scenemembertree {\"id\":813,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":613},\"number\":\"NoScenario\",\"name\":\"NoScenario\",\"level\":2,\"isleaf\":true}\n"
                + "data eb_paramtree {\"id\":3101,\"number\":\"eb_adjust_control\"}\n"
                + "sql insert into t_eb_param_setting (fid, fnodeid, fmodelid, fparams) values (3102, 3101, 501, '{\"audittrail_adjust\":{\"number\":\"EntityInput\"}}')\n"
                + "data eb_paramtree {\"id\":3103,\"number\":\"bgc_budget_control\"}\n"
                + "sql insert into t_eb_param_setting (fid, fnodeid, fmodelid, fparams) values (3104, 3103, 501, '{\"reduce_adjust\":true}')\n"
                + "cube M01 Entity=E01 Account=A01 Period=M_M01 BudgetPeriod=BP_M01 Year=FY2024 Version=V01 DataType=Budget Currency=CNY"
                + " ChangeType=CurrentPeriod AuditTrail=EntityInput InternalCompany=ICNone Metric=Money Scenario=NoScenario 1000");
        return launcher;
    }

    @Test
    void theSavedRowAddsTheAdjustmentToTheBudgetInTheCube() throws IOException {
        Launcher launcher = start();
        String out = launcher.run("open eb_adjustbill KEY_MODEL_ID:long=501 billtype=1\nset year 805\nset version 806\nset currency 808\nf7 multperiod 803\n"
                + "op newentry\nop save");
        assertTrue(out.contains("第1行预算组织、预算科目不能为空"), out);
        out = launcher.run("set entryentity.0.adjentity 801\nset entryentity.0.adjaccount 802\nset entryentity.0.adjadjustdata1 -150\nop save");
        assertTrue(out.contains("saved eb_adjustbill") && out.contains("budgetdata=1000, adjustdata=-150, finaldata=850"), out);
        // the submit's operation plugin books the reduction (reduce-adjust on); the withdrawal's refuses a bill not submitted
        out = launcher.run("op unsubmit\nop submit\ncube M01 AuditTrail=BudgetOccupation");
        assertTrue(out.contains("unsubmit cancelled: 调整、调剂单不是提交状态，不能撤销") && out.contains("Account=A01, AuditTrail=BudgetOccupation")
                && out.contains("Period=M_M01") && out.contains("Year=FY2024") && out.contains("{FMONEY=-150}"), out);
        // withdrawn and submitted again, it is booked again, beside the budget it reduces
        out = launcher.run("op unsubmit\nop submit\ncube M01 AuditTrail=BudgetOccupation");
        assertTrue(out.contains("BudgetPeriod=BP_M01") && out.contains("Metric=Money") && out.contains("{FMONEY=-150}"), out);
        // withdrawn on the form, the row made an increase and submitted (nothing booked): the next withdrawal reverses nothing
        out = launcher.run("op unsubmit\nset entryentity.0.adjadjustdata1 50\nop save\nop submit\nop unsubmit\ncube M01 AuditTrail=BudgetOccupation");
        assertTrue(out.contains("{FMONEY=0}") && !out.contains("{FMONEY=150}"), out);
    }

    @Test
    void aListSubmitBooksTheNewBillBesideOneBookedBefore() throws IOException {
        Launcher launcher = start();
        String bill = "open eb_adjustbill KEY_MODEL_ID:long=501 billtype=1\nset year 805\nset version 806\nset currency 808\nf7 multperiod 803\n"
                + "op newentry\nset entryentity.0.adjentity 801\nset entryentity.0.adjaccount 802\nset entryentity.0.adjadjustdata1 ";
        // the first bill is submitted (booking -100), audited and unaudited: back in status A, it keeps what it booked
        launcher.run(bill + "-100\nop save\nop submit\nop audit\nop unaudit\nclose\n" + bill + "-30\nop save\nclose");
        String out = launcher.run("open list:eb_adjustbill KEY_MODEL_ID:long=501\nselect 0 1\nop submit\ncube M01 AuditTrail=BudgetOccupation");
        assertTrue(out.contains("{FMONEY=-130}"), out);
    }

    @Test
    void aSuccessfulImportHandsItsResultToTheCallerOnClose() throws IOException {
        // the bill import dialog, on a business model's template with its model's number filled in
        Launcher launcher = new Launcher();
        String out = launcher.run("data epm_model {\"id\":501,\"number\":\"M01\",\"name\":\"Budget 2024\"}\n"
                + "open kd.epm.eb.formplugin.billimpexp.BillImportTempPlugin IMPENTITYKEY=eb_businessmodel\nclick btndownload");
        Path file = Files.createTempFile("import", ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(FileStore.open("tempfile/" + out.replaceAll("(?s).*download\\S*id=(\\S+).*", "$1")));
                OutputStream to = Files.newOutputStream(file)) {
            assertEquals("model.number", book.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
            book.getSheetAt(0).createRow(4).createCell(0).setCellValue("M01");
            book.write(to);
        }
        out = launcher.run("upload attachmentpanelap " + file + "\nclick import");
        assertTrue(out.contains("成功引入1张单据") && out.contains("closed, returning IMPORTSUSS"), out);
    }
}
