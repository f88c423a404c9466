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

/**
 * Job 15: the examine list from the menu; "new" on a category opens the rule form on that category and its business model;
 * a rule made there of two members picked from the member tree saves with its formula and a number.
 */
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
                + "\"businessmodel\":{\"_entity\":\"eb_businessmodel\",\"id\":901},\"isleaf\":true}\n"
                + "data epm_accountmembertree {\"id\":8021,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":602},"
                + "\"number\":\"A02\",\"name\":\"A02\",\"longnumber\":\"Account!A02\",\"parent\":{\"_entity\":\"epm_accountmembertree\",\"id\":702},\"level\":2,\"isleaf\":true}");
        String out = launcher.run("open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=" + ExamineListPlugin.class.getName()
                + " -app=bgmd KEY_MODEL_ID:long=501\nnode treeviewap 10041\nitem bar_new\nitem barsave");
        assertTrue(out.contains("eb_examine[page3] opened form (1 plugin, by bos_list[page2], params {model=501, businessmodel=901, group=10041})"), out);
        assertTrue(out.contains("名称不能为空"), out);
        out = launcher.run("set name Rule\nset maindimension 602-Account\nanswer yes\nnode treeviewap2 802\nkeep k1 (formult\\d+)\nnode treeviewap2 8021\nkeep k2 (formult\\d+)\n"
                + "set failoverway A\nitem barsave\ncustom examineformultext getNewText {\"${k1}\"}={\"${k2}\"}");
        assertTrue(out.contains("saved eb_examine") && out.contains("number=Account:A01_") && out.contains("formula=\"Account|A01\"=\"Account|A02\""), out);
    }
}
