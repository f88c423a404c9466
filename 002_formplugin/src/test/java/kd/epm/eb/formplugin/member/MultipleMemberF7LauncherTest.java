/*
 * Exercises the multi-member F7 forms and the member edit forms over model 501 from the shared
 * prelude. The base F7 test clicks add with nothing chosen, then picks root 701 with range 30,
 * adds it and confirms, and checks the list it returns. The range test checks the shape of the
 * tree. The last test goes through the dimension manager to add an enum metric member and to set
 * the intercompany and merge-node flags on entities, checking each refusal and what was stored.
 */
package kd.epm.eb.formplugin.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * The multi-member F7s hand back the members picked in their trees with the range each was picked with; the
 * member forms save through their checks.
 */
class MultipleMemberF7LauncherTest {

    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    private static Launcher prelude() throws Exception {
        Launcher launcher = new Launcher();
        try (InputStream in = MultipleMemberF7LauncherTest.class.getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return launcher;
    }

    @Test
    void okReturnsThePickedMembersWithTheirRanges() throws Exception {
        Launcher launcher = prelude();
        // The first add has no node chosen and gets the tip. The second follows the choice of node
        // 701 with range combo value 30, which comes back as filltypevalue=30.
        String out = launcher.run("open " + MultipleMemberF7BasePlugin.class.getName() + " KEY_MODEL_ID:long=501 dimension:long=601\n"
                + "click addoneb\nnode membertreeap 701\nset memrangdecombo 30\nclick addoneb\nclick btnok");
        assertTrue(out.contains("tip: 请先选择需要操作的成员。"), out);
        assertTrue(out.contains("returning [{mid=701, mnum=Entity, mname=Entity, pid=0, filltypevalue=30}]"), out);
    }

    @Test
    void rangeTreeHangsTheRootUnderAllMembers() throws Exception {
        String out = prelude().run("open " + MultipleMemberF7RangePlugin.class.getName() + " KEY_MODEL_ID:long=501 dimension:long=601");
        // Three nodes in all, with a top node of id 0 labelled 全部成员 that has exactly one child.
        assertTrue(out.contains("tree membertreeap: 3 node(s), top 0 全部成员 (1 children)"), out);
    }

    @Test
    void memberFormsSaveThroughTheirChecks() throws Exception {
        Launcher launcher = prelude();
        launcher.run("data epm_modelperm {\"id\":5011,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":1001}}]}");
        // Adds Grade under metric dimension 612 with data type 6 and one enum row; the first save
        // lacks the enum name and is refused, and the second save keeps it. On entity 801, setting
        // both the inner-org and merge-node flags is refused, and with merge node cleared the save
        // succeeds. Adding E0101 under 801 as an inner org is then refused.
        String out = launcher.run("open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin -app=bgm formid=epm_dimensionmanager KEY_MODEL_ID:long=501\n"
                + "node dimtree 612\nselect treeentryentity 0\nclick btn_addmember\nset number Grade\nset name Grade\nset aggoprt 0\n"
                + "set datatype 6\nitem btn_addrow\nset enumentryentity.0.enumnumber A\nop btnsave\nset enumentryentity.0.enumname Good\n"
                + "op btnsave\nlink treeentryentity 1 number\nclose\nnode dimtree 601\nlink treeentryentity 1 number\n"
                + "set isinnerorg true\nset mergernode true\nop save\nset mergernode false\nop save\nclose\n"
                + "select treeentryentity 1\nclick btn_addmember\nset number E0101\nset name Sub\nset isinnerorg true\nop save");
        assertTrue(out.contains("tip: 枚举值名称不能为空"), out);
        DynamicObject grade = EntityStore.list("epm_metricmembertree", new QFilter("number", "=", "Grade")).get(0);
        assertEquals("Good", grade.getDynamicObjectCollection("enumentryentity").get(0).getString("enumname"), out);
        assertTrue(out.contains("error: 组织不能既为往来组织又是合并节点。"), out);
        assertTrue(EntityStore.find("epm_entitymembertree", 801L).getBoolean("isinnerorg"), out);
        assertTrue(out.contains("error: 该组织的上级或下级中已有内部往来组织") && EntityStore.list("epm_entitymembertree", new QFilter("number", "=", "E0101")).isEmpty(), out);
        // None of these steps may surface an exception in the output.
        assertFalse(out.contains("Exception"), out);
    }
}
