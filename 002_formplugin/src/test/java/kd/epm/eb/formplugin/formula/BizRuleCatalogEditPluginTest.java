/*
 * Opens the catalog edit plugin as a new record, with model 501 in its custom parameters, sets a
 * code and saves. It then checks the entity store for what was kept. One test expects the saved
 * record to carry model 501. The other tries four malformed codes, expects each to be refused with
 * the same message and expects nothing to be stored.
 */
package kd.epm.eb.formplugin.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;

/** Saving a new business rule catalog: it takes its model and parent from the opener, and its code must be dotted words. */
class BizRuleCatalogEditPluginTest {
    private static final String ENTITY = "eb_bizrulecatalog";
    private final Launcher launcher = new Launcher();

    @AfterEach
    void reset() {
        EntityStore.clear();
    }

    /**
     * Stores model 501 on every call, so each pass of the refusal loop reopens a fresh ADDNEW form
     * against that model.
     */
    private String saveNew(String number) {
        launcher.run("data epm_model {\"id\":501,\"number\":\"M01\",\"name\":\"Budget 2024\"}");
        FormShowParameter p = new FormShowParameter();
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("model", 501L);
        launcher.runtime().openClass(BizRuleCatalogEditPlugin.class.getName(), p);
        return launcher.run("set number " + number + "\nop save");
    }

    @Test
    void savesANewCatalogOfTheOpenersModel() {
        String out = saveNew("cost.travel");
        assertEquals(1, EntityStore.list(ENTITY, new QFilter("number", "=", "cost.travel")).size(), out);
        assertEquals(501L, EntityStore.list(ENTITY).get(0).getLong("model.id"), out);
    }

    @Test
    void refusesACodeWithADoubleOrEdgeDot() {
        // A doubled dot, a leading dot, a trailing dot and a hyphen are each refused.
        for (String number : new String[] {"cost..travel", ".cost", "cost.", "cost-1"}) {
            String out = saveNew(number);
            assertTrue(out.contains("只能以字母数字和小数点构成"), number + ": " + out);
        }
        assertEquals(0, EntityStore.list(ENTITY).size());
    }
}
