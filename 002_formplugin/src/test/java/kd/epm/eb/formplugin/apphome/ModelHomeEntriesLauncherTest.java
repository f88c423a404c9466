/*
 * Follows the path from the menu to the model home and on to dimension management by clicking the
 * home's dimension count. The prelude seeds the shared model data. The test adds a model
 * permission for user 1001 and a second entity member, then checks the manager's tree. The store
 * and the model cache are cleared after the test.
 */
package kd.epm.eb.formplugin.apphome;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** From the menu to the model home, whose dimension count opens the model's dimension management. */
class ModelHomeEntriesLauncherTest {

    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void dimensionCountOpensTheDimensionManagerOnTheHomesModel() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Grants user 1001 access to model 501 and adds E02 as a level 2 leaf under the entity
        // root 701.
        launcher.run("data epm_modelperm {\"id\":5011,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":1001}}]}\n"
                + "data epm_entitymembertree {\"id\":821,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601},\"number\":\"E02\",\"name\":\"E02\",\"longnumber\":\"Entity!E02\",\"parent\":{\"_entity\":\"epm_entitymembertree\",\"id\":701},\"level\":2,\"dseq\":2,\"isleaf\":true}");
        // The menu opens the home on model 501, and clicking dsum opens the manager on that same
        // model.
        String out = launcher.run("open " + EBMenuOpenFormPlugin.class.getName() + " formid=" + BGMDHomePlugin.class.getName()
                + " KEY_MODEL_ID:long=501\nclick dsum");
        IFormView manager = launcher.current();
        assertEquals("epm_dimensionmanager", manager.getFormShowParameter().getFormId(), out);
        // the entity dimension's root and its two members
        assertEquals(3, manager.getModel().getEntryRowCount("treeentryentity"), out);
    }
}
