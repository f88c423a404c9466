package kd.epm.eb.formplugin.ebupgrades;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** The upgrade of an old model from the model list: the confirmation, then each check of the model reported. */
class EbUpgradeLauncherTest {
    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void upgradeChecksTheSelectedOldModel() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\"reporttype\":\"7\"", "\"reporttype\":\"4\""));
        }
        launcher.run("data epm_modelperm {\"id\":5101,\"model\":501,\"modelpermentry\":[{\"eusers\":1001}]}\n"
                + "data epm_icmembertree {\"id\":8111,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":611},"
                + "\"number\":\"IC01\",\"name\":\"IC01\",\"longnumber\":\"InternalCompany!IC01\",\"parent\":{\"_entity\":\"epm_icmembertree\",\"id\":711},\"level\":2,\"isleaf\":true}");
        String out = launcher.run("open kd.epm.eb.formplugin.model.EbModelList -list=epm_model\nitem upgrade");
        assertTrue(out.contains("请选择一条数据"), out);
        out = launcher.run("select 0\nitem upgrade\nclick btnok");
        assertTrue(out.contains("entry entryentity: 10 row(s)") && out.contains("未使用“不区分往来组织”以外的往来组织成员"), out);
    }
}
