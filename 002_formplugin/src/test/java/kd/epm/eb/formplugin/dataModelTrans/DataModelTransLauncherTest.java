/*
 * Drives the model transfer forms end to end through a scripted Launcher, and every test first
 * runs the shared prelude script from the classpath. Each test then seeds rows with "data" lines,
 * opens forms, clicks items and asserts on the text the launcher prints, passing that text as the
 * failure message. The export step prints a "download" token, which the import step uploads back
 * as an attachment, so an export has to run before its import in the same launcher. Between the
 * two steps the entity store and model cache are cleared, so the import no longer finds the model.
 * One test runs in a child JVM that sees a single processor, and the last runs the sub model sync
 * task twice.
 */
package kd.epm.eb.formplugin.dataModelTrans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;
import kd.bos.stub.FileStore;
import kd.bos.stub.Launcher;
import kd.bos.stub.OlapStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.dataModelTrans.Export.Service.DataModelGlobalVar;
import kd.epm.eb.formplugin.dataModelTrans.Part.DataModelThread;

/** Model transfer: a model exported to a file comes back, with its dimensions and members, through the import, and opens on the model home. */
class DataModelTransLauncherTest {
    /**
     * Runs after every test, because each test seeds the entity and OLAP stores and the model
     * cache through its launcher, and clearing them here keeps one test's rows out of the next.
     */
    @AfterEach
    void reset() {
        EntityStore.clear();
        OlapStore.clear();
        ModelCacheContext.removeAllModel();
        // an export keeps the rows it read in its thread's cache
        DataModelGlobalVar.clear();
    }

    @Test
    void exportedModelImportsAsANewModel() throws IOException {
        // A fresh launcher per test; the prelude must run before any script line, because the
        // test's rows refer to ids they do not define themselves, such as dimension 603.
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Member row template with four slots: id, number, name and level. Model 501 and dimension
        // 603 are written as "_entity" references. For example, format(member, 703, "Period",
        // "Period", 1) yields the level 1 Period root in dimension 603.
        String member = "{\"id\":%d,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":603},\"number\":\"%s\",\"name\":\"%s\","
                + "\"level\":%d,\"startdate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"}";
        String sync = "task kd.epm.eb.formplugin.sonmodel.sync.schedule.BgmdMainSubModelSyncTask subModelNumberList=M02 syncExamine=0 syncBizRule=0 "
                + "syncTemplate=0 syncAdd=1 syncDelete=0 syncModify=1 executeuser=admin\n";
        // The string 603 occurs only once in a formatted member. The first replace therefore
        // grafts a parent reference to 703 right after the dimension reference, making 803 a child
        // of 703. The second replace moves 804 into dimension 604. The permission row grants user
        // 1001 the model, and the script then exports node 501 of the model tree.
        String out = launcher.run("data epm_model {\"id\":501,\"number\":\"M01\",\"shownumber\":\"M01\",\"name\":\"Budget 2024\",\"reporttype\":\"7\"}\n"
                + "data epm_periodmembertree " + String.format(member, 703, "Period", "Period", 1) + "\n"
                + "data epm_periodmembertree " + String.format(member, 803, "M_M01", "M_M01", 2).replace("603", "603},\"parent\":{\"_entity\":\"epm_periodmembertree\",\"id\":703") + "\n"
                + "data epm_bperiodmembertree " + String.format(member, 804, "BP_M01", "BP_M01", 2).replace("603", "604") + "\n"
                + "data epm_modelperm {\"id\":10033,\"model\":501,\"modelpermentry\":[{\"eusers\":1001}]}\n"
                + "open " + DataModelExportBillV2Plugin.class.getName() + "\nnode modeltreeap 501\nitem exportap");
        // The export prints "download " followed by a token for the file, and the token is
        // captured up to the next whitespace and reused as the upload source.
        Matcher download = Pattern.compile("download (\\S+)").matcher(out);
        assertTrue(download.find(), out);
        // OlapStore is left alone, but model rows and the cached model go, so the import sees M01
        // as absent and must ask to create it.
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
        // The user and data source rows are seeded again because the store was cleared. The
        // uploaded file is named M01.json, data source 4001 is chosen, and the creation prompt is
        // answered yes.
        out = launcher.run("data bos_user {\"id\":1001,\"number\":\"admin\",\"name\":\"Administrator\"}\n"
                + "data epm_datasource {\"id\":4001,\"number\":\"DS1\",\"name\":\"Data source\"}\n"
                + "open eb_dataimport\nupload attachment M01.json " + download.group(1) + "\nset datasource 4001\nclick btnsure\nanswer yes");
        // The output must carry the prompt saying that imported model M01 does not exist and
        // asking whether to create it.
        assertTrue(out.contains("导入的体系M01不存在，是否创建?"), out);
        // the imported model opens on the model home, chosen in its model field
        out = launcher.run("close\nopen kd.epm.eb.formplugin.apphome.EBMenuOpenFormPlugin formid=kd.epm.eb.formplugin.apphome.BGMDHomePlugin\nset model M01");
        // dsum=12 together with the exported name Budget 2024 and number M01 shows that the
        // recreated model kept its identity through the file.
        assertTrue(out.contains("dsum=12, msum=") && out.contains("model_name=Budget 2024, model_number=M01"), out);
    }

    @Test
    void overrideImportReportsTheCustomLeavesWithDataThatTheFileMakesParents() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // two custom dimensions of the dataset, each with a member CnA that has a child CnA1 in the exported model
        String dim = "data epm_dimension {\"id\":%d,\"model\":501,\"number\":\"%s\",\"name\":\"%2$s\",\"shortnumber\":\"%2$s\",\"dseq\":%d,\"membermodel\":\"epm_userdefinedmembertree\"}\n";
        // In the member template, %3$s repeats the number as name, and longnumber joins the path
        // with "!". The fifth slot is a parent fragment ending in a comma, left empty for a root.
        String member = "data epm_userdefinedmembertree {\"id\":%d,\"model\":501,\"dimension\":%d,\"number\":\"%s\",\"name\":\"%3$s\",\"longnumber\":\"%s\",%s\"level\":%d,\"isleaf\":%b}\n";
        StringBuilder script = new StringBuilder("data epm_model {\"id\":501,\"number\":\"M01\",\"shownumber\":\"M01\",\"name\":\"Budget 2024\",\"reporttype\":\"7\",\"startfy\":\"2024\",\"presetyear\":\"2026\"}\n"
                + "data epm_modelperm {\"id\":10033,\"model\":501,\"modelpermentry\":[{\"eusers\":1001}]}\ndata epm_datasource {\"id\":4001,\"number\":\"DS1\",\"name\":\"Data source\"}\n");
        String period = "data %s {\"id\":%d,\"model\":501,\"dimension\":%d,\"number\":\"%s\",\"name\":\"%4$s\",%s\"level\":%d,\"startdate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"}\n";
        // Period root 703 and M_M01 803 under it are placed in dimension 603, while BP_M01 804
        // goes into dimension 604 with parent 704.
        script.append(String.format(period, "epm_periodmembertree", 703, 603, "Period", "", 1)).append(String.format(period, "epm_periodmembertree", 803, 603, "M_M01", "\"parent\":703,", 2))
                .append(String.format(period, "epm_bperiodmembertree", 804, 604, "BP_M01", "\"parent\":704,", 2));
        StringBuilder dims = new StringBuilder();
        // Fourteen dataset entries for dimensions 601 through 614, with a comma written before
        // each entry but the first.
        for (int d = 601; d <= 614; d++) {
            dims.append(d == 601 ? "" : ",").append("{\"datasetdim\":").append(d).append('}');
        }
        // For i = 1, dimension 613 gets root 713, C1A 813 at level 2 and leaf C1A1 913 with
        // longnumber C1!C1A!C1A1. For i = 2, the same shape is built on 614, 714, 814 and 914.
        for (int i = 1; i <= 2; i++) {
            String c = "C" + i;
            script.append(String.format(dim, 612 + i, c, 12 + i)).append(String.format(member, 712 + i, 612 + i, c, c, "", 1, false))
                    .append(String.format(member, 812 + i, 612 + i, c + "A", c + "!" + c + "A", "\"parent\":" + (712 + i) + ",", 2, false))
                    .append(String.format(member, 912 + i, 612 + i, c + "A1", c + "!" + c + "A!" + c + "A1", "\"parent\":" + (812 + i) + ",", 3, true));
        }
        // Exports the model together with dataset 951, whose entries list all fourteen dimensions.
        String out = launcher.run(script + "data eb_dataset {\"id\":951,\"model\":501,\"businessmodel\":901,\"number\":\"DS01\",\"name\":\"Dataset\",\"entryentity\":[" + dims
                + "]}\nopen " + DataModelExportBillV2Plugin.class.getName() + "\nnode modeltreeap 501\nitem exportap");
        Matcher download = Pattern.compile("download (\\S+)").matcher(out);
        assertTrue(download.find(), out);
        // in the model C1A and C2A have since become leaves and hold data: the file's children under them are refused
        out = launcher.run("close\nsql delete from t_eb_structofdefined where fid in (913, 914)\nsql update t_eb_structofdefined set fisleaf = '1' where fid in (813, 814)\n"
                + "cube M01 Entity=E01 Account=A01 Period=M_M01 BudgetPeriod=BP_M01 Year=FY2024 Version=V01 DataType=Budget Currency=CNY ChangeType=CurrentPeriod"
                + " AuditTrail=EntityInput InternalCompany=ICNone Metric=Money C1=C1A C2=C2A 100\nopen eb_dataimport\nupload attachment M01.json " + download.group(1)
                + "\nset datasource 4001\nset import 20\nset model 501\nset importtype 1\nclick btnsure\nanswer yes");
        // The data tips file is offered through a client download action, whose id= value names
        // the file under tempfile/.
        Matcher tips = Pattern.compile("client action: download \\S+id=(\\S+)").matcher(out);
        // The message says that data prompt information arose during the import.
        assertTrue(tips.find() && out.contains("引入过程存在数据提示信息"), out);
        String tip = new String(FileStore.open("tempfile/" + tips.group(1)).readAllBytes(), StandardCharsets.UTF_8);
        // Both leaves that now hold data must be reported as non-detail members.
        assertTrue(tip.contains("非明细成员【C1A】") && tip.contains("非明细成员【C2A】"), tip);
    }

    /**
     * Starts the JVM found under java.home with -XX:ActiveProcessorCount=1 and this test's
     * classpath, so the pool is built where the processor count is 1. Merging stderr into stdout
     * puts any stack trace in the captured text.
     */
    @Test
    void importThreadPoolIsMadeOnAHostWithOneProcessor() throws Exception {
        Process java = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-XX:ActiveProcessorCount=1", "-cp",
                System.getProperty("java.class.path"), OneProcessor.class.getName()).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // An uncaught exception in the child's main ends it with a nonzero exit code, and the
        // transcript is then shown.
        assertEquals(0, java.waitFor(), out);
    }

    /** Makes the pool the import makes, in a JVM that sees one processor. */
    static class OneProcessor {
        public static void main(String[] args) {
            // Only building the pool is under test, so it is shut down at once, which lets the
            // child exit.
            DataModelThread.getInstance().createThread().shutdown();
        }
    }

    @Test
    void subModelSyncTakesTheMainModelsNewMembersAndKeepsItsNumberNameAndMain() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Task line for the main/sub model sync of sub model M02. It adds and modifies but does
        // not delete, and skips examine, business rule and template sync.
        String sync = "task kd.epm.eb.formplugin.sonmodel.sync.schedule.BgmdMainSubModelSyncTask subModelNumberList=M02 syncExamine=0 syncBizRule=0 "
                + "syncTemplate=0 syncAdd=1 syncDelete=0 syncModify=1 executeuser=admin\n";
        // M02 names M01 as its parent and was last synced on 2024-01-15. Main member E02, created
        // 2024-02-01, therefore counts as new. M02's own Entity dimension 6502 has root 7502, and
        // the two SQL queries read back the sub model's number, parent number and name after the
        // sync.
        String out = launcher.run("data epm_model {\"id\":501,\"number\":\"M01\",\"shownumber\":\"M01\",\"name\":\"Main\",\"reporttype\":\"7\",\"startfy\":\"2024\",\"presetyear\":\"2026\"}\n"
                + "data epm_model {\"id\":502,\"number\":\"M02\",\"shownumber\":\"M02\",\"parentnumber\":\"M01\",\"name\":\"Sub\",\"reporttype\":\"7\",\"level\":2,"
                + "\"startfy\":\"2024\",\"presetyear\":\"2025\",\"syncdate\":\"2024-01-15 00:00:00\"}\n"
                + "data epm_modelperm {\"id\":10033,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":1001}}]}\n"
                + "data eb_mainsubmodel_base {\"id\":503,\"number\":\"M02\",\"name\":\"Scheme\",\"foundway\":\"1\"}\n"
                + "data epm_dimension {\"id\":6502,\"model\":{\"_entity\":\"epm_model\",\"id\":502},\"number\":\"Entity\",\"name\":\"Entity\",\"shortnumber\":\"E\",\"dseq\":1,"
                + "\"membermodel\":\"epm_entitymembertree\",\"issysdimension\":true}\n"
                + "data epm_entitymembertree {\"id\":7502,\"model\":{\"_entity\":\"epm_model\",\"id\":502},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":6502},"
                + "\"number\":\"Entity\",\"name\":\"Entity\",\"longnumber\":\"Entity\",\"level\":1,\"dseq\":0,\"isleaf\":false}\n"
                + "data epm_entitymembertree {\"id\":821,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601},"
                + "\"number\":\"E02\",\"name\":\"E02\",\"longnumber\":\"Entity!E02\",\"parent\":{\"_entity\":\"epm_entitymembertree\",\"id\":701},\"level\":2,"
                + "\"isleaf\":true,\"createdate\":\"2024-02-01 00:00:00\"}\n" + sync
                + "sql select fnumber as sub, fparentnumber as main from t_eb_model where fid = 502\nsql select fname from t_eb_model_l where fid = 502");
        // The sync must not overwrite the sub model's number, its main M01 or its name Sub.
        assertTrue(out.contains("sub | main\n    M02 | M01\n") && out.contains("fname\n    Sub\n"), out);
        // the next sync still finds the sub model's main and takes its member added since, each under the sub model's root
        out = launcher.run("data epm_entitymembertree {\"id\":831,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601},"
                + "\"number\":\"E03\",\"name\":\"E03\",\"parent\":{\"_entity\":\"epm_entitymembertree\",\"id\":701},\"level\":2,\"isleaf\":true,"
                + "\"createdate\":\"2030-02-01 00:00:00\"}\n" + sync + "sql select s.fnumber as member, p.fnumber as parent from t_eb_structofent s "
                + "left join t_eb_structofent p on p.fid = s.fparentid where s.fmodelid = 502 order by s.fnumber");
        // Both members sit under the sub model's root Entity, not under the main model's parent
        // 701.
        assertTrue(out.contains("member | parent\n    E02 | Entity\n    E03 | Entity\n"), out);
    }
}
