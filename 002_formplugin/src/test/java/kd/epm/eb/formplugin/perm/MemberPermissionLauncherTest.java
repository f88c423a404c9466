/*
 * Drives the member data permission form and the template permission forms through the Launcher's
 * text commands. Each test first runs the prelude script, then adds its own users, model
 * permission rows and entities as data lines. The member test grants one user write on the Entity
 * root, copies that user's grants to a second user, and reads the permission search report. The
 * template tests allocate TPL01 with ALLOCATE_TPL01, search with QUERY_USER_2002 and read the
 * report rows through grantedTemplates. Every test leaves rows in EntityStore and models in the
 * model cache, which reset empties after each one.
 */
package kd.epm.eb.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.ReportList;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** Member data permissions granted to one user, copied to another, and queried for him; a template allocated to a user. */
class MemberPermissionLauncherTest {

    /**
     * Runs after every test because all tests reuse the same ids, such as model 501 and user 2002;
     * stored rows or a cached model from one test would otherwise reach the next.
     */
    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void grantedPermissionsAreCopiedAndQueried() throws IOException {
        Launcher launcher = new Launcher();
        // The prelude has to run first, because the data lines below refer to model 501, dimension
        // 601 and user 1001 without defining them.
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Users 2002 and 2003 are the source and the target of the copy. The model permission row
        // makes 1001 a user of model 501, and business model 901 carries dimension 601, which the
        // range and the copy dialog pick below.
        launcher.run("data bos_user {\"id\":2002,\"number\":\"u2002\",\"name\":\"Planner A\"}\n"
                + "data bos_user {\"id\":2003,\"number\":\"u2003\",\"name\":\"Planner B\"}\n"
                + "data epm_modelperm {\"id\":10033,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":1001}}]}\n"
                + "data eb_businessmodel {\"id\":901,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"BM01\",\"name\":\"Business model\",\"viewentry\":[{\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":601}}]}");
        // The script picks business range 901, opens the dimension settings and switches to
        // Entity, then adds users, where select 0 1 takes the picker's first two rows. It selects
        // a member, ticks write on row 0 and saves. The copy dialog then takes dimension 601 and
        // the picker's first user. Finally, row 1 of userentry is selected and the search runs
        // with the permission-item filter set as written.
        String out = launcher.run("open " + DimMembDataPermPlugin.class.getName() + "\nset model 501\nf7 bizctrlrange 901\n"
                + "item toolbar_main.btn_permdimsetting\nclick btn_sure\nset dimensioncombo Entity\n"
                + "item toolbar_main.adduser\nselect 0 1\nclick btnok\n"
                // user 2002: write on the root Entity (read comes with it), nothing on E01
                + "item toolbar_main.selectmember\nselect 0\nclick btnok\nset memberentry.0.write_box true\nitem toolbar_main.baritem_save\n"
                + "item toolbar_main.btn_permcopy\nf7 bizctrlrange 901\nset dimlist 601\nitem advcontoolbarap.seluser\nselect 0\nclick btnok\nclick btn_sure\n"
                + "select userentry 1\nitem toolbar_main.btn_showpermsearch\nset selectpermitem ,1,2,\nsearch reportfilterap");
        // Each report row becomes "user number, dimension number, permission item". Sorting makes
        // the comparison independent of the order in which the report returns its rows.
        List<DynamicObject> rows = ((ReportList) launcher.current().getControl("reportlistap")).getReportModel().getRows();
        List<String> granted = rows.stream().map(r -> r.getString("number") + " " + r.getString("dimnumber") + " " + r.getString("permitem"))
                .sorted().collect(Collectors.toList());
        // Only u2003's rows are expected, one for each of the two permission items, even though
        // only write was ticked. Passing out as the message makes a failure print the launcher's
        // whole transcript.
        assertEquals(List.of("u2003 Entity 写入", "u2003 Entity 读取"), granted, out);
        // Both the save confirmation and the copy confirmation must appear in the transcript, so
        // each step is shown to have run.
        assertTrue(out.contains("保存成功") && out.contains("权限复制成功"), out);
    }

    @Test
    void allocatedTemplateIsQueriedForItsUser() throws IOException {
        // An empty more leaves TPL01 as the only template.
        Launcher launcher = templatePermLauncher("");
        // Allocation and query run as one script, so the current form afterwards is the report
        // that the search filled.
        String out = launcher.run(ALLOCATE_TPL01 + "\n" + QUERY_USER_2002);
        assertEquals(List.of("u2002 TPL01"), grantedTemplates(launcher), out);
    }

    @Test
    void templateDeletedAfterItsAllocationLeavesItsColumnsEmpty() throws IOException {
        // The extra data line puts TPL02 in the same catalog 3001, so the tree can reach both
        // templates for allocation.
        Launcher launcher = templatePermLauncher("\ndata eb_templateentity {\"id\":3102,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"TPL02\",\"name\":\"Sales template\","
                + "\"templatecatalog\":{\"_entity\":\"eb_templatecatalog\",\"id\":3001}}");
        // both templates allocated to user 2002, then the second template is deleted
        String out = launcher.run(ALLOCATE_TPL01 + "\nnode tree_template 3102\nitem btn_allocate\n"
                + "sql delete from t_eb_template where fid = 3102\n" + QUERY_USER_2002);
        // After its t_eb_template row is deleted, TPL02's allocation still yields a report row,
        // but its template number reads as null. Sorting places "u2002 TPL01" before "u2002 null"
        // because 'T' comes before 'n'.
        assertEquals(List.of("u2002 TPL01", "u2002 null"), grantedTemplates(launcher), out);
    }

    /** The template permission form: TPL01 allocated to the first user the user picker lists. */
    private static final String ALLOCATE_TPL01 = "open " + kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin.class.getName()
            + "\nnode tree_template 3101\nclick btn_select_user\nselect 0\nclick btnok\nitem btn_allocate";
    /** The user template report searched for user 2002. */
    private static final String QUERY_USER_2002 = "item btn_query\nset selectusertype bos_user\nf7 selectuser 2002\nsearch reportfilterap";

    /** The prelude's model with user 2002, the administrator 1001 and template TPL01 in a catalog, then the data more gives. */
    private static Launcher templatePermLauncher(String more) throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = MemberPermissionLauncherTest.class.getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Model 501 is defined here with its number M01. Its permission entry gives user 1001
        // access with etype bos_user, and catalog 3001 is the level-1 root that holds the
        // templates. more is appended unchanged, so it has to begin with a newline to form its own
        // data line.
        launcher.run("data bos_user {\"id\":2002,\"number\":\"u2002\",\"name\":\"Planner A\"}\n"
                + "data epm_model {\"id\":501,\"number\":\"M01\",\"name\":\"Budget 2024\",\"reporttype\":\"7\",\"status\":\"C\",\"enable\":\"1\"}\n"
                + "data epm_modelperm {\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":1001},\"etype\":\"bos_user\"}]}\n"
                + "data eb_templatecatalog {\"id\":3001,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"name\":\"All templates\",\"parent\":0,\"level\":1}\n"
                + "data eb_templateentity {\"id\":3101,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"TPL01\",\"name\":\"Cost template\","
                + "\"templatecatalog\":{\"_entity\":\"eb_templatecatalog\",\"id\":3001}}" + more);
        return launcher;
    }

    /** The report's rows as "user number, template number", sorted. */
    private static List<String> grantedTemplates(Launcher launcher) {
        // Reads whatever form is current, so it gives the report's rows only after a search has
        // left the report showing.
        return ((ReportList) launcher.current().getControl("reportlistap")).getReportModel().getRows().stream()
                .map(r -> r.getString("number") + " " + r.getString("templatenumber")).sorted().collect(Collectors.toList());
    }
}
