package kd.epm.eb.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.formplugin.apphome.BgmHomeTaskPlugin;
import kd.epm.eb.formplugin.apphome.EbHomeReportTaskPlugin;

/** Jobs that rest on how the host keeps its data: query order, property names, references, updates, the licence. */
class HostDataBehaviourTest {

    @AfterEach
    void reset() {
        EntityStore.clear();
        ThreadCache.clear();
    }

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
                + "data eb_taskprocess {\"id\":4004,\"task\":{\"_entity\":\"eb_task\",\"id\":3001},\"executor\":1001,\"state\":\"1\"}");
        launcher.run("open " + BgmHomeTaskPlugin.class.getName() + "\nclose");
        String out = launcher.run("open " + BgmHomeTaskPlugin.class.getName());
        assertEquals("2", label(launcher, "allnum"), out);
        DynamicObject process = EntityStore.find("eb_taskprocess", 4004L);
        assertEquals("0", process.getString("state"));
        assertEquals(3001L, process.getLong("task"));
    }
}
