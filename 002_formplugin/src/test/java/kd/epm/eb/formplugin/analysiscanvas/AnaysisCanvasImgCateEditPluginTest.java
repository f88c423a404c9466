package kd.epm.eb.formplugin.analysiscanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;

/** Saving an analysis canvas image category: a name is required. */
class AnaysisCanvasImgCateEditPluginTest {
    private static final String OPEN = "open " + AnaysisCanvasImgCateEditPlugin.class.getName();

    @AfterEach
    void reset() {
        EntityStore.clear();
    }

    @Test
    void savesANamedCategory() {
        Launcher launcher = new Launcher();
        String out = launcher.run(OPEN + "\nset name Icons\nop save");
        assertEquals(1, EntityStore.list("eb_analysiscanvasimgcate").size(), out);
    }

    @Test
    void refusesACategoryWithoutName() {
        Launcher launcher = new Launcher();
        String out = launcher.run(OPEN + "\nop save");
        assertTrue(out.contains("名称不能为空"), out);
        assertEquals(0, EntityStore.list("eb_analysiscanvasimgcate").size(), out);
    }
}
