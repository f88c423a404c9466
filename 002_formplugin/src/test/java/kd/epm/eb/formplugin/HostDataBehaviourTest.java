/*
 * Drives the app's forms and one web API through the Launcher and checks results that depend on
 * how the host stores and returns data. Each test seeds entities with "data" lines or raw rows
 * with "sql" lines, opens a plugin, and then checks one of three things: label texts, entities
 * read back from EntityStore, or the launcher's output text. Every test builds its own Launcher,
 * and reset clears the shared EntityStore and ThreadCache after each test so that seeds and cached
 * values do not reach the next one. The output of run is passed as each assertion's message, so a
 * failure shows the whole transcript.
 */
package kd.epm.eb.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.formplugin.apphome.BgmHomeTaskPlugin;
import kd.epm.eb.formplugin.apphome.EbHomeReportTaskPlugin;

/** Jobs that rest on how the host keeps its data: query order, property names, references, updates, the licence. */
class HostDataBehaviourTest {

    /**
     * EntityStore and ThreadCache are static and shared by all tests. Without this reset, a later
     * test would also see earlier seeds, such as the task processes or the user selections.
     */
    @AfterEach
    void reset() {
        EntityStore.clear();
        ThreadCache.clear();
    }

    /**
     * Reads the text of the control with this key on the form the launcher has in front. The cast
     * throws ClassCastException if the key names a control that is not a Label.
     */
    private static String label(Launcher launcher, String key) {
        return ((Label) launcher.current().getControl(key)).getText();
    }

    @Test
    void reportCardCountsTheModelChosenLastNotFirstPut() {
        Launcher launcher = new Launcher();
        launcher.run("data epm_model {\"id\":511,\"number\":\"BG1\",\"name\":\"One\",\"reporttype\":\"6\"}\n"
                + "data epm_model {\"id\":512,\"number\":\"BG2\",\"name\":\"Two\",\"reporttype\":\"6\"}\n"
                + "data epm_userselect {\"application\":\"6\",\"modifier\":1001,\"date\":\"2026-11-01\",\"model\":{\"_entity\":\"epm_model\",\"id\":512}}\n"
                + "data epm_userselect {\"application\":\"6\",\"modifier\":1001,\"date\":\"2026-12-01\",\"model\":{\"_entity\":\"epm_model\",\"id\":511}}\n"
                + "sql DELETE FROM t_eb_reportprocess\n"
                + "sql INSERT INTO t_eb_reportprocess VALUES (1, 511, '3'), (2, 512, '7')");
        String out = launcher.run("open " + EbHomeReportTaskPlugin.class.getName());
        assertEquals("0", label(launcher, "savenum"), out);
        assertEquals("1", label(launcher, "submitnum"), out);
    }

    @Test
    void taskCardResetsADirtyProcessAndKeepsItsExecutorAndTask() {
        Launcher launcher = new Launcher();
        launcher.run("data eb_task {\"id\":3001,\"number\":\"T1\",\"name\":\"Task 1\"}\n"
                + "data eb_taskprocess {\"id\":4001,\"task\":{\"_entity\":\"eb_task\",\"id\":3001},\"executor\":1001,\"state\":\"0\"}\n"
                + "data eb_taskprocess {\"id\":4004,\"task\":{\"_entity\":\"eb_task\",\"id\":3001},\"executor\":1001,\"state\":\"3\"}");
        // The first open and close lets the plugin write its changes. The second open reads the
        // stored processes again, and only then are the labels checked.
        launcher.run("open " + BgmHomeTaskPlugin.class.getName() + "\nclose");
        String out = launcher.run("open " + BgmHomeTaskPlugin.class.getName());
        assertEquals("2", label(launcher, "allnum"), out);
        // The assertion expects getLong on the task reference property to give the referenced
        // task's id, 3001.
        DynamicObject process = EntityStore.find("eb_taskprocess", 4004L);
        assertEquals("0", process.getString("state"));
        assertEquals(3001L, process.getLong("task"));
    }

    @Test
    void adjustBillWithEntityAndAccountOnEachRowSaves() throws IOException {
        Launcher launcher = new Launcher();
        // The prelude seeds model 501 with the dimensions and members the bill refers to, such as
        // 801, 802 and 805 to 809.
        launcher.run(prelude());
        // Adds leaf period M_M01 (803) under period 703. Both the bill's multperiod list and the
        // entry's adjperiod1 refer to it.
        launcher.run("data epm_periodmembertree {\"id\":803,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":603},\"number\":\"M_M01\",\"name\":\"M_M01\",\"longnumber\":\"Period!M_M01\",\"parent\":{\"_entity\":\"epm_periodmembertree\",\"id\":703},\"level\":2,\"dseq\":1,\"isleaf\":true,\"effmonth\":\"1\",\"effday\":\"1\",\"expmonth\":\"1\",\"expday\":\"31\"}\n"
                + "data eb_adjustbill {\"id\":7001,\"billno\":\"ADJ001\",\"billstatus\":\"A\",\"billtype\":\"1\",\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"year\":{\"_entity\":\"epm_yearmembertree\",\"id\":805},\"version\":{\"_entity\":\"epm_versionmembertree\",\"id\":806},\"currency\":{\"_entity\":\"epm_currencymembertree\",\"id\":808},\"datatype\":{\"_entity\":\"epm_datatypemembertree\",\"id\":807},\"changetype\":{\"_entity\":\"epm_changetypemembertree\",\"id\":809},"
                + "\"multperiod\":[{\"fbasedataid\":{\"_entity\":\"epm_periodmembertree\",\"id\":803}}],"
                + "\"entryentity\":[{\"adjentity\":{\"_entity\":\"epm_entitymembertree\",\"id\":801},\"adjaccount\":{\"_entity\":\"epm_accountmembertree\",\"id\":802},\"adjperiod1\":{\"_entity\":\"epm_periodmembertree\",\"id\":803},\"adjadjustdata1\":100}]}");
        // -pk loads bill 7001, KEY_MODEL_ID is passed as a long parameter, and "op save" runs the
        // save operation on the loaded bill.
        String out = launcher.run("open kd.epm.eb.formplugin.bgadjust.ExpenseBudgetAdjustPlugin -pk=7001 KEY_MODEL_ID:long=501 billtype=1\nop save");
        assertFalse(out.contains("不能为空"), out);
        DynamicObject bill = launcher.current().getModel().getDataEntity();
        assertEquals(1, bill.getDynamicObjectCollection("adjdetailentity").size(), out);
        assertEquals(802L, bill.getDynamicObjectCollection("adjdetailentity").get(0).getLong("account"), out);
    }

    @Test
    void publishedCanvasCopiesWithItsModifierRecord() {
        Launcher launcher = new Launcher();
        launcher.run("data bos_user {\"id\":1001,\"number\":\"admin\",\"name\":\"Administrator\"}\n"
                + "data eb_analysiscanvas {\"id\":3001,\"number\":\"C01\",\"name\":\"Canvas one\",\"type\":\"1\",\"status\":\"1\",\"item\":\"[]\",\"page\":\"{}\",\"modifier\":{\"_entity\":\"bos_user\",\"id\":1001}}");
        // Each toolbar item acts on the list row selected just before it, so row 0 is selected
        // again before the copy.
        String out = launcher.run("open list:eb_analysiscanvas\nselect 0\nitem btn_publish\nselect 0\nitem btn_copy");
        assertTrue(out.contains("复制成功"), out);
        DynamicObject copy = EntityStore.list("eb_analysiscanvas", new QFilter("number", "=", "C01copy")).get(0);
        assertEquals("Administrator", copy.getDynamicObject("modifier").getString("name"), out);
    }

    @Test
    void excelApiAnswersTheLicenceRefusal() {
        String out = new Launcher().run("api kd.epm.eb.formplugin.excel.ExcelApi {\"method\":\"checkLicense\"}");
        assertTrue(out.contains("\"hasLicense\":false"), out);
        assertFalse(out.contains("NumberFormatException"), out);
    }

    /**
     * Reads the shared prelude resource as UTF-8. If the resource is missing, getResourceAsStream
     * returns null and readAllBytes throws NullPointerException.
     */
    private static String prelude() throws IOException {
        try (InputStream in = HostDataBehaviourTest.class.getResourceAsStream("/formsopen/prelude.txt")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
