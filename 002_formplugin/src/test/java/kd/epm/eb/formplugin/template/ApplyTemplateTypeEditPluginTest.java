/*
 * Saves new eb_applytemplatetype categories through the edit plugin and checks the stored records.
 * Each test starts from the same data: models 501 and 502, root 51 of model 501 with children 52
 * (sequence 2) and 53 (sequence 5), and category 54, numbered X01, of model 502. saveNew opens the
 * form for model 501 under a given parent, sets the number and runs save. withNumber reads back
 * every record with that number, across both models.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;

/** Saving a new apply-template category: the code rule, one code a model, and its place after its siblings. */
class ApplyTemplateTypeEditPluginTest {
    private static final String ENTITY = "eb_applytemplatetype";
    private Launcher launcher;

    @BeforeEach
    void data() {
        launcher = new Launcher();
        launcher.run("data epm_model {\"id\":501,\"number\":\"M01\",\"name\":\"Budget 2024\"}\n"
                + "data epm_model {\"id\":502,\"number\":\"M02\",\"name\":\"Budget 2025\"}\n"
                + "data " + ENTITY + " {\"id\":51,\"number\":\"ROOT\",\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"sequence\":1}\n"
                + "data " + ENTITY + " {\"id\":52,\"number\":\"C01\",\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"parent\":{\"_entity\":\"" + ENTITY + "\",\"id\":51},\"sequence\":2}\n"
                + "data " + ENTITY + " {\"id\":53,\"number\":\"C02\",\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"parent\":{\"_entity\":\"" + ENTITY + "\",\"id\":51},\"sequence\":5}\n"
                + "data " + ENTITY + " {\"id\":54,\"number\":\"X01\",\"model\":{\"_entity\":\"epm_model\",\"id\":502},\"sequence\":9}");
    }

    @AfterEach
    void reset() {
        EntityStore.clear();
    }

    private String saveNew(String parent, String number) {
        // The model is fixed at 501, so every category saved through this helper belongs to that
        // model.
        return launcher.run("open " + ApplyTemplateTypeEditPlugin.class.getName() + " model:long=501 parent:long=" + parent
                + "\nset number " + number + "\nop save");
    }

    private static List<DynamicObject> withNumber(String number) {
        return EntityStore.list(ENTITY, new QFilter("number", "=", number));
    }

    @Test
    void savesANewCategoryUnderItsModelAndParent() {
        String out = saveNew("51", "C03");
        List<DynamicObject> saved = withNumber("C03");
        assertEquals(1, saved.size(), out);
        assertEquals(501L, saved.get(0).getLong("model.id"), out);
        // Reading the reference field parent as a long gives the parent's id, here 51.
        assertEquals(51L, saved.get(0).getLong("parent"), out);
    }

    @Test
    void aNewCategoryGoesAfterItsLastSiblingAndAFirstChildComesFirst() {
        String out = saveNew("51", "C03");
        // The siblings under 51 have sequences 2 and 5, so C03 gets 5 + 1 = 6.
        assertEquals(6, withNumber("C03").get(0).getInt("sequence"), out);
        out = saveNew("52", "D01");
        // Category 52 has no children, so D01, its first child, gets 1.
        assertEquals(1, withNumber("D01").get(0).getInt("sequence"), out);
    }

    @Test
    void aCodeTheModelHasIsRefusedButAnotherModelsIsNot() {
        // C01 already exists in model 501: the save is refused with the duplicate-code message and
        // the count stays at 1.
        String out = saveNew("51", "C01");
        assertTrue(out.contains("体系中已存在当前编码的模板分类"), out);
        assertEquals(1, withNumber("C01").size(), out);
        // X01 exists only in model 502, so saving it for 501 succeeds and two X01 records exist.
        out = saveNew("51", "X01");
        assertEquals(2, withNumber("X01").size(), out);
    }

    @Test
    void aCodeAgainstTheRuleIsRefused() {
        // A number that starts with an underscore breaks the code rule: the save is refused with
        // the rule's message and nothing is stored.
        String out = saveNew("51", "_C09");
        assertTrue(out.contains("编码只能由字母、数字和下划线组成"), out);
        assertTrue(withNumber("_C09").isEmpty(), out);
    }
}
