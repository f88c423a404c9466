/*
 * Calls the budget control web APIs through the Launcher's "api" command and parses the JSON
 * result line from its output. The APIs are occupy, return, balance, execute, close, reopen and
 * the balance query by members. The first tests check which refusal message comes back when rows,
 * fields or the bill's registration are missing. The later tests seed a controlled er_bill from
 * resource files and follow amounts through occupy, execute, close and reopen against the balance.
 * reset runs before and after every test and clears EntityStore, the model cache, the
 * scenario-version cache and OlapStore. This ensures no occupation, cached model or cube value
 * from one test changes another test's balance.
 */
package kd.epm.eb.formplugin.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.bos.stub.OlapStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.control.utils.BgControlWhiteUtils;

/** The budget control web APIs (occupy, return, balance): what they refuse before any budget is touched, and what they take. */
class BudgetControlApiTest {
    /**
     * The APIs are addressed by class name in the "api" command.
     */
    private static final String OCCUPY = BudgetOccupyApi.class.getName();
    private static final String RETURN = BudgetReturnApi.class.getName();
    private static final String BALANCE = BudgetBalanceApi.class.getName();
    /** The bill er_bill registered for control: its org and business date fields (the launcher's data lines). */
    private static final String REGISTERED_BILL = "data bos_org_structure {\"id\":100000,\"number\":\"ORG01\",\"name\":\"Org\"}\n"
            + "data eb_structofbill {\"id\":10052,\"number\":\"er_bill\",\"name\":\"Expense bill\"}\n"
            + "data eb_bgcontrolbizreg {\"id\":10053,\"bizunitid\":10052,\"type\":\"1\",\"number\":\"org\"}\n"
            + "data eb_bgcontrolbizreg {\"id\":10054,\"bizunitid\":10052,\"type\":\"4\",\"number\":\"bizdate\"}";

    /**
     * Clearing before each test as well as after it also protects the first test from state left
     * by other test classes run in the same JVM.
     */
    @BeforeEach
    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
        CacheServiceHelper.clearCacheByScenVer();
        OlapStore.clear();
    }

    /**
     * Uses a fresh Launcher, for calls that need no seeded data.
     */
    private static JSONObject call(String api, String json) {
        return call(new Launcher(), api, json);
    }

    /**
     * The output must contain the "api result: " marker followed later by a newline. The 12 added
     * to the marker's position skips the marker's 12 characters, so only the JSON up to the end of
     * that line is parsed.
     */
    private static JSONObject call(Launcher launcher, String api, String json) {
        String out = launcher.run("api " + api + " " + json);
        int at = out.indexOf("api result: ");
        return JSON.parseObject(out.substring(at + 12, out.indexOf('\n', at)));
    }

    /**
     * A refusal has success false and exactly this message, and the whole result JSON is shown
     * when the check fails.
     */
    private static void assertRefused(String message, JSONObject result) {
        assertFalse(result.getBooleanValue("success"), result.toJSONString());
        assertEquals(message, result.getString("message"), result.toJSONString());
    }

    @Test
    void occupyRefusesNoRowsWhetherListOrText() {
        // An empty list, blank text and a missing data key all give the same empty-input refusal.
        assertRefused("传入字段为空", call(OCCUPY, "{\"data\":[]}"));
        assertRefused("传入字段为空", call(OCCUPY, "{\"data\":\"  \"}"));
        assertRefused("传入字段为空", call(OCCUPY, "{}"));
    }

    @Test
    void eachRowNeedsItsIdThenItsNumberThenItsBillType() {
        assertRefused("单据ID为空。", call(OCCUPY, "{\"data\":[{\"billno\":\"B1\",\"bostype\":\"er_bill\"},{}]}"));
        assertRefused("单据编号为空。", call(OCCUPY, "{\"data\":[{\"id\":\"9001\"}]}"));
        assertRefused("单据实体编码为空。", call(OCCUPY, "{\"data\":\"[{\\\"id\\\":\\\"9001\\\",\\\"number\\\":\\\"B1\\\"}]\"}"));
        assertRefused("单据ID为空。", call(OCCUPY, "{\"data\":[{\"id\":\"9001\",\"billno\":\"B1\",\"bostype\":\"er_bill\"},{\"billno\":\"B2\",\"bostype\":\"er_bill\"}]}"));
    }

    @Test
    void returnReportsTheCallersRefusalAsItsFailure() {
        // Return has its own message for an empty list, but the same one as occupy when data is
        // missing. For a row without a number, it wraps occupy's refusal behind
        // ReturnAndCloseEnum.FAIL's alias.
        assertRefused("字段为空", call(RETURN, "{\"data\":[]}"));
        assertRefused("传入字段为空", call(RETURN, "{}"));
        assertRefused(ReturnAndCloseEnum.FAIL.getAlis() + "单据编号为空。", call(RETURN, "{\"data\":[{\"id\":\"9001\",\"bostype\":\"er_bill\"}]}"));
    }

    @Test
    void balanceNeedsRowsAndABillRegisteredForControl() {
        assertRefused("查询失败,参数为空", call(BALANCE, "{\"data\":\" \"}"));
        // Without REGISTERED_BILL seeded, er_bill has no default business properties, so the
        // balance query is refused naming the bill.
        assertRefused("单据【er_bill】未设置默认的业务属性。",
                call(BALANCE, "{\"data\":\"[{\\\"id\\\":\\\"9001\\\",\\\"billno\\\":\\\"B1\\\",\\\"bostype\\\":\\\"er_bill\\\"}]\"}"));
    }

    @Test
    void occupyTakesTheBillDateAsItsCallersSendIt() {
        Launcher launcher = new Launcher();
        launcher.run(REGISTERED_BILL);
        // The row is left without its closing brace so that each call can append its own bizdate
        // field, or none at all.
        String row = "{\"id\":\"9001\",\"billno\":\"B1\",\"bostype\":\"er_bill\",\"org\":100000,\"entryid\":\"1\",\"amount\":100";
        // no control scheme covers the bill, so a bill with its org and date is let through uncontrolled
        JSONObject asText = call(launcher, OCCUPY, "{\"data\":[" + row + ",\"bizdate\":\"2024-01-15\"}]}");
        assertEquals("DONTCONTROL", asText.getString("data"), asText.toJSONString());
        // The same bill sent with its date as epoch milliseconds instead of text must also come
        // back DONTCONTROL.
        JSONObject asMillis = call(launcher, OCCUPY, "{\"data\":[" + row + ",\"bizdate\":1705276800000}]}");
        assertEquals("DONTCONTROL", asMillis.getString("data"), asMillis.toJSONString());
        // Without any date field, the occupy is refused with a message naming the business-date
        // property.
        assertRefused("控制维度对应的单据属性【业务日期,】值为空。", call(launcher, OCCUPY, "{\"data\":[" + row + "}]}"));
    }

    @Test
    void balanceByMembersAnswersEachRowOfMembers() throws Exception {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            // Uses the prelude with the model's reporttype changed from "7" to "4" before it is
            // seeded.
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\"reporttype\":\"7\"", "\"reporttype\":\"4\""));
        }
        // the actual side of a balance: version ACTUAL, data type Actual
        launcher.run("data epm_versionmembertree {\"id\":8061,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":606},\"number\":\"ACTUAL\",\"name\":\"Actual\",\"longnumber\":\"Version!ACTUAL\",\"parent\":{\"_entity\":\"epm_versionmembertree\",\"id\":706},\"level\":2,\"dseq\":2,\"isleaf\":true}\n"
                + "data epm_datatypemembertree {\"id\":8071,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":607},\"number\":\"Actual\",\"name\":\"Actual\",\"longnumber\":\"DataType!Actual\",\"parent\":{\"_entity\":\"epm_datatypemembertree\",\"id\":707},\"level\":2,\"dseq\":2,\"isleaf\":true}");
        // One row of members is sent, so exactly one balance must come back, and it must echo the
        // requested members under REQ_MEMBER.
        JSONObject result = call(launcher, QueryBudgetBalanceApi.class.getName(), "{\"modelId\":501,\"members\":[{\"Entity\":\"E01\",\"Account\":\"A01\",\"Period\":\"M_M01\","
                + "\"Year\":\"FY2024\",\"Version\":\"V01\",\"DataType\":\"Budget\",\"Currency\":\"CNY\",\"ChangeType\":\"CurrentPeriod\",\"AuditTrail\":\"EntityInput\","
                + "\"InternalCompany\":\"ICNone\",\"Metric\":\"Money\",\"BudgetPeriod\":\"BP_M01\"}]}");
        JSONArray balances = JSON.parseArray(result.getString("data"));
        assertEquals(1, balances.size(), result.toJSONString());
        assertEquals("E01", balances.getJSONObject(0).getJSONObject("REQ_MEMBER").getString("Entity"), result.toJSONString());
    }

    @Test
    void occupyIsControlledByTheBudgetAndTheBalanceIsWhatIsLeft() throws Exception {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/control/controlled-er_bill.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The %s fields are the bill id and the amount. The same organisation, date, account and
        // currency are used throughout, so every row lands on one controlled budget.
        String row = "{\"id\":\"%s\",\"billno\":\"B\",\"bostype\":\"er_bill\",\"org\":100000,\"org.number\":\"ORG01\",\"bizdate\":\"2024-01-15\","
                + "\"expenseitem.number\":\"A01\",\"currency.number\":\"CNY\",\"entryid\":\"1\",\"amount\":%s}";
        JSONObject occupied = call(launcher, OCCUPY, "{\"data\":[" + String.format(row, "9001", "150") + "]}");
        assertEquals("PASS", occupied.getString("data"), occupied.toJSONString());
        // Balance takes its rows as JSON text, so the array is wrapped by toJSONString. For a
        // budget of 1000 with 150 occupied, balance must be 1000 − 150 = 850.
        JSONObject balance = JSON.parseArray(call(launcher, BALANCE, "{\"data\":" + JSON.toJSONString("[" + String.format(row, "9001", "0") + "]") + "}")
                .getString("data")).getJSONObject(0);
        assertEquals(1000, balance.getIntValue("budget"), balance.toJSONString());
        assertEquals(150, balance.getIntValue("occupation"), balance.toJSONString());
        assertEquals(850, balance.getIntValue("balance"), balance.toJSONString());
        // With 850 left, occupying 900 on a second bill must be refused with the
        // insufficient-balance message and an excess of 900 − 850 = 50.
        JSONObject beyond = call(launcher, OCCUPY, "{\"data\":[" + String.format(row, "9002", "900") + "]}");
        assertFalse(beyond.getBooleanValue("success"), beyond.toJSONString());
        assertTrue(beyond.getString("message").contains("可用预算余额不足") && beyond.getString("message").contains("超出金额：50"), beyond.toJSONString());
    }

    @Test
    void theBeyondMessageNamesAnAccountWithADollarAndAWhiteListedAccountIsLetThrough() throws Exception {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/control/controlled-er_bill.txt")) {
            // The account's name is changed to contain '$'. A '$' is special in Matcher.replaceAll
            // replacements, so the message must still show "A01 - Travel US$1" literally.
            // Occupying 1100 against 1000 gives an excess of 100.
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\"number\":\"A01\",\"name\":\"A01\"", "\"number\":\"A01\",\"name\":\"Travel US$1\""));
        }
        String row = "{\"data\":[{\"id\":\"9002\",\"billno\":\"B2\",\"bostype\":\"er_bill\",\"org\":100000,\"org.number\":\"ORG01\",\"bizdate\":\"2024-01-15\","
                + "\"expenseitem.number\":\"A01\",\"currency.number\":\"CNY\",\"entryid\":\"1\",\"amount\":1100}]}";
        JSONObject beyond = call(launcher, OCCUPY, row);
        assertFalse(beyond.getBooleanValue("success"), beyond.toJSONString());
        assertTrue(beyond.getString("message").contains("A01 - Travel US$1") && beyond.getString("message").contains("超出金额：100"), beyond.toJSONString());
        // a white list of er_bill naming A01 (no extension field) takes A01 out of control
        BgControlWhiteUtils.clearCacheByWhiteList("er_bill");
        try {
            launcher.run("data eb_whitelist {\"id\":7501,\"number\":\"WL01\",\"name\":\"Travel\",\"status\":true,\"namelisttype\":\"0\",\"useextbiz\":false,"
                    + "\"bill\":[{\"fbasedataid\":{\"_entity\":\"eb_structofbill\",\"id\":10052}}],\"entryentity\":[{\"biznumber\":\"A01\",\"entrystatus\":true}]}");
            JSONObject white = call(launcher, OCCUPY, row);
            assertTrue(white.getBooleanValue("success"), white.toJSONString());
        } finally {
            BgControlWhiteUtils.clearCacheByWhiteList("er_bill");
        }
    }

    @Test
    void aCloseReleasesWhatIsLeftOfTheOccupationAndAReopenTakesItBack() throws Exception {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/control/controlled-er_bill.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String row = "{\"id\":\"%s\",\"billno\":\"B\",\"bostype\":\"er_bill\",\"org\":100000,\"org.number\":\"ORG01\",\"bizdate\":\"2024-01-15\","
                + "\"expenseitem.number\":\"A01\",\"currency.number\":\"CNY\",\"entryid\":\"1\",\"amount\":%s}";
        // Bills 9001 (100) and 9002 (200) together occupy 300. Bill 9001 is then executed for its
        // 100.
        call(launcher, OCCUPY, "{\"data\":[" + String.format(row, "9001", "100") + "," + String.format(row, "9002", "200") + "]}");
        call(launcher, BudgetExcuteApi.class.getName(), "{\"data\":[" + String.format(row, "9001", "100") + "]}");
        // the executed bill's own write-off has released its occupation: nothing is left to close
        call(launcher, BudgetCloseApi.class.getName(), "{\"data\":[" + String.format(row, "9001", "0") + "]}");
        call(launcher, BudgetCloseApi.class.getName(), "{\"data\":[" + String.format(row, "9002", "0") + "]}");
        // The query uses a bill id that has not been occupied, so it reads only the budget's
        // totals. After the closes: occupation 0, execute 100, balance 1000 − 100 = 900.
        String balance = "{\"data\":" + JSON.toJSONString("[" + String.format(row, "9003", "0") + "]") + "}";
        JSONObject closed = JSON.parseArray(call(launcher, BALANCE, balance).getString("data")).getJSONObject(0);
        assertEquals(0, closed.getIntValue("occupation"), closed.toJSONString());
        assertEquals(100, closed.getIntValue("execute"), closed.toJSONString());
        assertEquals(900, closed.getIntValue("balance"), closed.toJSONString());
        // Reopening 9002 takes its 200 back, so the balance drops from 900 to 700.
        JSONObject reopened = call(launcher, BudgetReopenApi.class.getName(), "{\"data\":[" + String.format(row, "9002", "0") + "]}");
        assertEquals("success", reopened.getString("data"), reopened.toJSONString());
        assertEquals(700, JSON.parseArray(call(launcher, BALANCE, balance).getString("data")).getJSONObject(0).getIntValue("balance"));
    }

    @Test
    void aBgmdModelControlsOnItsControlDimensionsAndBudgetPeriod() throws Exception {
        Launcher launcher = new Launcher();
        // Loaded in this order, the second file adds model 502 and organisation ORG02 on top of
        // the controlled er_bill.
        for (String file : new String[] {"/control/controlled-er_bill.txt", "/control/controlled-er_bill-bgmd.txt"}) {
            try (InputStream in = getClass().getResourceAsStream(file)) {
                launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        String rows = "{\"data\":[{\"id\":\"9101\",\"billno\":\"B11\",\"bostype\":\"er_bill\",\"org\":100001,\"org.number\":\"ORG02\",\"bizdate\":\"2024-01-15\","
                + "\"expenseitem.number\":\"A01\",\"currency.number\":\"CNY\",\"entryid\":\"1\",\"amount\":150}]}";
        JSONObject occupied = call(launcher, OCCUPY, rows);
        assertEquals("PASS", occupied.getString("data"), occupied.toJSONString());
        // Model 502 is queried by budget period instead of Period and Year. It must show 850 left
        // after the 150 occupied by bill 9101.
        JSONObject balance = JSON.parseArray(call(launcher, QueryBudgetBalanceApi.class.getName(), "{\"modelId\":502,\"members\":[{\"Entity\":\"ORG02\","
                + "\"Account\":\"A01\",\"BudgetPeriod\":\"FY2024.M01\",\"Version\":\"V01\",\"DataType\":\"Budget\",\"Currency\":\"CNY\",\"ChangeType\":\"CurrentPeriod\","
                + "\"AuditTrail\":\"EntityInput\",\"InternalCompany\":\"ICNone\",\"Metric\":\"Money\"}]}").getString("data")).getJSONObject(0);
        assertEquals(850, balance.getIntValue("balance"), balance.toJSONString());
        // the execution reads the bill's occupation back from its business model's records
        JSONObject executed = call(launcher, BudgetExcuteApi.class.getName(), rows);
        // Executing the same rows must pass, using the occupation recorded under the bill's
        // business model.
        assertEquals("PASS", executed.getString("data"), executed.toJSONString());
    }
}
