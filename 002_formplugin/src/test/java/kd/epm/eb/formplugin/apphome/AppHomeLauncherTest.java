/*
 * Drives the app's entry forms through the stub launcher: the menu plugin that checks permission
 * and opens a named form, the model home, and the home cards that count reports and tasks and open
 * a list when a count is clicked. Tests seed records with "data" and table rows with "sql"
 * commands. They then read the current view's labels, its page cache and the set of open views.
 * After each test the user is set back to 1001 and the entity store and model cache are cleared,
 * because one test switches the user and the cache keeps models between launches.
 */
package kd.epm.eb.formplugin.apphome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** The app's start, driven as the launcher drives it: the menu form and the model home. */
class AppHomeLauncherTest {
    /**
     * The menu plugin's class name serves as its form id, both when opening it and when looking
     * for it among the open views.
     */
    private static final String MENU = EBMenuOpenFormPlugin.class.getName();

    @AfterEach
    void reset() {
        // One test runs as user 2002, and the later seeds use 1001 as executor and modifier, so
        // the user is set back here.
        RequestContext.get().setUserId("1001");
        EntityStore.clear();
        // Without this a model cached by one test could be served to the next with other data.
        ModelCacheContext.removeAllModel();
    }

    @Test
    void menuOpensTheNamedFormWithItsParamsAndClosesItself() {
        Launcher launcher = new Launcher();
        launcher.run("data epm_model {\"id\":501,\"number\":\"M01\",\"name\":\"Budget 2024\"}");
        String home = BGMDHomePlugin.class.getName();
        // KEY_MODEL_ID:long=501 passes the model id as a long parameter, which the menu hands on
        // to the home it opens.
        String out = launcher.run("open " + MENU + " formid=" + home + " KEY_MODEL_ID:long=501");
        IFormView current = launcher.current();
        assertEquals(home, current.getFormShowParameter().getFormId(), out);
        assertEquals("Budget 2024", ((Label) current.getControl("model_name")).getText(), out);
        // The menu closed itself: no open view still has the menu's form id.
        assertTrue(launcher.runtime().openViews().stream()
                .noneMatch(v -> MENU.equals(v.getFormShowParameter().getFormId())), out);
    }

    @Test
    void menuWithoutFormIdOpensTheTaskForm() {
        Launcher launcher = new Launcher();
        // With no formid parameter the menu falls back to the task execution form.
        launcher.run("open " + MENU);
        assertEquals("eb_executetask", launcher.current().getFormShowParameter().getFormId());
    }

    @Test
    void menuRefusesAUserWithoutViewPermission() {
        // Runs as user 2002, for whom the menu must show its no-permission message instead of the
        // requested form.
        RequestContext.get().setUserId("2002");
        Launcher launcher = new Launcher();
        String out = launcher.run("open " + MENU + " formid=eb_templatelist");
        assertTrue(out.contains("无当前菜单权限"), out);
        IFormView current = launcher.current();
        // A refused menu leaves either no form open or the portal.
        assertTrue(current == null || "bos_portal".equals(current.getFormShowParameter().getFormId()), out);
    }

    @Test
    void modelHomeShowsTheModelInTheStore() {
        Launcher launcher = new Launcher();
        launcher.run("data epm_model {\"id\":501,\"number\":\"M01\",\"name\":\"Budget 2024\",\"reporttype\":\"7\"}\n"
                + "data epm_dimension [{\"id\":601,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"Entity\",\"name\":\"Entity\",\"dseq\":1,\"membermodel\":\"epm_entitymembertree\"},"
                + "{\"id\":602,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"Account\",\"name\":\"Account\",\"dseq\":2,\"membermodel\":\"epm_accountmembertree\"}]");
        String out = launcher.run("open " + BGMDHomePlugin.class.getName() + " KEY_MODEL_ID:long=501");
        IFormView home = launcher.current();
        assertEquals("Budget 2024", ((Label) home.getControl("model_name")).getText(), out);
        assertEquals("M01", ((Label) home.getControl("model_number")).getText(), out);
        // dsum counts the model's dimensions: the two seeded records give "2".
        assertEquals("2", ((Label) home.getControl("dsum")).getText(), out);
    }

    @Test
    void modelHomeWithoutAModelShowsNothing() {
        Launcher launcher = new Launcher();
        String out = launcher.run("open " + BGMDHomePlugin.class.getName());
        Label name = (Label) launcher.current().getControl("model_name");
        assertTrue(name.getText() == null || name.getText().isEmpty(), out);
        // With no model id the labels stay empty and the dimension count is 0.
        assertEquals("0", ((Label) launcher.current().getControl("dsum")).getText(), out);
    }

    @Test
    void reportAndSchemeCardsCountAndOpenTheSelectedModelsLists() {
        Launcher launcher = new Launcher();
        // User 1001's selection for application 6 picks model 501. Of the report process rows,
        // three belong to 501 (statuses 7, 7 and 3) and one with status 5 belongs to 502.
        launcher.run("data epm_model {\"id\":501,\"number\":\"M01\",\"name\":\"Budget 2024\",\"reporttype\":\"6\"}\n"
                + "data epm_model {\"id\":502,\"number\":\"M02\",\"name\":\"Other\",\"reporttype\":\"6\"}\n"
                + "data epm_dimension {\"id\":601,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"Entity\",\"name\":\"Entity\",\"dseq\":1,\"membermodel\":\"epm_entitymembertree\"}\n"
                + "data epm_entitymembertree {\"id\":701,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601},\"number\":\"Entity\",\"name\":\"Entity\",\"longnumber\":\"Entity\",\"level\":1}\n"
                + "data epm_userselect {\"application\":\"6\",\"modifier\":1001,\"date\":\"2026-12-01\",\"model\":{\"_entity\":\"epm_model\",\"id\":501}}\n"
                + "data eb_currconvertupdate [{\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"status\":\"0\"},{\"model\":{\"_entity\":\"epm_model\",\"id\":502},\"status\":\"0\"}]\n"
                + "sql DELETE FROM t_eb_reportprocess\n"
                + "sql INSERT INTO t_eb_reportprocess VALUES (1, 501, '7'), (2, 501, '7'), (3, 501, '3'), (4, 502, '5')");
        String out = launcher.run("open " + EbHomeReportTaskPlugin.class.getName() + " -app=bg");
        IFormView card = launcher.current();
        // Only model 501's rows count: the two status 7 rows give 2 and the status 3 row gives 1.
        // The status 5 row is model 502's, so approvenum stays 0.
        assertEquals("2", ((Label) card.getControl("savenum")).getText(), out);
        assertEquals("1", ((Label) card.getControl("submitnum")).getText(), out);
        assertEquals("0", ((Label) card.getControl("approvenum")).getText(), out);
        // a count clicked after another one opens its own list, not the first one's
        out = launcher.run("click savenum\nparent\nclick approvenum");
        IFormView list = launcher.current();
        assertEquals("eb_rptpreparation_nbg", list.getFormShowParameter().getFormId(), out);
        // The list keeps its filters base64-serialized under "qFilters" in its page cache. A first
        // filter value of "5" shows that the list was built from the approve click and not from
        // the earlier save click.
        List<QFilter> status = SerializationUtils.deSerializeFromBase64(list.getPageCache().get("qFilters"));
        assertEquals("5", status.get(0).getValue(), out);
        // Closes the list and the report card, then opens the scheme update card. Of the two
        // status 0 update records only model 501's is listed, giving one row.
        out = launcher.run("close\nclose\nopen " + EbHomeSchemeUpdatePlugin.class.getName() + " -app=bg\nop donothing");
        assertTrue(out.contains("list of eb_currconvertupdate (1 plugin") && out.contains("list rows: 1"), out);
    }

    @Test
    void taskCardsPendingCountOpensTheTaskPageOnThePendingReports() throws IOException {
        Launcher launcher = new Launcher();
        // Runs the shared prelude script from the test resources as launcher commands before
        // adding this test's own records.
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Both task processes share this org member, template type and executor 1001, so they
        // differ only in template and state.
        String member = "\"org\":{\"_entity\":\"epm_entitymembertree\",\"id\":801},\"templatetype\":\"eb_templateentity\",\"executor\":1001";
        launcher.run("data eb_templateentity [{\"id\":2811,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"TPL01\",\"name\":\"Template 1\",\"templatetype\":\"1\"},"
                + "{\"id\":2812,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"TPL02\",\"name\":\"Template 2\",\"templatetype\":\"1\"}]\n"
                + "data eb_tasklist {\"id\":2901,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"name\":\"Task pack\",\"year\":{\"_entity\":\"epm_bperiodmembertree\",\"id\":804}}\n"
                + "data eb_task {\"id\":3001,\"tasklist\":{\"_entity\":\"eb_tasklist\",\"id\":2901},\"name\":\"Task 1\",\"deadline\":\"2099-12-31\"}\n"
                + "data eb_taskprocess {\"id\":4001,\"task\":{\"_entity\":\"eb_task\",\"id\":3001},\"template\":{\"_entity\":\"eb_templateentity\",\"id\":2811}," + member + ",\"state\":\"0\"}\n"
                + "data eb_taskprocess {\"id\":4005,\"task\":{\"_entity\":\"eb_task\",\"id\":3001},\"template\":{\"_entity\":\"eb_templateentity\",\"id\":2812}," + member + ",\"state\":\"5\"}\n"
                + "data eb_reportprocess {\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"template\":{\"_entity\":\"eb_templateentity\",\"id\":2812},"
                + "\"entity\":{\"_entity\":\"epm_entitymembertree\",\"id\":801},\"period\":{\"_entity\":\"epm_bperiodmembertree\",\"id\":804},\"status\":\"5\"}");
        // Opens the task card and clicks its pending count, which should open the task execution
        // page.
        String out = launcher.run("open " + BgmHomeTaskPlugin.class.getName() + "\nclick pendingnum");
        IFormView page = launcher.current();
        assertEquals("eb_executetask", page.getFormShowParameter().getFormId(), out);
        // Both processes are counted in allnum, but only the one in state 0 is not submitted.
        assertEquals("1", ((Label) page.getControl("notsubmittednum")).getText(), out);
        assertEquals("2", ((Label) page.getControl("allnum")).getText(), out);
        String tree = page.getPageCache().get("tasktree");
        // The task tree holds process 4001 on template 2811, and leaves out 4005 on template 2812,
        // whose report process has status 5.
        assertTrue(tree.contains("4001_2811_4") && !tree.contains("4005_2812_4"), out);
    }
}
