package kd.epm.eb.formplugin.member;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** Job 6: the multi-member F7s hand back the members picked in their trees with the range each was picked with. */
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
        String out = launcher.run("open " + MultipleMemberF7BasePlugin.class.getName() + " KEY_MODEL_ID:long=501 dimension:long=601\n"
                + "click addoneb\nnode membertreeap 701\nset memrangdecombo 30\nclick addoneb\nclick btnok");
        assertTrue(out.contains("tip: 请先选择需要操作的成员。"), out);
        assertTrue(out.contains("returning [{mid=701, mnum=Entity, mname=Entity, pid=0, filltypevalue=30}]"), out);
    }

    @Test
    void rangeTreeHangsTheRootUnderAllMembers() throws Exception {
        String out = prelude().run("open " + MultipleMemberF7RangePlugin.class.getName() + " KEY_MODEL_ID:long=501 dimension:long=601");
        assertTrue(out.contains("tree membertreeap: 3 node(s), top 0 全部成员 (1 children)"), out);
    }
}
