/*
 * Drives budget task dispatch through the launcher. A shared prelude script loads the base data.
 * saveTaskPack builds a package whose sub-task takes template 3101, using the sub-task form. The
 * dispatch page then gives entities and executors to the rows. The checks read the stored
 * eb_taskprocess and eb_reportprocess records, and the launcher's output is the failure message of
 * each assertion. reset clears the entity store and the model cache after each test, so records
 * and cached model data don't carry into the next test.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** A task package whose sub-task takes a template, dispatched to two entities, each with its executor. */
class TaskDispatchLauncherTest {
    /**
     * JSON fragment that binds a record to model 501, the model the forms open with; it is spliced
     * into the data lines.
     */
    private static final String MODEL = "\"model\":{\"_entity\":\"epm_model\",\"id\":501}";

    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void subTaskTemplateIsDispatchedToEachEntityAndItsExecutor() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Adds user 1002 and a second leaf entity E02 (821) under entity 701 in dimension 601, so
        // that the two rows can each take a different entity and executor.
        launcher.run("data bos_user {\"id\":1002,\"number\":\"u2\",\"name\":\"Two\"}\n"
                + "data epm_entitymembertree {\"id\":821," + MODEL + ",\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601},\"number\":\"E02\",\"name\":\"E02\","
                + "\"parent\":{\"_entity\":\"epm_entitymembertree\",\"id\":701},\"level\":2,\"dseq\":2,\"isleaf\":true}");
        String out = saveTaskPack(launcher);
        Object pack = EntityStore.list("eb_tasklist").get(0).getPkValue();
        // Opens the dispatch page for the saved package and adds two rows: row 0 gets entity 801
        // and user 1001, row 1 gets 821 and 1002. Both rows are selected and dispatched, and
        // answer no replies to the prompt that follows.
        out += launcher.run("open " + BgTaskDispatchPlugin.class.getName() + " KEY_MODEL_ID=501 bizmodel=901 year=804 TASKPACK:long=" + pack + "\n"
                + "item addrow\nitem addrow\nf7 entryentity.0.org 801\nf7 entryentity.0.executor 1001\nf7 entryentity.1.org 821\n"
                + "f7 entryentity.1.executor 1002\nselect entryentity 0 1\nitem dispatch\nanswer no");
        // A TreeSet of org/template/executor strings makes the check independent of storage order:
        // each entity gets one process on template 3101 with its own executor, such as
        // 801/3101/1001.
        Set<String> processes = new TreeSet<>();
        for (DynamicObject p : EntityStore.list("eb_taskprocess")) {
            processes.add(p.getLong("org") + "/" + p.getLong("template") + "/" + p.getLong("executor"));
        }
        assertEquals(Set.of("801/3101/1001", "821/3101/1002"), processes, out);
        // One report process for each dispatched row, so the two rows give 2.
        assertEquals(2, EntityStore.list("eb_reportprocess").size(), out);
    }

    @Test
    void dispatchPageOpensWithoutATaskList() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Opened without TASKPACK, the page still shows as the dispatch form.
        String out = launcher.run("open " + BgTaskDispatchPlugin.class.getName() + " KEY_MODEL_ID=501 bizmodel=901 year=804");
        assertEquals(BgTaskDispatchPlugin.class.getName(), launcher.current().getFormShowParameter().getFormId(), out);
        // The cached TASKPACK is an empty string here, not null.
        assertEquals("", launcher.current().getPageCache().get("TASKPACK"), out);
    }

    @Test
    void theStatusRepairRunsOnADispatchedReport() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String out = saveTaskPack(launcher);
        Object pack = EntityStore.list("eb_tasklist").get(0).getPkValue();
        out += launcher.run("open " + BgTaskDispatchPlugin.class.getName() + " KEY_MODEL_ID=501 bizmodel=901 year=804 TASKPACK:long=" + pack + "\n"
                + "item addrow\nf7 entryentity.0.org 801\nf7 entryentity.0.executor 1001\nselect entryentity 0\nitem dispatch\nanswer no\nclose");
        // The sub-task id is read from the first stored process.
        Object subTask = EntityStore.list("eb_taskprocess").get(0).getDynamicObject("task").getPkValue();
        // The tree node key joins entity 801, the sub-task id and 3 with underscores. Running
        // updatetask on the first row must print the status repair success text.
        out += launcher.run("open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=eb_executetask KEY_MODEL_ID:long=501\n"
                + "node tasktree 801_" + subTask + "_3\nselect entryentity 0\nitem updatetask");
        assertTrue(out.contains("success: 状态修复成功"), out);
    }

    /** Saves task package "Pack" whose sub-task "Sub A" takes template TPL01 (stored first), through the sub-task form. */
    private static String saveTaskPack(Launcher launcher) {
        // Catalog 3001 and template 3101 (TPL01) are stored before the form opens, so that node
        // 3101 can be picked in its tree.
        launcher.run("data eb_templatecatalog {\"id\":3001," + MODEL + ",\"number\":\"root\",\"name\":\"All\",\"level\":1}\n"
                + "data eb_templateentity {\"id\":3101," + MODEL + ",\"number\":\"TPL01\",\"name\":\"T1\",\"templatetype\":\"1\",\"templatestatus\":\"B\",\"dataset\":{\"_entity\":\"eb_dataset\",\"id\":951},"
                + "\"templatecatalog\":{\"_entity\":\"eb_templatecatalog\",\"id\":3001}}");
        String out = launcher.run("open " + BgSubTaskEditPlugin.class.getName() + " KEY_MODEL_ID:long=501 bizModelId:long=901");
        // Selects the form's current tab and fills the package and sub-task fields with ids from
        // the prelude data. It then moves template 3101 into the sub-task and saves; close ends
        // the form before the caller opens the next one.
        out += launcher.run("tab tabap " + ((Tab) launcher.current().getControl("tabap")).getCurrentTab() + "\nset name Pack\nset year 804\nset version 806\n"
                + "set datatype 807\nset childname Sub A\nset time 5\nnode treeviewap 3101\nclick moveto\nitem toolbarap.save\nclose");
        return out;
    }
}
