/*
 * Exercises the analysis canvas forms on the Launcher in four areas. The first is a chart item and
 * a table item whose values are computed from cube cells seeded with "cube" lines. The others are
 * the dataset a new report item takes, the refusal to delete the base sandbox, and saving an image
 * category with and without a name. Results are matched as JSON fragments inside the launcher's
 * output. reset clears EntityStore, OlapStore and the model cache after each test, so cube cells
 * and cached models do not carry over.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** The analysis canvas: its design computes a chart and a table from the cube; saving an image category needs a name. */
class AnaysisCanvasImgCateEditPluginTest {
    /**
     * Opens the image category edit form, addressed by its plugin's class name.
     */
    private static final String OPEN = "open " + AnaysisCanvasImgCateEditPlugin.class.getName();

    @AfterEach
    void reset() {
        EntityStore.clear();
        OlapStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void designComputesTheChartAndANewCanvasTheTableOfTwoAccountsFromTheCube() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The first %s is the account number and the second is the value; every other dimension is
        // fixed to one member. For example, String.format(cell, "A01", "100") writes 100 at
        // account A01.
        String cell = "cube M01 Entity=E01 Account=%s Version=V01 Period=M_M01 BudgetPeriod=BP_M01 Year=FY2024 DataType=Budget Currency=CNY"
                + " ChangeType=CurrentPeriod AuditTrail=EntityInput InternalCompany=ICNone Metric=Money %s\n";
        // Builds the comma-separated JSON list of fixed dimensions that both items share. For
        // example, "Entity=E01" becomes
        // {"dim":"Entity","s":true,"mems":[{"num":"E01","scope":10}]}. No comma is written before
        // the first entry, because the builder is still empty at that point.
        StringBuilder dims = new StringBuilder();
        for (String dim : new String[] {"Entity=E01", "Period=M_M01", "BudgetPeriod=BP_M01", "Year=FY2024", "DataType=Budget", "Currency=CNY",
                "ChangeType=CurrentPeriod", "AuditTrail=EntityInput", "InternalCompany=ICNone", "Metric=Money"}) {
            String[] d = dim.split("=");
            dims.append(dims.length() == 0 ? "" : ",").append("{\"dim\":\"").append(d[0]).append("\",\"s\":true,\"mems\":[{\"num\":\"").append(d[1]).append("\",\"scope\":10}]}");
        }
        // A bar chart with accounts A01 and A02 on the horizontal axis and version V01 as its only
        // series. The dims list fixes every other dimension.
        String chart = "[{\"id\":\"chart1\",\"name\":\"Accounts\",\"type\":\"chart\",\"c\":{\"chartModel\":{\"model\":\"501\",\"dataset\":\"951\",\"type\":\"bar\","
                + "\"horDim\":\"Account\",\"horMems\":[{\"num\":\"A01\",\"scope\":10},{\"num\":\"A02\",\"scope\":10}],\"chartConfig\":[{\"type\":\"bar\","
                + "\"serDim\":\"Version\",\"serMems\":[{\"num\":\"V01\",\"scope\":10}],\"dims\":[" + dims + "],\"dimensionViews\":{}}]}}}]";
        // Adds account A02 (8022) under account 702 so that the second horizontal member exists.
        // The chart array is stored in the canvas's item field as JSON string text.
        launcher.run("data epm_accountmembertree {\"id\":8022,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":602},"
                + "\"number\":\"A02\",\"name\":\"A02\",\"parent\":{\"_entity\":\"epm_accountmembertree\",\"id\":702},\"level\":2,\"isleaf\":true}\n"
                + String.format(cell, "A01", "100") + String.format(cell, "A02", "60")
                + "data eb_analysiscanvas {\"id\":3001,\"number\":\"C01\",\"name\":\"Canvas\",\"type\":\"1\",\"status\":\"1\",\"page\":\"{}\","
                + "\"modifier\":{\"_entity\":\"bos_user\",\"id\":1001},\"item\":" + com.alibaba.fastjson.JSON.toJSONString(chart) + "}");
        // Opening the canvas design from the list computes the chart. The series must be V01, with
        // A01 at 100 and A02 at 60.
        String out = launcher.run("open list:eb_analysiscanvas\nlink 0 number\nclose\nshow");
        assertTrue(out.contains("\"serVals\":[{\"type\":\"bar\",\"serial\":\"V01\",\"axisList\":[{\"name\":\"A01\",\"value\":100},"
                + "{\"name\":\"A02\",\"value\":60}]}]"), out);
        // a canvas saved from the new-canvas form (the save fills its modifier) opens; its table item is filled from the cube
        String table = "{\"items\":[{\"id\":\"table1\",\"name\":\"Table\",\"type\":\"table\",\"c\":{\"tabModel\":{\"model\":\"501\",\"dataset\":\"951\","
                + "\"tabs\":[{\"dim\":\"Account\",\"s\":false,\"mems\":[{\"num\":\"A01\",\"scope\":10},{\"num\":\"A02\",\"scope\":10}]}],\"dims\":[" + dims
                + ",{\"dim\":\"Version\",\"s\":true,\"mems\":[{\"num\":\"V01\",\"scope\":10}]}],\"dimensionViews\":{}}}}],\"type\":\"all\"}";
        // Saves a new canvas C02, whose modifier is filled by the save, and opens it as list row
        // 1. It then sends the table item to the custom control's calc. The result must have
        // Account as its header and one data row per account.
        out = launcher.run("close\nitem btn_new\nset number C02\nset name New\nop save\nclose\nlink 1 number\nclose\ncustom customcontrolap calc " + table);
        assertTrue(out.contains("\"header\":{\"Account\":\"Account\",\"value\":\"数据\"}")
                && out.contains("\"datas\":[{\"Account\":\"A01\",\"value\":100},{\"Account\":\"A02\",\"value\":60}]"), out);
        // a table item sent without dimension views (none chosen) is filled the same
        out = launcher.run("custom customcontrolap calc " + table.replace(",\"dimensionViews\":{}", ""));
        assertTrue(out.contains("\"datas\":[{\"Account\":\"A01\",\"value\":100},{\"Account\":\"A02\",\"value\":60}]"), out);
    }

    @Test
    void aNewReportItemTakesTheFirstDatasetPickedAndTheSandboxListKeepsTheBaseSandbox() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Canvas 3001 has two sandboxes: the base one (3002, type 1, first in bseq) and another
        // (3003, type 2).
        launcher.run("data eb_analysiscanvas {\"id\":3001,\"number\":\"C01\",\"name\":\"Canvas\",\"type\":\"1\",\"status\":\"1\",\"item\":\"[]\",\"page\":\"{}\","
                + "\"modifier\":{\"_entity\":\"bos_user\",\"id\":1001}}\n"
                + "data eb_analysiscanvas_box {\"id\":3002,\"canvasid\":3001,\"name\":\"Base\",\"type\":\"1\",\"status\":\"1\",\"bseq\":0}\n"
                + "data eb_analysiscanvas_box {\"id\":3003,\"canvasid\":3001,\"name\":\"Sandbox\",\"type\":\"2\",\"status\":\"0\",\"bseq\":1}");
        // nothing remembered for the canvas: the user picks the model, then the dataset, on an empty field
        String out = launcher.run("open eb_analysiscanvas_report customItem={\"id\":\"i1\",\"pid\":\"0\",\"name\":\"Report\",\"type\":\"report\",\"c\":{\"add\":true}}"
                + " canvasId=3001 usedBoxId=3002\nf7 model 501\nf7 dataset 951");
        assertTrue(out.contains("dataset=eb_dataset#951"), out);
        assertEquals("951", launcher.current().getPageCache().get("dataset"), out);
        // the base sandbox selected after another one: the delete is refused, both stay
        out = launcher.run("close\nopen eb_analysiscanvas_boxlist -list=eb_analysiscanvas_box canvasId=3001 usedBoxId=3002\n"
                + "select 1 0\nitem toolbarap.btn_del\nanswer yes");
        assertTrue(out.contains("基准沙盘不能删除"), out);
        assertEquals(2, EntityStore.list("eb_analysiscanvas_box").size(), out);
    }

    @Test
    void savesANamedCategory() {
        Launcher launcher = new Launcher();
        // A name is the only field set, and the save must store exactly one category.
        String out = launcher.run(OPEN + "\nset name Icons\nop save");
        assertEquals(1, EntityStore.list("eb_analysiscanvasimgcate").size(), out);
    }

    @Test
    void refusesACategoryWithoutName() {
        Launcher launcher = new Launcher();
        // Saving without a name must show the missing-name refusal and store nothing.
        String out = launcher.run(OPEN + "\nop save");
        assertTrue(out.contains("名称不能为空"), out);
        assertEquals(0, EntityStore.list("eb_analysiscanvasimgcate").size(), out);
    }
}
