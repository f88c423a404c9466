/*
 * Exercises the rule editor and its sibling function on data loaded through the stub launcher. The
 * first test loads a rule set, opens the editor with an edit request for it, and asks the editor's
 * custom control for a new row. It then reads the reply the editor sent back and checks the row's
 * model and business model. The second test loads an entity dimension view and evaluates a sibling
 * function against the cached model directly. reset clears stored records and cached models after
 * each test.
 */
package kd.epm.eb.formplugin.rulemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.rule.edit.InvokePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/** The rule editor opened on a rule that was saved through the ORM finds its model and business model by SQL. */
class RuleEditorSavedRuleTest {
    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void aNewRowTakesTheBusinessModelOfTheRuleOpened() throws IOException, ReflectiveOperationException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The rule set names model 501 and, as bizctrlrange, business model 901. Its status is
        // false.
        launcher.run("data eb_bizruleset {\"id\":9101,\"number\":\"R01\",\"name\":\"Sum rule\",\"status\":false,"
                + "\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"bizctrlrange\":{\"_entity\":\"eb_businessmodel\",\"id\":901}}");
        // The open parameter is an OpenRulePojo given as JSON, requesting EDIT mode on rule id
        // 9101.
        launcher.run("open eb_rulemanage4 kd.epm.eb.common.rule.edit.OpenRulePojo={\"typeString\":\"EDIT\",\"ruleIdLongList\":[9101]}");
        String out = launcher.run("custom customcontrolap newRule {}");
        // The data the editor sends to the custom control is kept in order; the last entry is the
        // reply to newRule.
        List<Object> sent = ((CustomControl) launcher.current().getControl("customcontrolap")).getSentData();
        // The reply's payload is read by reflection from endToFrontObject. setAccessible lets it
        // be read whatever its declared access.
        Field toFront = InvokePojo.class.getDeclaredField("endToFrontObject");
        toFront.setAccessible(true);
        ModelPojo grid = (ModelPojo) toFront.get(sent.get(sent.size() - 1));
        RuleManageRowPojo row = grid.getRuleManageRowPojoList().get(0);
        // The new row's ids are compared as strings: 501 and 901, the ids from the rule set that
        // was opened.
        assertEquals("501", row.getModelIdLongString(), out);
        assertEquals("901", row.getBusinessModelIdLongString(), out);
    }

    @Test
    void aSiblingIsTakenFromTheViewOfTheDimension() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A shared prefix for view-member records of view 1601, completed with id, number and tree
        // position.
        String row = "data eb_viewmember {\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"view\":{\"_entity\":\"eb_dimensionview\",\"id\":1601},";
        // View 1601 of dimension 601 has root Entity (1651, member 701) with two children: E01
        // (1652, member 801) and E02 (1653, no member id).
        launcher.run("data eb_dimensionview {\"id\":1601,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601},\"number\":\"EV\",\"name\":\"Entity view\"}\n"
                + row + "\"id\":1651,\"number\":\"Entity\",\"memberid\":701,\"level\":1}\n"
                + row + "\"id\":1652,\"number\":\"E01\",\"memberid\":801,\"parent\":{\"_entity\":\"eb_viewmember\",\"id\":1651},\"level\":2}\n"
                + row + "\"id\":1653,\"number\":\"E02\",\"name\":\"E02\",\"parent\":{\"_entity\":\"eb_viewmember\",\"id\":1651},\"level\":2}");
        RuleFunction sibling = new RuleFunction();
        sibling.setFunctionName("Sibling");
        sibling.setValue("dimensionlist", "Entity");
        // The dimension maps to view 1601, and the input set holds Entity and E01 in insertion
        // order. E02, the only other child of 1651, is the whole expected result: E01 itself is
        // not returned and the root adds nothing.
        assertEquals(Collections.singleton("E02"), sibling.analyzeRealMember(ModelCacheContext.getOrCreate(501L),
                Collections.singletonMap("Entity", 1601L), "Entity", new LinkedHashSet<>(Arrays.asList("Entity", "E01"))));
    }
}
