/*
 * Stores catalog ALL (2001) with the leaf sub-catalog Sales (2002), one template in each. It then
 * adds a third catalog under ALL through the catalog edit form and opens the template list for
 * model 501. The checks read the launcher's text output: the tree and the row count when the list
 * opens, then again after node 2002 is chosen. reset clears the entity store and the model cache
 * so this data stays out of other tests.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** The template list: the model's template catalogs on the left (one added through the catalog edit form), the templates of the chosen catalog. */
class TemplateCatalogListLauncherTest {

    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void listsTheTemplatesOfTheChosenCatalogAndItsSubCatalogs() throws Exception {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // catalog All with its sub-catalog Sales (a leaf), a template in each
        launcher.run("data eb_templatecatalog {\"id\":2001,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"ALL\",\"name\":\"All\",\"level\":1,\"sequence\":1}\n"
                + "data eb_templatecatalog {\"id\":2002,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"C1\",\"name\":\"Sales\",\"parent\":{\"_entity\":\"eb_templatecatalog\",\"id\":2001},\"level\":2,\"sequence\":1}\n"
                + "data eb_templateentity {\"id\":2101,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dataset\":{\"_entity\":\"eb_dataset\",\"id\":951},\"templatecatalog\":{\"_entity\":\"eb_templatecatalog\",\"id\":2001},\"number\":\"TPL01\",\"name\":\"Budget income\",\"templatetype\":\"0\"}\n"
                + "data eb_templateentity {\"id\":2102,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dataset\":{\"_entity\":\"eb_dataset\",\"id\":951},\"templatecatalog\":{\"_entity\":\"eb_templatecatalog\",\"id\":2002},\"number\":\"TPL02\",\"name\":\"Sales costs\",\"templatetype\":\"0\"}");
        // a third catalog under All through the catalog edit form; a number with "." is refused first
        String out = launcher.run("open " + BgTemplateCatalogEditPlugin.class.getName() + " -base=new model=501 parent=2001\nset number C.2\nset name Costs\nop save");
        // The first save fails on the dot in C.2. The form stays open, so the next line only
        // changes the number and saves again.
        assertTrue(out.contains("编码中不能含有“.”"), out);
        launcher.run("set number C2\nop save");
        out = launcher.run("open " + BgTemplateListPlugin.class.getName() + " -list=eb_templateentity KEY_MODEL_ID:long=501");
        // Three nodes: ALL on top with two children, Sales and the new C2. At opening the list has
        // two rows, TPL01 from ALL and TPL02 from its sub-catalog Sales.
        assertTrue(out.contains("tree treeviewap: 3 node(s), top 2001 All (2 children)") && out.contains("list rows: 2"), out);
        out = launcher.run("node treeviewap 2002");
        // Choosing Sales, a leaf, narrows the list to its own template, TPL02.
        assertTrue(out.contains("list rows: 1") && out.contains("number=TPL02"), out);
    }
}
