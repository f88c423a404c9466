/*
 * Drives the enum item edit form directly with a show parameter for dimension 601 and model 501,
 * then saves with bar_add. The names stored per dimension are then read back. New items need a
 * non-blank name that is unique within their own dimension. An edit may keep its own name and
 * carries its new name and data type to the item's enum values. The data type field is locked for
 * an item that has values. The store is reseeded before each test and cleared after it.
 */
package kd.epm.eb.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.FormView;
import kd.bos.stub.Launcher;

/** Adding and editing an enum item of a dimension: required fields, one name a dimension, values follow the item. */
class EnumItemEditPluginTest {
    private Launcher launcher;

    @BeforeEach
    void data() {
        launcher = new Launcher();
        // Items 31 and 32 belong to dimension 601 and item 33 to 602. Value 41 refers to item 31,
        // so 31 is the only item that has values.
        launcher.run("data bcm_enumitem {\"id\":31,\"name\":\"Grade\",\"dimension\":\"601\",\"datatype\":\"1\"}\n"
                + "data bcm_enumitem {\"id\":32,\"name\":\"Level\",\"dimension\":\"601\",\"datatype\":\"1\"}\n"
                + "data bcm_enumitem {\"id\":33,\"name\":\"Size\",\"dimension\":\"602\",\"datatype\":\"1\"}\n"
                + "data bcm_enumvalue {\"id\":41,\"enumitemid\":\"31\",\"name\":\"Grade\",\"datatype\":\"1\"}");
    }

    @AfterEach
    void reset() {
        EntityStore.clear();
    }

    /**
     * Builds the show parameter the form reads: the status, dimension 601, model 501 and, for an
     * edit, the item id. The class is then opened through the launcher runtime, so the returned
     * view is the current one.
     */
    private FormView open(OperationStatus status, String itemId) {
        FormShowParameter p = new FormShowParameter();
        p.setStatus(status);
        p.setCustomParam("dimensionID", "601");
        p.setCustomParam("KEY_MODEL_ID", 501L);
        if (itemId != null) {
            p.setCustomParam("enumitemKeyID", itemId);
        }
        return launcher.runtime().openClass(EnumItemEditPlugin.class.getName(), p);
    }

    /**
     * Opens a new item form, fills in the name and data type, clicks bar_add, and returns the
     * launcher output for the assertions.
     */
    private String add(String name, String datatype) {
        FormView view = open(OperationStatus.ADDNEW, null);
        view.getModel().setValue("name", name);
        view.getModel().setValue("datatype", datatype);
        return launcher.run("click bar_add");
    }

    /**
     * The names are sorted so the list comparison ignores store order.
     */
    private static List<String> names(String dimension) {
        return EntityStore.list("bcm_enumitem", new QFilter("dimension", "=", dimension)).stream()
                .map(o -> o.getString("name")).sorted().collect(Collectors.toList());
    }

    @Test
    void addsAnItemToTheDimensionAndCloses() {
        String out = add("Colour", "2");
        assertEquals(List.of("Colour", "Grade", "Level"), names("601"), out);
        DynamicObject added = EntityStore.list("bcm_enumitem", new QFilter("name", "=", "Colour")).get(0);
        assertEquals("2", added.getString("datatype"), out);
        assertTrue(out.contains("保存成功"), out);
    }

    @Test
    void addRefusesABlankNameAndANameTheDimensionHas() {
        // A name of only spaces counts as empty, just like a null name.
        String out = add("  ", "2");
        assertTrue(out.contains("必录项不能为空"), out);
        out = add("Level", "2");
        assertTrue(out.contains("在维度内存在重复的枚举项"), out);
        assertEquals(List.of("Grade", "Level"), names("601"), out);
        // Size exists only in dimension 602, so 601 accepts it, since uniqueness is checked per
        // dimension.
        out = add("Size", "2");
        assertEquals(List.of("Grade", "Level", "Size"), names("601"), out);
    }

    @Test
    void addRefusesAnEmptyName() {
        String out = add(null, "2");
        assertTrue(out.contains("必录项不能为空"), out);
        assertEquals(List.of("Grade", "Level"), names("601"), out);
    }

    @Test
    void editRenamesTheItemAndItsValues() {
        // Item 31 is renamed Rank with data type 2, and value 41, which refers to it, must take
        // both.
        open(OperationStatus.EDIT, "31").getModel().setValue("name", "Rank");
        launcher.current().getModel().setValue("datatype", "2");
        String out = launcher.run("click bar_add");
        assertEquals("Rank", EntityStore.find("bcm_enumitem", 31L).getString("name"), out);
        DynamicObject value = EntityStore.find("bcm_enumvalue", 41L);
        assertEquals("Rank", value.getString("name"), out);
        assertEquals("2", value.getString("datatype"), out);
    }

    @Test
    void editKeepsItsOwnNameButNotAnotherItemsName() {
        FormView view = open(OperationStatus.EDIT, "32");
        // Renaming 32 to Grade clashes with item 31 and must leave 32 unchanged. Saving 32 under
        // its own name Level is then accepted, so an item's own name is not counted as a
        // duplicate.
        view.getModel().setValue("name", "Grade");
        view.getModel().setValue("datatype", "1");
        String out = launcher.run("click bar_add");
        assertTrue(out.contains("在维度内存在重复的枚举项"), out);
        assertEquals("Level", EntityStore.find("bcm_enumitem", 32L).getString("name"), out);
        view.getModel().setValue("name", "Level");
        view.getModel().setValue("datatype", "3");
        out = launcher.run("click bar_add");
        assertEquals("3", EntityStore.find("bcm_enumitem", 32L).getString("datatype"), out);
    }

    @Test
    void aQuotedItemsDataTypeIsLocked() {
        // Item 31 has value 41, so its data type is disabled. Item 32 has no value, and its state
        // is either unset or enabled.
        assertEquals(Boolean.FALSE, open(OperationStatus.EDIT, "31").getEnableState().get("datatype"));
        Boolean unquoted = open(OperationStatus.EDIT, "32").getEnableState().get("datatype");
        assertTrue(unquoted == null || unquoted);
    }
}
