/*
 * Exercises business model and dataset forms through the scripted Launcher on top of the shared
 * prelude. It checks confirming a new business model, which must be refused until the Entity row's
 * view is set, and then saves a dataset bound to that model. It also checks that saving one
 * business model leaves another model's view row sync status untouched. The last test makes sure
 * the account batch page answers one search with one no-data tip. Results are read from
 * EntityStore and from the launcher's printed text, and the after-each reset empties the store and
 * the model cache.
 */
package kd.epm.eb.formplugin.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.dimension.view.BusinessModelEditPlugin;

/**
 * A new business model with its dimensions' views, then a dataset of the model on it; the dataset's account batch page
 * hears a search once, also after its model lookup has opened.
 */
class BusinessModelDatasetLauncherTest {

    @AfterEach
    void reset() {
        // Runs after every test, so business models, views and datasets saved by one test are not
        // seen by the next.
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void businessModelWithItsViewsThenADatasetOnIt() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        StringBuilder views = new StringBuilder();
        // One view per listed dimension, with id 1000 plus the dimension id; for example,
        // dimension 601 gets view 1601 numbered V601.
        for (int dim : new int[]{601, 602, 609, 610}) {
            views.append("data eb_dimensionview {\"id\":").append(1000 + dim).append(",\"model\":{\"_entity\":\"epm_model\",\"id\":501},")
                    .append("\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":").append(dim).append("},\"number\":\"V").append(dim).append("\"}\n");
        }
        launcher.run(views.toString());
        // Confirming before any view is chosen must fail with the message that the Entity
        // dimension's compile view is incomplete.
        String out = launcher.run("open " + BusinessModelEditPlugin.class.getName() + " model=501\nset number BM02\nset name Sales\n"
                + "item toolbarap.btn_confirm");
        assertTrue(out.contains("Entity维度编制视图未填写完整"), out);
        // the Entity view is the one a user fills: the other preset rows' view cells are locked and need none
        out = launcher.run("set entryentity.0.view 1601\nitem toolbarap.btn_confirm");
        // Reads the saved BM02 back from the store. It should have nine view rows, and only the
        // one set above should hold a view.
        DynamicObject bizModel = EntityStore.list("eb_businessmodel", new QFilter[]{new QFilter("number", "=", "BM02")}).get(0);
        assertEquals(9, bizModel.getDynamicObjectCollection("viewentry").size(), out);
        assertEquals(1, bizModel.getDynamicObjectCollection("viewentry").stream().filter(row -> row.get("view") != null).count(), out);

        // Creates dataset DS02 in model 501, catalog 0, bound to BM02, and saves it.
        out = launcher.run("open " + DataSetEditPlugin.class.getName() + " -base=new model=501 catalog=0\nset number DS02\n"
                + "set name Sales dataset\nset businessmodel BM02\nop save");
        DynamicObject dataset = EntityStore.list("eb_dataset", new QFilter[]{new QFilter("number", "=", "DS02")}).get(0);
        assertEquals(bizModel.getPkValue(), dataset.getDynamicObject("businessmodel").getPkValue(), out);
        // Reuses number DS01, which is already taken in model 501, so the save must report a
        // dataset with the same number in the same model.
        out = launcher.run("open " + DataSetEditPlugin.class.getName() + " -base=new model=501 catalog=0\nset number DS01\n"
                + "set name Copy\nop save");
        assertTrue(out.contains("同一体系下已存在相同编码的数据集"), out);
    }

    @Test
    void savingABusinessModelKeepsTheSyncStatusOfAnotherModelsViewRows() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Prefix of a view entry on view 1601 left open after "syncstatus":, so each data line
        // closes it with its own status.
        String row = "\"viewentry\":[{\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601},\"view\":{\"_entity\":\"eb_dimensionview\",\"id\":1601},\"syncstatus\":";
        launcher.run("data eb_dimensionview {\"id\":1601,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601},\"number\":\"V601\"}\n"
                + "data eb_businessmodel {\"id\":902,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"BM02\",\"name\":\"Sales\"," + row + "\"1\"}]}\n"
                + "data eb_businessmodel {\"id\":903,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"BM03\",\"name\":\"Cost\"," + row + "\"2\"}]}");
        // Opens only BM02 by id and confirms it. BM03 shares view 1601 and must keep its status
        // "2".
        String out = launcher.run("open " + BusinessModelEditPlugin.class.getName() + " model=501 id=902\nitem toolbarap.btn_confirm");
        DynamicObject other = EntityStore.list("eb_businessmodel", new QFilter[]{new QFilter("number", "=", "BM03")}).get(0);
        assertEquals("2", other.getDynamicObjectCollection("viewentry").get(0).getString("syncstatus"), out);
    }

    @Test
    void theAccountBatchPageSearchesOnceAfterItsModelLookupOpens() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The model:long parameter passes 501 as a long. The model lookup is picked before
        // searching for X99, which matches no account.
        String out = launcher.run("open " + AccountMemberBatchUpdatePlugin.class.getName() + " model:long=501\nf7 model 501\nsearch searchap X99");
        // Counts the no-data tips by splitting with limit -1, which keeps trailing empty pieces,
        // so one tip gives two pieces and a count of 1.
        assertEquals(1, out.split("tip: 暂无相关数据。", -1).length - 1, out);
    }
}
