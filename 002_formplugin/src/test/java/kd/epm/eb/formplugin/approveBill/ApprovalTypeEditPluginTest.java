/*
 * Saves approval types through the edit form opened on model 501, with one type already stored in
 * each of models 501 and 502. Whether a save went through is checked by counting the stored types
 * of model 501. Codes and names only clash within the same model.
 */
package kd.epm.eb.formplugin.approveBill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;

/** Saving an approval type: the code and name checks, each within the type's model. */
class ApprovalTypeEditPluginTest {
    /**
     * A new launcher is made before each test, and its form is opened on model 501.
     */
    private Launcher launcher;

    @BeforeEach
    void open() {
        launcher = new Launcher();
        launcher.run("data epm_model {\"id\":501,\"number\":\"M01\",\"name\":\"Budget 2024\"}\n"
                + "data epm_model {\"id\":502,\"number\":\"M02\",\"name\":\"Budget 2025\"}\n"
                + "data eb_approvaltype {\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"A01\",\"name\":\"Travel\"}\n"
                + "data eb_approvaltype {\"model\":{\"_entity\":\"epm_model\",\"id\":502},\"number\":\"T01\",\"name\":\"Office\"}\n"
                + "open " + ApprovalTypeEditPlugin.class.getName() + " model=501");
    }

    @AfterEach
    void reset() {
        EntityStore.clear();
    }

    /**
     * The number is set by a launcher command, but the name is set on the model directly as an
     * OrmLocaleValue, since it is a localized field. Returns the save's output for the assertions.
     */
    private String save(String number, String name) {
        launcher.run("set number " + number);
        launcher.current().getModel().setValue("name", new OrmLocaleValue(name));
        return launcher.run("op save");
    }

    /**
     * Reads the store directly, so the count shows what was really saved, whatever the form
     * reported.
     */
    private long typesOfModel(long modelId) {
        return EntityStore.list("eb_approvaltype", new QFilter("model", "=", modelId)).size();
    }

    @Test
    void savesATypeWhoseCodeIsUsedOnlyInAnotherModel() {
        // T01 is only used in model 502, so the save goes through and model 501 then has 2 types.
        String out = save("T01", "Meeting");
        assertEquals(2, typesOfModel(501L), out);
    }

    @Test
    void refusesACodeWithOtherCharactersThanLettersAndDigits() {
        // The underscore is neither a letter nor a digit, so the save is refused and the count
        // stays 1.
        String out = save("T_01", "Meeting");
        assertTrue(out.contains("编码只可包含半角数字和半角字母"), out);
        assertEquals(1, typesOfModel(501L), out);
    }

    @Test
    void refusesAnEmptyName() {
        String out = save("T02", "");
        assertTrue(out.contains("名称为空"), out);
        assertEquals(1, typesOfModel(501L), out);
    }

    @Test
    void refusesACodeOrNameAlreadyUsedInTheModel() {
        // A01 is already a code in model 501 and Travel already a name there, so both saves are
        // refused.
        String out = save("A01", "Meeting");
        assertTrue(out.contains("同一体系下已存在相同编码的审批类型"), out);
        out = save("T03", "Travel");
        assertTrue(out.contains("同一体系下已存在相同名称的审批类型"), out);
        assertEquals(1, typesOfModel(501L), out);
    }
}
