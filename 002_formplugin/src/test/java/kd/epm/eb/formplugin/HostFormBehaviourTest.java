package kd.epm.eb.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;

/** What the host does for the jobs' forms, driven through the launcher as a user drives them. */
class HostFormBehaviourTest {
    private static final String MODEL = "data epm_model {\"id\":501,\"number\":\"M01\",\"name\":\"Budget 2024\",\"reporttype\":\"7\"}\n";

    @AfterEach
    void reset() {
        EntityStore.clear();
    }

    /** Job 14: a run's record opens its log page with the record id the list puts in the open map. */
    @Test
    void executeRecordOpensItsLogWithTheRecordId() {
        Launcher launcher = new Launcher();
        launcher.run(MODEL + "data eb_executecaserecord {\"id\":9301,\"model\":{\"_entity\":\"epm_model\",\"id\":501},"
                + "\"casenumber\":\"C01\",\"executestatus\":\"2\",\"executeprogress\":\"100%\",\"executelog\":\"R01 done\"}");
        launcher.run("open kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRecordPlugin -list=eb_executecaserecord MODELID:long=501");
        String out = launcher.run("link 0 casenumber");
        IFormView log = launcher.current();
        assertEquals("eb_executecaselog", log.getFormShowParameter().getFormId(), out);
        assertEquals("R01 done", log.getModel().getValue("executelog"), out);
    }

    /** Job 4: the users picked on the user list of the permission copy come back as its target rows. */
    @Test
    void pickedUsersReachThePermissionCopy() {
        Launcher launcher = new Launcher();
        launcher.run(MODEL + "data bos_user {\"id\":2002,\"number\":\"u2002\",\"name\":\"Planner A\"}\n"
                + "data bos_user {\"id\":2003,\"number\":\"u2003\",\"name\":\"Planner B\"}\n"
                + "data bos_user {\"id\":2004,\"number\":\"u2004\",\"name\":\"Planner C\"}");
        launcher.run("open eb_dimensionpermcopy sourceInfo={\"modelId\":501,\"permGroup\":\"DATA\",\"sourceUserId\":2002,\"ebModel\":false}");
        launcher.run("item toolbarap.seluser");
        String out = launcher.run("select 0 1\nclick btnok");
        IFormView copy = launcher.current();
        assertEquals("eb_dimensionpermcopy", copy.getFormShowParameter().getFormId(), out);
        assertEquals(2, copy.getModel().getEntryRowCount("userentry"), out);
    }
}
