package kd.epm.eb.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.bos.stub.OlapStore;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * Job 19: an apply bill takes its templates from its scheme's allotment (its entry's fields from the template's columns) and
 * saves its rows once the scheme is assigned; the approval list shows the approval bills of the model chosen in its filter.
 */
class ApplyBillLauncherTest {
    @AfterEach
    void reset() {
        EntityStore.clear();
        OlapStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void theBillOfAnAssignedSchemeSavesAndSubmits() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        launcher.run("data eb_applytemplate {\"id\":4000,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dataset\":{\"_entity\":\"eb_dataset\",\"id\":951},\"number\":\"AT01\",\"name\":\"AT\",\"templatestatus\":\"1\","
                + "\"entrycfgjson_tag\":\"{\\\"columns\\\":[" + dimension("entity", "Entity", 601) + "," + dimension("account", "Account", 602)
                + ",{\\\"type\\\":\\\"Number\\\",\\\"key\\\":\\\"amount\\\",\\\"title\\\":\\\"Amount\\\",\\\"fieldtype\\\":\\\"NumberField\\\",\\\"sort\\\":3}]}\"}\n"
                + "data eb_applyscheme {\"id\":4100,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"AS01\",\"name\":\"AS\"}\n"
                + "sql CREATE TABLE IF NOT EXISTS t_eb_apply_e9 (fid BIGINT, fentryid BIGINT, frowindex INT, fbillnumber VARCHAR(100), fbilltype VARCHAR(10), fdatatype VARCHAR(10),"
                + " fcreator BIGINT, fcreatedate TIMESTAMP, fmodifier BIGINT, fmodifydate TIMESTAMP, fentity BIGINT, faccount BIGINT, famount DECIMAL(23,10))\n"
                + "data eb_applytemplate_tablecfg {\"id\":4002,\"applytemplateid\":4000,\"tablename\":\"t_eb_apply_e9\",\"columnjson\":\"[]\"}\n"
                + "data eb_templateorg {\"id\":4101,\"scheme\":{\"_entity\":\"eb_applyscheme\",\"id\":4100},\"applytemplate\":{\"_entity\":\"eb_applytemplate\",\"id\":4000},\"templatetype\":\"1\",\"recordseq\":1}");
        String out = launcher.run("open eb_bgapplybill modelId:long=501 schemeId:long=4100 orgId:long=801 yearId:long=805 versionId:long=806 dataTypeId:long=807 busModelId:long=901\n"
                + "op btns_newentry\nset entryentity1.0.entity E01\nset entryentity1.0.amount 100\nop save\nset entryentity1.0.account A01\nop save");
        assertTrue(out.contains("第1行的维度成员未填写完整") && out.contains("申报方案未分配"), out);
        out = launcher.run("data eb_schemeassign {\"id\":4102,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"scheme\":{\"_entity\":\"eb_applyscheme\",\"id\":4100},"
                + "\"year\":{\"_entity\":\"epm_yearmembertree\",\"id\":805},\"version\":{\"_entity\":\"epm_versionmembertree\",\"id\":806},\"datatype\":{\"_entity\":\"epm_datatypemembertree\",\"id\":807}}\n"
                + "op save\nop submit\nsql SELECT faccount, famount FROM t_eb_apply_e9");
        assertTrue(out.contains("保存成功") && out.contains("提交成功") && out.contains("802 | 100.0"), out);
        out = launcher.run("data eb_approvebill {\"id\":4201,\"billno\":\"AB01\",\"modelid\":{\"_entity\":\"epm_model\",\"id\":501},\"createrid\":{\"_entity\":\"bos_user\",\"id\":1001}}\n"
                + "open list:eb_approvebill\nsearch filtercontainerap modelid.name\nsearch filtercontainerap modelid.name 501");
        assertTrue(out.contains("请选择体系") && out.substring(out.lastIndexOf("list rows:")).startsWith("list rows: 1"), out);
    }

    /** A dimension column of the template's entry config: its members are the dimension's member entity's records. */
    private static String dimension(String key, String dimension, long dimensionId) {
        String q = "\\\"";
        return "{" + q + "type" + q + ":" + q + "Dimension" + q + "," + q + "key" + q + ":" + q + key + q + "," + q + "title" + q + ":" + q + dimension + q + ","
                + q + "fieldtype" + q + ":" + q + "BaseDataField" + q + "," + q + "baseEntityId" + q + ":" + q + "epm_" + key + "membertree" + q + ","
                + q + "dimNumber" + q + ":" + q + dimension + q + "," + q + "dimensionId" + q + ":" + dimensionId + "}";
    }
}
