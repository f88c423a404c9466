package kd.epm.eb.formplugin.member;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** Job 6: the multi-member F7 hands back the members picked in its tree with the range each was picked with. */
class MultipleMemberF7LauncherTest {

    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void okReturnsThePickedMembersWithTheirRanges() throws Exception {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String out = launcher.run("open " + MultipleMemberF7BasePlugin.class.getName() + " KEY_MODEL_ID:long=501 dimension:long=601\n"
                + "click addoneb\nnode membertreeap 701\nset memrangdecombo 30\nclick addoneb\nclick btnok");
        assertTrue(out.contains("tip: 请先选择需要操作的成员。"), out);
        assertTrue(out.contains("returning [{mid=701, mnum=Entity, mname=Entity, pid=0, filltypevalue=30}]"), out);
    }
}
