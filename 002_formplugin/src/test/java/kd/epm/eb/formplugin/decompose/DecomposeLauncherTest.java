/*
 * Runs budget decomposition and decomposition adjust forms through the scripted Launcher on top of
 * the shared prelude. The first test seeds E01 with two leaf children, a business model, a scheme
 * and a task holding 1000. It starts the scheme from the list, and then submits splits on the task
 * page: 600 alone is refused, and 600 plus 400 lands in the cube. The other tests open
 * eb_decomposeadjust with parameters serialized by ObjectSerialUtil, once with no rows and once
 * with one row on a locked combination. The reset after each test empties the entity and OLAP
 * stores and the model cache.
 */
package kd.epm.eb.formplugin.decompose;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.bos.stub.OlapStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import kd.epm.eb.formplugin.report.reportview.CommonUtils;

/**
 * A target decomposition: the scheme list starts the scheme, the task page splits E01's 1000 among its children. The
 * decomposition adjust form opened with no rows opens empty; an adjustment saved on it goes into the cube.
 */
class DecomposeLauncherTest {
    /**
     * Reference template producing an "_entity" object with an id.
     */
    private static final String REF = "{\"_entity\":\"%s\",\"id\":%d}";

    @AfterEach
    void reset() {
        EntityStore.clear();
        OlapStore.clear();
        ModelCacheContext.removeAllModel();
    }

    /**
     * Builds an entity member row in model 501 and dimension 601, using the member's own id as
     * dseq and "1" as aggoprt. For example, entity(8011, "E011", 801, 3, true) adds leaf E011
     * under E01.
     */
    private static String entity(long id, String number, long parent, int level, boolean leaf) {
        return "data epm_entitymembertree {\"id\":" + id + ",\"model\":" + String.format(REF, "epm_model", 501) + ",\"dimension\":"
                + String.format(REF, "epm_dimension", 601) + ",\"number\":\"" + number + "\",\"name\":\"" + number + "\",\"parent\":"
                + String.format(REF, "epm_entitymembertree", parent) + ",\"level\":" + level + ",\"dseq\":" + id + ",\"isleaf\":" + leaf
                + ",\"aggoprt\":\"1\"}\n";
    }

    @Test
    void submitWritesTheChildrensShareIntoTheCube() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        StringBuilder views = new StringBuilder();
        // Twelve view entries, one for each dimension from 601 to 612, with a comma written before
        // each entry but the first.
        for (int id = 601; id <= 612; id++) {
            views.append(id == 601 ? "" : ",").append("{\"dimension\":").append(String.format(REF, "epm_dimension", id)).append('}');
        }
        // One member per dimension for the source cell. It is written once and reused escaped
        // inside the task's srcdimensionjson.
        String members = "\"Entity\":\"E01\",\"Account\":\"A01\",\"Period\":\"M_M01\",\"BudgetPeriod\":\"BP_M01\",\"Year\":\"FY2024\",\"Version\":\"V01\","
                + "\"DataType\":\"Budget\",\"Currency\":\"CNY\",\"ChangeType\":\"CurrentPeriod\",\"AuditTrail\":\"EntityInput\",\"InternalCompany\":\"ICNone\",\"Metric\":\"Money\"";
        // The quote replace turns each " into \", so the member list can sit as a JSON string
        // inside the task row. The list script then selects row 0 and starts the scheme before the
        // task page opens.
        launcher.run(entity(801, "E01", 701, 2, false) + entity(8011, "E011", 801, 3, true) + entity(8012, "E012", 801, 3, true)
                + "data epm_metricmembertree {\"id\":812,\"model\":" + String.format(REF, "epm_model", 501) + ",\"dimension\":" + String.format(REF, "epm_dimension", 612)
                + ",\"number\":\"Money\",\"name\":\"Money\",\"parent\":" + String.format(REF, "epm_metricmembertree", 712) + ",\"level\":2,\"isleaf\":true,\"datatype\":\"1\",\"isagg\":true,\"aggoprt\":\"1\"}\n"
                + "data eb_businessmodel {\"id\":901,\"model\":" + String.format(REF, "epm_model", 501) + ",\"number\":\"BM01\",\"name\":\"BM\",\"viewentry\":[" + views + "]}\n"
                + "data epm_modelperm {\"id\":10033,\"model\":501,\"modelpermentry\":[{\"eusers\":1001}]}\n"
                + "data eb_decompose_scheme {\"id\":9101,\"model\":" + String.format(REF, "epm_model", 501) + ",\"bizmodel\":" + String.format(REF, "eb_businessmodel", 901)
                + ",\"number\":\"DS01\",\"name\":\"Target\",\"type\":\"1\",\"status\":\"1\",\"version\":" + String.format(REF, "epm_versionmembertree", 806)
                + ",\"datatype\":" + String.format(REF, "epm_datatypemembertree", 807) + ",\"audittrail\":" + String.format(REF, "epm_audittrialmembertree", 810)
                + ",\"currency\":" + String.format(REF, "epm_currencymembertree", 808) + ",\"budgetperiod\":\"804\"}\n"
                + "data eb_decompose_task {\"id\":9201,\"scheme\":" + String.format(REF, "eb_decompose_scheme", 9101) + ",\"entity\":" + String.format(REF, "epm_entitymembertree", 801)
                + ",\"status\":0,\"value\":1000,\"srcdimensionjson\":\"{" + members.replace("\"", "\\\"") + "}\",\"decdimensionjson\":\"[{\\\"dimNumber\\\":\\\"Entity\\\",\\\"dimMember\\\":\\\"E01\\\",\\\"status\\\":0}]\"}\n"
                + "open list:eb_decompose_scheme KEY_MODEL_ID:long=501\nselect 0\nitem decompose_start\nclose\n");
        // Selects scheme node 9101!801, starts task row 0, and puts 600 into tree row 1 before
        // submitting.
        String out = launcher.run("open " + kd.epm.eb.formplugin.decompose.plugin.DecomposeTaskPlugin.class.getName()
                + "\nset model 501\nnode lefttree 9101!801\nselect task_entryentity 0\nitem btn_start\nset tree_entryentity.1.tab_change 600\nitem dec_submit");
        // 600 does not add up to the task's 1000, so the submit must say that the target value
        // differs from the decomposed value.
        assertTrue(out.contains("分解目标值不等于分解值，不允许提交。"), out);
        // Row 2 gets 400, so 600 + 400 = 1000 and the submit passes. The cube is then queried for
        // Metric=Money.
        out = launcher.run("set tree_entryentity.2.tab_change 400\nitem dec_submit\ncube M01 Metric=Money");
        // Each child must hold its share: 600.00 for E011 and 400.00 for E012.
        assertTrue(out.contains("Entity=E011") && out.contains("{FMONEY=600.00}") && out.contains("Entity=E012") && out.contains("{FMONEY=400.00}"), out);
    }

    @Test
    void theAdjustFormOpenedWithNoRowsOpensEmptyAndCloses() {
        Launcher launcher = new Launcher();
        // The form receives an empty row list, is closed, and the close prompt is answered yes.
        String out = launcher.run("open eb_decomposeadjust dynamicObjectCollection=" + ObjectSerialUtil.toByteSerialized(new ArrayList<>())
                + "\nclose\nanswer yes");
        // The page must close without any line containing error:.
        assertTrue(!out.contains("error:") && out.contains("eb_decomposeadjust[page1] closed"), out);
    }

    @Test
    void anAdjustmentSavedWithNoMultiDimensionEntriesGoesIntoTheCube() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // dims keeps insertion order, mapping each dimension to its member, and entities maps each
        // dimension to its member entity.
        LinkedHashMap<String, String> dims = new LinkedHashMap<>();
        HashMap<String, String> entities = new HashMap<>();
        String[] all = {"Entity:E01:entity", "Account:A01:account", "Period:M_M01:period", "BudgetPeriod:BP_M01:bperiod", "Year:FY2024:year",
                "Version:V01:version", "DataType:Budget:datatype", "Currency:CNY:currency", "ChangeType:CurrentPeriod:changetype",
                "AuditTrail:EntityInput:audittrial", "InternalCompany:ICNone:ic", "Metric:Money:metric"};
        for (String d : all) {
            // For example, "Entity:E01:entity" splits into Entity → E01 and Entity →
            // epm_entitymembertree.
            String[] p = d.split(":");
            dims.put(p[0], p[1]);
            entities.put(p[0], "epm_" + p[2] + "membertree");
        }
        // the combination adjusted before, and its lock, as the report takes it when it opens the adjust page
        String json = AdjustUtil.toJsonString(AdjustUtil.parseMap(AdjustUtil.toJsonString(dims)));
        // JSON.toJSONString quotes the JSON so it is stored as a string field. The sub row starts
        // with pending and fixed trial at 100 and adjust trial at 0.
        launcher.run("data eb_decomposeadjust {\"id\":9301,\"model\":" + String.format(REF, "epm_model", 501) + ",\"hashcode\":"
                + AdjustUtil.parseMap(json).hashCode() + ",\"md5\":\"" + AdjustUtil.md5(json) + "\",\"dimensionjson\":" + JSON.toJSONString(json)
                + ",\"eb_decomposeadjustsub\":[{\"id\":9302,\"type\":\"1\",\"pendingtrial\":100,\"fixtrial\":100,\"adjusttrial\":0}]}");
        // Locks model 501 on the single combination, and both callbacks do nothing.
        CommonUtils.trylocks(501L, new ArrayList<>(List.of(dims)), m -> { }, k -> { });
        // One grid row matching the stored sub row: two values as strings and adjust trial as
        // BigDecimal zero.
        LinkedHashMap<String, Object> row = new LinkedHashMap<>(Map.of("pendingtrial", "100", "fixtrial", "100", "adjusttrial", BigDecimal.ZERO));
        // Every parameter is byte-serialized by ObjectSerialUtil, and the multi-dimension
        // selection is an empty list. Adjust trial 20 is then saved and the cube is listed.
        String out = launcher.run("open eb_decomposeadjust dynamicObjectCollection=" + ObjectSerialUtil.toByteSerialized(new ArrayList<>(List.of(row)))
                + " selectedDimensions=" + ObjectSerialUtil.toByteSerialized(new ArrayList<>(List.of(dims)))
                + " selectedDimensionsMulti=" + ObjectSerialUtil.toByteSerialized(new ArrayList<>()) + " dimenCnName=" + ObjectSerialUtil.toByteSerialized(new HashMap<>(dims))
                + " dimenEntityName=" + ObjectSerialUtil.toByteSerialized(entities) + " modelCollection=" + ObjectSerialUtil.toByteSerialized(new HashMap<>(Map.of("model", 501L)))
                + " rowAndCol=" + ObjectSerialUtil.toByteSerialized(new HashMap<>(Map.of("rows", List.of("account"), "cols", List.of("period"))))
                + " KEY_MODEL_ID=" + ObjectSerialUtil.toByteSerialized(501L) + " datasetId=" + ObjectSerialUtil.toByteSerialized(951L)
                + "\nset entryentity.0.adjusttrial 20\nitem toolbarap.savedatabtn\ncube M01");
        // Expects the save-succeeded message and 20 in FMONEY at E01.
        assertTrue(out.contains("保存成功") && out.contains("Entity=E01") && out.contains("{FMONEY=20}"), out);
    }
}
