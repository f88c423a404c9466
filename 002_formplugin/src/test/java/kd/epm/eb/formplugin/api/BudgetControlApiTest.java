package kd.epm.eb.formplugin.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;

/** The budget control web APIs (occupy, return, balance): what they refuse before any budget is touched. */
class BudgetControlApiTest {
    private static final String OCCUPY = BudgetOccupyApi.class.getName();
    private static final String RETURN = BudgetReturnApi.class.getName();
    private static final String BALANCE = BudgetBalanceApi.class.getName();

    @AfterEach
    void reset() {
        EntityStore.clear();
    }

    private static JSONObject call(String api, String json) {
        String out = new Launcher().run("api " + api + " " + json);
        int at = out.indexOf("api result: ");
        return JSON.parseObject(out.substring(at + 12, out.indexOf('\n', at)));
    }

    private static void assertRefused(String message, JSONObject result) {
        assertFalse(result.getBooleanValue("success"), result.toJSONString());
        assertEquals(message, result.getString("message"), result.toJSONString());
    }

    @Test
    void occupyRefusesNoRowsWhetherListOrText() {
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
        assertRefused("字段为空", call(RETURN, "{\"data\":[]}"));
        assertRefused("传入字段为空", call(RETURN, "{}"));
        assertRefused(ReturnAndCloseEnum.FAIL.getAlis() + "单据编号为空。", call(RETURN, "{\"data\":[{\"id\":\"9001\",\"bostype\":\"er_bill\"}]}"));
    }

    @Test
    void balanceNeedsRowsAndABillRegisteredForControl() {
        assertRefused("查询失败,参数为空", call(BALANCE, "{\"data\":\" \"}"));
        assertRefused("单据【er_bill】未设置默认的业务属性。",
                call(BALANCE, "{\"data\":\"[{\\\"id\\\":\\\"9001\\\",\\\"billno\\\":\\\"B1\\\",\\\"bostype\\\":\\\"er_bill\\\"}]\"}"));
    }
}
