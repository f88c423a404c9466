package kd.epm.eb.formplugin.examine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** Job 15: the examine list from the menu; "new" on a category opens the rule form on that category and its business model. */
class ExamineListLauncherTest {
    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void aNewRuleTakesTheClickedCategoryAndItsBusinessModel() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        launcher.run("data eb_examinecategory {\"id\":10041,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"name\":\"Category\",\"level\":3,"
                + "\"businessmodel\":{\"_entity\":\"eb_businessmodel\",\"id\":901},\"isleaf\":true}");
        String out = launcher.run("open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=" + ExamineListPlugin.class.getName()
                + " -app=bgmd KEY_MODEL_ID:long=501\nnode treeviewap 10041\nitem bar_new\nitem barsave");
        assertTrue(out.contains("eb_examine[page3] opened form (1 plugin, by bos_list[page2], params {model=501, businessmodel=901, group=10041})"), out);
        assertTrue(out.contains("名称不能为空"), out);
    }
}
