package kd.epm.eb.formplugin.ebupgrades;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** The upgrade of old budget models, from the model list: the check report of each model chosen. */
class UpgradeCheckLauncherTest {

    @AfterEach
    void reset() {
        EntityStore.clear();
        // The model cache is cleared so the next test does not read this prelude's model from the
        // cache.
        ModelCacheContext.removeAllModel();
    }

    @Test
    void checksAModelWhoseOnlyIntercompanyMemberIsTheDefault() throws Exception {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            // an old budget model (report type 4) that the user manages
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\"reporttype\":\"7\"", "\"reporttype\":\"4\""));
        }
        // Without this permission entry for user 1001, the model would not be one the user
        // manages.
        launcher.run("data epm_modelperm {\"id\":5101,\"model\":501,\"modelpermentry\":[{\"eusers\":1001}]}");
        // The tab for model 501 shows that model's check rows, and the intercompany row is the one
        // asserted.
        String out = launcher.run("open kd.epm.eb.formplugin.model.EbModelList -list=epm_model\nselect 0\nitem upgrade\nclick btnok\ntab modeltab 501");
        assertTrue(out.contains("item=internalCompany, checkitem=检查往来组织维度, result=未使用“不区分往来组织”以外的往来组织成员, suggest=可直接升级"), out);
    }
}
