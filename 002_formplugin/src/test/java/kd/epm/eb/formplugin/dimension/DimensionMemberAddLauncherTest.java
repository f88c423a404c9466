/*
 * Adds a member and a view through the dimension manager opened from the app menu, then reads the
 * saved records back from the entity store. Each test runs the prelude and grants user 1001 on
 * model 501. It then picks dimension node 606 and a tree row, and the button opens a child form
 * that is saved and closed. The checks cover the stored references, the long number, the parent's
 * leaf flag, the refreshed trees, and relation rows stored with member ids.
 */
package kd.epm.eb.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** A member added under the selected member of the dimension manager joins its model, dimension and tree. */
class DimensionMemberAddLauncherTest {

    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void addedMemberJoinsTheDimensionUnderTheSelectedMember() throws Exception {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // This permission row lists user 1001 on model 501 before the manager is opened.
        launcher.run("data epm_modelperm {\"id\":5011,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":1001}}]}");
        // Row 1 of the tree entry is V01, member 806, under the Version root at row 0, so V02 is
        // added under V01.
        String out = launcher.run("open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=epm_dimensionmanager KEY_MODEL_ID:long=501\n"
                + "node dimtree 606\nselect treeentryentity 1\nclick btn_addmember\nset number V02\nset name Plan\nop save\nclose");
        // Exactly one V02 row must be saved, so one save must not write a duplicate.
        List<DynamicObject> added = EntityStore.list("epm_versionmembertree", new QFilter("number", "=", "V02"));
        assertEquals(1, added.size(), out);
        DynamicObject member = added.get(0);
        assertEquals(501L, member.getDynamicObject("model").getLong("id"), out);
        assertEquals(606L, member.getDynamicObject("dimension").getLong("id"), out);
        // The parent is the row selected before the click.
        assertEquals(806L, member.getDynamicObject("parent").getLong("id"), out);
        // The long number joins the dimension number, the parent number and the new number with
        // "!".
        assertEquals("Version!V01!V02", member.getString("longnumber"), out);
        // the tree of the manager: Version, V01 and under it V02
        assertEquals(3, launcher.current().getModel().getEntryRowCount("treeentryentity"), out);
        // Once V01 has a child, its stored leaf flag must turn false.
        assertEquals(false, EntityStore.find("epm_versionmembertree", 806L).getBoolean("isleaf"), out);
    }

    @Test
    void addedViewJoinsItsDimensionAndRelationRowsAreSavedForTheChosenRelation() throws Exception {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Relation 1501 of model 501 pairs dimension 601 as the first column and 606 as the
        // second, in its seq order.
        launcher.run("data epm_modelperm {\"id\":5011,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":1001}}]}\n"
                + "data epm_dimensionrelation {\"id\":1501,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"R01\",\"name\":\"EV\",\"entryentity\":"
                + "[{\"seq\":1,\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601}},{\"seq\":2,\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":606}}]}");
        // Row 0, the dimension's root row, is selected before the view is added.
        String out = launcher.run("open kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=epm_dimensionmanager KEY_MODEL_ID:long=501\n"
                + "node dimtree 606\nselect treeentryentity 0\nclick btn_addview\nset number VW1\nset name View1\nop save\nclose");
        DynamicObject view = EntityStore.list("eb_dimensionview", new QFilter("number", "=", "VW1")).get(0);
        assertEquals(606L, view.getDynamicObject("dimension").getLong("id"), out);
        // The refreshed view tree must hold three nodes.
        assertTrue(out.contains("tree viewtree: 3 node(s)"), out);
        // The first addrow comes before any relation node is chosen and must give the tip.
        // Relation 1501 is then picked, a row is added, E01 and V01 are entered by number, and the
        // row is saved.
        out = launcher.run("node viewtree 0\nselect treeentryentity 0\nclick btn_relation\nitem toolbarap.btn_addrow\nnode treeview 1501\n"
                + "item toolbarap.btn_addrow\nset entryentity.0.dimension1 E01\nset entryentity.0.dimension2 V01\nitem toolbarap.btn_save");
        assertTrue(out.contains("tip: 请先选择维度关系。"), out);
        DynamicObject row = EntityStore.list("epm_dimmemberrelation", new QFilter("relationid", "=", 1501L)).get(0);
        // The numbers E01 and V01 are stored as member ids 801 and 806.
        assertEquals(801L, row.getLong("dimension1"), out);
        assertEquals(806L, row.getLong("dimension2"), out);
    }
}
