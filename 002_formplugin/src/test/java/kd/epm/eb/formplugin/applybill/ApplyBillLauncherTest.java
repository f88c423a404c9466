package kd.epm.eb.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** Job 19: an apply bill takes its templates from its scheme's allotment and saves once the scheme is assigned. */
class ApplyBillLauncherTest {
    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void theBillOfAnAssignedSchemeSavesAndSubmits() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        launcher.run("data eb_applytemplate {\"id\":4000,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dataset\":{\"_entity\":\"eb_dataset\",\"id\":951},\"number\":\"AT01\",\"name\":\"AT\",\"templatestatus\":\"1\"}\n"
                + "data eb_applyscheme {\"id\":4100,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"AS01\",\"name\":\"AS\"}\n"
                + "sql CREATE TABLE IF NOT EXISTS t_eb_apply_e9 (fid BIGINT, fentryid BIGINT, frowindex INT, fbillnumber VARCHAR(100), fbilltype VARCHAR(10), fdatatype VARCHAR(10),"
                + " fcreator BIGINT, fcreatedate TIMESTAMP, fmodifier BIGINT, fmodifydate TIMESTAMP)\n"
                + "data eb_applytemplate_tablecfg {\"id\":4002,\"applytemplateid\":4000,\"tablename\":\"t_eb_apply_e9\",\"columnjson\":\"[]\"}\n"
                + "data eb_templateorg {\"id\":4101,\"scheme\":{\"_entity\":\"eb_applyscheme\",\"id\":4100},\"applytemplate\":{\"_entity\":\"eb_applytemplate\",\"id\":4000},\"templatetype\":\"1\",\"recordseq\":1}");
        String out = launcher.run("open eb_bgapplybill modelId:long=501 schemeId:long=4100 orgId:long=801 yearId:long=805 versionId:long=806 dataTypeId:long=807 busModelId:long=901\nop save");
        assertTrue(out.contains("申报方案未分配"), out);
        out = launcher.run("data eb_schemeassign {\"id\":4102,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"scheme\":{\"_entity\":\"eb_applyscheme\",\"id\":4100},"
                + "\"year\":{\"_entity\":\"epm_yearmembertree\",\"id\":805},\"version\":{\"_entity\":\"epm_versionmembertree\",\"id\":806},\"datatype\":{\"_entity\":\"epm_datatypemembertree\",\"id\":807}}\n"
                + "op save\nop submit");
        assertTrue(out.contains("保存成功") && out.contains("提交成功"), out);
    }
}
