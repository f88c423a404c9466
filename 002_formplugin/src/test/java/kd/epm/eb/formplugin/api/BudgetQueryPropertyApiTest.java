/*
 * Tests the budget query property API through the stub launcher's "api" command. Each test seeds
 * the entity store with control defaults, dimension mapping rules and control process entries by
 * "data" commands. It then calls the API with a JSON body and parses the JSON the launcher prints
 * after its "api result: " marker. The store is cleared after each test, so seeded records never
 * reach the next one.
 */
package kd.epm.eb.formplugin.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;

/** The budget query's web API: the bill fields a bill type needs, from the control configuration in the store. */
class BudgetQueryPropertyApiTest {
    /**
     * The launcher finds the API by its fully qualified class name.
     */
    private static final String API = BudgetQueryPropertyApi.class.getName();

    @AfterEach
    void reset() {
        EntityStore.clear();
    }

    /**
     * Runs the API and fails the test with the whole output if the marker is missing. Parsing
     * starts 12 characters past the marker, the length of "api result: ", and runs to the next
     * newline, so only that one JSON line is read.
     */
    private static JSONObject call(Launcher launcher, String json) {
        String out = launcher.run("api " + API + " " + json);
        int at = out.indexOf("api result: ");
        assertTrue(at >= 0, out);
        return JSON.parseObject(out.substring(at + 12, out.indexOf('\n', at)));
    }

    @Test
    void configuredBillTypeGivesItsFieldAliases() {
        Launcher launcher = new Launcher();
        // Two mapping rules are seeded, but only the er_bill one should count; the other_bill
        // rule's otherorg field must stay out of the result. The control process entry gives
        // amount as its run value and an empty take value.
        launcher.run("data eb_bgcontroldefault {\"fieldtable\":\"er_bill\",\"orgfield\":{\"fieldalias\":\"org\"},\"periodfield\":{\"fieldalias\":\"bizdate\"}}\n"
                + "data eb_dimmaterule {\"entryentity\":[{\"subentryentity\":[{\"bill\":{\"fieldtable\":\"er_bill\"},"
                + "\"entryfield\":{\"fieldalias\":\"costcenter\"},\"accountfield\":{\"fieldalias\":\"expenseitem\"},"
                + "\"yearfield\":{\"fieldalias\":\"bizyear\"},\"currencyfield\":{\"fieldalias\":\"currencyid\"}}]}]}\n"
                + "data eb_dimmaterule {\"entryentity\":[{\"subentryentity\":[{\"bill\":{\"fieldtable\":\"other_bill\"},"
                + "\"entryfield\":{\"fieldalias\":\"otherorg\"}}]}]}\n"
                + "data eb_bgcontrolprocessorg {\"controlprocess\":{\"entryentity\":[{\"bill\":{\"fieldtable\":\"er_bill\"},"
                + "\"runvalue\":\"amount\",\"takevalue\":\"\"}]}}");
        JSONObject result = call(launcher, "{\"data\":\"er_bill\"}");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // Compared as a set, so the order of the returned fields and any repeats do not matter.
        Set<String> fields = new HashSet<>(JSON.parseArray(result.getString("data"), String.class));
        // Fields that reference base data (org, costcenter, expenseitem) come back as their .name
        // and .number paths, while plain fields (bizdate, bizyear, currencyid, amount) come back
        // as they are. Besides these come bostype, id and number, which no seeded record names.
        assertEquals(Set.of("org.name", "org.number", "bizdate", "costcenter.name", "costcenter.number",
                "expenseitem.name", "expenseitem.number", "bizyear", "currencyid", "amount", "bostype", "id", "number"),
                fields);
    }

    @Test
    void blankDataIsRefused() {
        // A string of spaces counts as empty, so a blank bill type is refused like a missing one.
        JSONObject result = call(new Launcher(), "{\"data\":\"  \"}");
        assertFalse(result.getBooleanValue("success"), result.toJSONString());
        assertEquals("传入字段为空", result.getString("message"));
    }

    @Test
    void billTypeWithoutDefaultsAsksForTheAdministrator() {
        Launcher launcher = new Launcher();
        // Only er_bill has defaults, so the call for ap_bill finds no configuration.
        launcher.run("data eb_bgcontroldefault {\"fieldtable\":\"er_bill\",\"orgfield\":{\"fieldalias\":\"org\"},\"periodfield\":{\"fieldalias\":\"bizdate\"}}");
        JSONObject result = call(launcher, "{\"data\":\"ap_bill\"}");
        assertFalse(result.getBooleanValue("success"), result.toJSONString());
        // String.valueOf turns a null message into "null", so the check fails and shows the result
        // instead of throwing a NullPointerException.
        assertTrue(String.valueOf(result.getString("message")).contains("请通知预算管理员配置默认属性值"), result.toJSONString());
    }
}
