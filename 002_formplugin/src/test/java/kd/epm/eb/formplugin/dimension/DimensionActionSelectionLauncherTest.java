/*
 * Opens the dimension manager list through the app menu plugin on model 501 after running the
 * prelude. With dimension node 606 selected and no member row chosen, adding a dimension must give
 * a tip asking for a member row first.
 */
package kd.epm.eb.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** The dimension manager's actions on the member rows, from the app menu. */
class DimensionActionSelectionLauncherTest {

    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void anActionWithNoMemberRowChosenAsksForOne() throws Exception {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The menu plugin receives the target form as formid and the model id as a long parameter.
        // Only the tree node is picked, so no member row is selected when btn_adddim is clicked.
        String out = launcher.run("open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=" + DimensionManagerList.class.getName()
                + " KEY_MODEL_ID:long=501\nnode dimtree 606\nclick btn_adddim");
        assertTrue(out.contains("tip: 请先选择成员行。"), out);
    }
}
