/*
 * Checks the data integration schemes of model 501 end to end through launcher scripts. The setup
 * seeds business model 901, the extra entity and account members, and a data source 5002 over the
 * system database. Each test builds an isc table schema, makes a real SQL table, saves a scheme
 * through its form and adds the query record that its scheduled task reads. An output task copies
 * cube cells to the target table, and an input list action or task loads source rows into the
 * cube. Deleting schemes from both lists must also delete their log rows. The entity store, the
 * OLAP store and the model cache are cleared after each test.
 */
package kd.epm.eb.formplugin.dataintegration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.bos.stub.OlapStore;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * The integration schemes' scheduled tasks hand the copy to the integration platform: an output scheme's cube cells
 * reach its target table, an input scheme's source rows reach the cube through the platform's call back (run from the
 * input list too).
 */
class DataIntegrationLauncherTest {
    /**
     * Fixes every dimension of a cube cell except Entity and Account, so the seeded cells differ
     * only in those two.
     */
    private static final String POINT = "Period=M_M01 BudgetPeriod=BP_M01 Year=FY2024 Version=V01 DataType=Budget Currency=CNY"
            + " ChangeType=CurrentPeriod AuditTrail=EntityInput InternalCompany=ICNone Metric=Money";
    /**
     * A JSON tail that binds an account member to dataset 951. It starts with a comma because
     * member() appends it inside the record.
     */
    private static final String DATASET = ",\"dataset\":{\"_entity\":\"eb_dataset\",\"id\":951}";
    private Launcher launcher;

    @BeforeEach
    void model() throws IOException {
        launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // This builds twelve view entries for dimensions 601 to 612, with a comma before each
        // entry except the first.
        StringBuilder views = new StringBuilder();
        for (int id = 601; id <= 612; id++) {
            views.append(id == 601 ? "" : ",").append("{\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":").append(id).append("}}");
        }
        // Members E02 (821), A01 (802) and A02 (822) are added under the roots 701 and 702, and
        // only the accounts are bound to dataset 951. Data source 5002 sits on the self database
        // link and is used as the sourcesys or targetsys of the schemes.
        launcher.run("data eb_businessmodel {\"id\":901,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"BM01\",\"name\":\"BM\",\"viewentry\":[" + views + "]}\n"
                + member("epm_entitymembertree", 601, 701, 821, "E02", "") + member("epm_accountmembertree", 602, 702, 802, "A01", DATASET)
                + member("epm_accountmembertree", 602, 702, 822, "A02", DATASET)
                + "data isc_database_link {\"id\":5001,\"number\":\"SELF\",\"name\":\"self\",\"database_type\":\"self\"}\n"
                + "data isc_data_source {\"id\":5002,\"number\":\"DS\",\"name\":\"System\",\"dblink\":{\"_entity\":\"isc_database_link\",\"id\":5001}}\n");
    }

    /**
     * Returns one data line for a level 2 leaf member of model 501 whose name equals its number
     * and whose dseq equals its id. For example, member("epm_accountmembertree", 602, 702, 802,
     * "A01", DATASET) gives A01 under parent 702 in dimension 602, bound to dataset 951.
     */
    private static String member(String entity, long dim, long root, long id, String number, String extra) {
        return "data " + entity + " {\"id\":" + id + ",\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":" + dim
                + "},\"number\":\"" + number + "\",\"name\":\"" + number + "\",\"parent\":{\"_entity\":\"" + entity + "\",\"id\":" + root
                + "},\"level\":2,\"dseq\":" + id + ",\"isleaf\":true" + extra + "}\n";
    }

    /**
     * Returns an isc table schema in data source 5002 with one property per field, each labelled
     * with its own name. For example, table(5004, "T_SRC", "org", "acct", "amount") gives three
     * property rows.
     */
    private static String table(long id, String number, String... fields) {
        StringBuilder props = new StringBuilder();
        for (String field : fields) {
            props.append(props.length() == 0 ? "" : ",").append("{\"prop_name\":\"").append(field).append("\",\"prop_label\":\"").append(field).append("\"}");
        }
        return "data isc_metadata_schema {\"id\":" + id + ",\"number\":\"" + number + "\",\"name\":\"" + number + "\",\"type\":\"TABLE\","
                + "\"group\":{\"_entity\":\"isc_data_source\",\"id\":5002},\"prop_entryentity\":[" + props + "]}\n";
    }

    /**
     * The query record takes the id scheme + 100, for example 7002 gives id 7102 and number Q7002.
     * Its integrationid ties it to the scheme, and its dataset is 951.
     */
    private static String query(long scheme) {
        return "data eb_integration_query {\"id\":" + (scheme + 100) + ",\"number\":\"Q" + scheme + "\",\"name\":\"Q\",\"integrationid\":" + scheme
                + ",\"datasetid\":951,\"schedulestatus\":\"1\",\"queryjson\":\"\"}\n";
    }

    @AfterEach
    void reset() {
        EntityStore.clear();
        // Cube cells live in a separate store, so they are cleared as well, or the next test would
        // read this test's values.
        OlapStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void outputSchemeCopiesTheCubeCellsToItsTargetTable() {
        // Target table T_OUT is recreated, and two cells are written: E01/A01 = 100 and E02/A02 =
        // 250. Output scheme 7002 maps mapping rows 0 and 1 to the Entity and Account sources,
        // with famount as the single metric and fid as the key.
        launcher.run(table(5003, "T_OUT", "fid", "forg", "facct", "famount")
                + "sql DROP TABLE IF EXISTS T_OUT\nsql CREATE TABLE T_OUT (fid varchar(36), forg varchar(50), facct varchar(50), famount varchar(50))\n"
                + "cube M01 Entity=E01 Account=A01 " + POINT + " 100\ncube M01 Entity=E02 Account=A02 " + POINT + " 250\n"
                + "open eb_integration_out -base=new modelId:long=501 datasetId:long=951\nset id:long 7002\nset number OUT01\nset name Out\n"
                + "set type output\nset status true\nset targetobj 5003\nset srcsinglemetric famount\nset pkfield fid\n"
                + "set dimmapentity.0.dimsourcename Entity\nset dimmapentity.1.dimsourcename Account\nset sourcesys 5002\nop save\nclose\n" + query(7002));
        // The output task is found by the scheme number OUT01, and the target table is then read
        // back with SQL.
        String out = launcher.run("task kd.epm.eb.task.DataIntegrationOutTask number=OUT01\nsql select forg, facct, famount from T_OUT order by forg");
        assertTrue(out.contains("E01 | A01 | 100") && out.contains("E02 | A02 | 250"), out);
    }

    @Test
    void inputSchemeLoadsTheSourceRowsIntoTheCube() {
        StringBuilder fixed = new StringBuilder();
        // The index in this array is the mapping row. Rows 0 and 6 are null because they take
        // their member from source columns, acct and org, below. Every other row gets a fixed
        // member, written to both dimmember and dimmembnum.
        String[] members = {null, "EntityInput", "BP_M01", "CurrentPeriod", "CNY", "Budget", null, "ICNone", "M_M01", "V01", "FY2024", "Money"};
        for (int row = 0; row < members.length; row++) {
            if (members[row] != null) {
                fixed.append("set dimmapentity.").append(row).append(".dimmember ").append(members[row]).append('\n')
                        .append("set dimmapentity.").append(row).append(".dimmembnum ").append(members[row]).append('\n');
            }
        }
        // Source row E09 has no seeded entity member, and the assertions expect it never to reach
        // the cube. The user selection with application 7 sets model 501 for the list opened next.
        launcher.run(table(5004, "T_SRC", "org", "acct", "amount")
                + "sql DROP TABLE IF EXISTS T_SRC\nsql CREATE TABLE T_SRC (org varchar(50), acct varchar(50), amount varchar(50))\n"
                + "sql INSERT INTO T_SRC VALUES ('E01','A01','70'), ('E02','A02','30'), ('E09','A01','5')\n"
                + "open eb_integration -base=new modelId:long=501 datasetId:long=951\nset id:long 7001\nset number IN01\nset name In\n"
                + "set type input\nset status true\nset srcmetrictype single\nset srcsinglemetric amount\nset sourceobj 5004\nset targetsys 5002\n"
                + "set dimmapentity.0.dimsource acct\nset dimmapentity.6.dimsource org\n" + fixed + "op save\nclose\n" + query(7001)
                + "data epm_userselect {\"id\":4001,\"application\":\"7\",\"date\":\"2024-06-01\",\"modifier\":{\"_entity\":\"bos_user\",\"id\":1001},\"model\":{\"_entity\":\"epm_model\",\"id\":501}}");
        // the input list: execute with no row selected is refused; the selected scheme's sync loads the cube
        String out = launcher.run("open kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationListPlugin -list=eb_integration -app=bgmd\n"
                + "node datasettree 951\nitem bar_execute");
        // The refusal is checked before any row is selected.
        assertTrue(out.contains("请选择一行记录。"), out);
        // Row 0 is selected, then execute and sync run, and the two cube queries must show 70 and
        // 30 for the mapped accounts.
        out = launcher.run("select 0\nitem bar_execute\nitem bar_sync\ncube M01 Account=A01\ncube M01 Account=A02");
        assertTrue(out.contains("Entity=E01") && out.contains("{FMONEY=70}") && out.contains("{FMONEY=30}") && !out.contains("E09"), out);
        // After the source amount for E01 changes to 75, the scheduled input task run by number
        // IN01 must load that new value into the cube.
        out = launcher.run("sql update T_SRC set amount='75' where org='E01'\ntask kd.epm.eb.task.DataIntegrationInTask number=IN01\ncube M01 Account=A01");
        assertTrue(out.contains("{FMONEY=75}"), out);
    }

    @Test
    void deletingSchemesFromTheListsDeletesTheirLogs() {
        // A shared JSON tail for both schemes. It closes the record and ends the script line.
        String scheme = ",\"status\":true,\"modelid\":{\"_entity\":\"epm_model\",\"id\":501},\"datasetid\":{\"_entity\":\"eb_dataset\",\"id\":951}}\n";
        // Output scheme 7003 and input scheme 7004 each get one row in the log table and one in
        // the detail log table, keyed by the integration id.
        launcher.run("data eb_integration {\"id\":7003,\"number\":\"OUT03\",\"name\":\"Out\",\"type\":\"output\"" + scheme
                + "data eb_integration {\"id\":7004,\"number\":\"IN04\",\"name\":\"In\",\"type\":\"input\"" + scheme
                + "sql insert into t_eb_integration_log (fid, fintegrationid) values (9901, 7003), (9902, 7004)\n"
                + "sql insert into t_eb_integration_logdet (fid, fintegrationid) values (9903, 7003), (9904, 7004)\n"
                + "data epm_userselect {\"id\":4001,\"application\":\"7\",\"date\":\"2024-06-01\",\"modifier\":{\"_entity\":\"bos_user\",\"id\":1001},\"model\":{\"_entity\":\"epm_model\",\"id\":501}}");
        // Row 0 is deleted from the output list and then row 0 from the input list. The assertion
        // that 7003 and 7004 are both deleted shows that each list's first row is its own scheme.
        String out = launcher.run("open kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationOutListPlugin -list=eb_integration -app=bgmd\n"
                + "node datasettree 951\nselect 0\nop delete\nclose\n"
                + "open kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationListPlugin -list=eb_integration -app=bgmd\n"
                + "node datasettree 951\nselect 0\nop delete\nclose");
        assertTrue(out.contains("deleted eb_integration [7003]") && out.contains("deleted eb_integration [7004]") && !out.contains("error:"), out);
        out = launcher.run("sql select fid from t_eb_integration_log union all select fid from t_eb_integration_logdet");
        // The ids 9901 to 9904 all start with 990, so a missing 990 proves every log and detail
        // row is gone.
        assertTrue(!out.contains("990"), out);
    }
}
