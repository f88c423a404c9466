/*
 * Drives several of the app's forms through the Launcher's commands (open, set, tab, node, click,
 * item, f7, link, select) as a user would. It then checks what was stored and what the form left
 * in front shows. onModel seeds the shared prelude plus a model permission that lists user 1001.
 * reset clears EntityStore, the model cache and ThreadCache after each test, so no seeded row or
 * cached model reaches the next test. Tests that need no dimensions seed only the single model row
 * in MODEL.
 */
package kd.epm.eb.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** What the host does for the jobs' forms, driven through the launcher as a user drives them. */
class HostFormBehaviourTest {
    /**
     * The line ends with a newline so that further data lines can be appended to it directly.
     */
    private static final String MODEL = "data epm_model {\"id\":501,\"number\":\"M01\",\"name\":\"Budget 2024\",\"reporttype\":\"7\"}\n";

    /**
     * ModelCacheContext is cleared as well as the stores. Otherwise a model cached in one test
     * could be served to the next one with members that no longer exist.
     */
    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
        ThreadCache.clear();
    }

    /** A launcher on the model of formsopen/prelude.txt (model 501, its dimensions and members), the user its manager. */
    private static Launcher onModel() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = HostFormBehaviourTest.class.getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Puts user 1001 in model 501's permission entries so that the forms opened afterwards
        // treat the launcher's user as allowed on the model.
        launcher.run("data epm_modelperm {\"id\":5011,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":1001}}]}");
        return launcher;
    }

    /** A sub-task's multi-language name is saved with the task package and reads back as one. */
    @Test
    void subTaskNameIsMultiLanguageText() throws IOException {
        // The sub-task name entered on the form must come back, after save and reopen, as an
        // OrmLocaleValue whose current-locale text is "Sub A".
        Launcher launcher = onModel();
        launcher.run("data eb_templatecatalog {\"id\":3001,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"root\",\"name\":\"All templates\",\"parent\":0,\"level\":1,\"sequence\":0}\n"
                + "data eb_templateentity {\"id\":3101,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dataset\":{\"_entity\":\"eb_dataset\",\"id\":951},\"number\":\"TPL01\",\"name\":\"Fix template 1\",\"templatetype\":\"1\",\"templatestatus\":\"B\",\"templatecatalog\":{\"_entity\":\"eb_templatecatalog\",\"id\":3001}}");
        launcher.run("open kd.epm.eb.formplugin.task.BgSubTaskEditPlugin KEY_MODEL_ID:long=501 bizModelId:long=901");
        // The tab shown when the form opens is taken as the sub-task tab, and its key is used to
        // return to that tab after the reopen.
        String subTask = ((Tab) launcher.current().getControl("tabap")).getCurrentTab();
        // Fills the package header (name, number, year 804, version 806, data type 807) and the
        // sub-task name and number. It then picks template 3101 in the tree and moves it into the
        // sub-task.
        launcher.run("tab tabap " + subTask + "\nset name TaskPack One\nset number TP01\nset year 804\nset version 806\n"
                + "set datatype 807\nset childname Sub A\nset childnumber SA\nnode treeviewap 3101\nclick moveto");
        String out = launcher.run("item toolbarap.save\nclose");
        // The package just saved is the only eb_tasklist entity, so the first one listed supplies
        // the primary key for the reopen.
        Object taskPackage = EntityStore.list("eb_tasklist").get(0).getPkValue();
        launcher.run("open kd.epm.eb.formplugin.task.BgSubTaskEditPlugin KEY_MODEL_ID:long=501 taskPackageId:long=" + taskPackage);
        // The transcripts are concatenated so that a failure shows both the save and the reopen.
        out += launcher.run("tab tabap " + subTask);
        // The cast fails unless childname is held as multi-language text.
        OrmLocaleValue name = (OrmLocaleValue) launcher.current().getModel().getValue("childname");
        assertEquals("Sub A", name.getLocaleValue(), out);
    }

    /** The execution analysis adds its panel's member fields to its type (getEntityType); an F7 sets them. */
    @Test
    void executeAnalysisPanelFieldsTakeAnF7() throws IOException {
        Launcher launcher = onModel();
        String caller;
        // The dimension resource holds a whole scenario. Only the part from its
        // eb_execschemeentity data line up to, but not including, its "open eb_execanalysereport"
        // command is run, so the scheme data is seeded and that file's own form steps are not. If
        // either marker were absent, indexOf would give -1 and substring would throw.
        try (InputStream in = HostFormBehaviourTest.class.getResourceAsStream("/formsopen/dimension.txt")) {
            caller = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        launcher.run(caller.substring(caller.indexOf("data eb_execschemeentity"), caller.indexOf("open eb_execanalysereport")));
        launcher.run("open eb_execanalysereport schemeId:long=6011 model:long=501 dataset:long=901");
        // Picks account member 802 through the F7 of the panel field that the plugin added to the
        // form's type.
        String out = launcher.run("f7 panel_account 802");
        // panel_account is a multi-select field. Each row of its collection holds the chosen
        // member under fbasedataid, so the first row must hold 802.
        DynamicObjectCollection accounts = (DynamicObjectCollection) launcher.current().getModel().getValue("panel_account");
        assertEquals(802L, accounts.get(0).getDynamicObject("fbasedataid").getPkValue(), out);
    }

    /** A member's save on its edit form writes the member, and the dimension manager shows it. */
    @Test
    void memberEditSaveWritesTheMember() throws IOException {
        Launcher launcher = onModel();
        // Opens the dimension manager for app bgm on model 501, selects dimension node 606 in the
        // tree, and follows the number link of entry row 1 into that member's edit form.
        launcher.run("open kd.epm.eb.formplugin.dimension.DimensionManagerList -app=bgm KEY_MODEL_ID:long=501\n"
                + "node dimtree 606\nlink treeentryentity 1 number");
        // Renames the member, saves it, and closes the edit form, which leaves the manager in
        // front again.
        String out = launcher.run("set name Plan2024\nop save\nclose");
        // Member 806 must be renamed in storage, and row 1 of the manager must show the new name,
        // so the list refreshes after the edit form closes.
        assertEquals("Plan2024", EntityStore.find("epm_versionmembertree", 806L).getString("name"), out);
        assertEquals("Plan2024", launcher.current().getModel().getValue("name", 1).toString(), out);
    }

    /** A run's record opens its log page with the record id the list puts in the open map. */
    @Test
    void executeRecordOpensItsLogWithTheRecordId() {
        Launcher launcher = new Launcher();
        launcher.run(MODEL + "data eb_executecaserecord {\"id\":9301,\"model\":{\"_entity\":\"epm_model\",\"id\":501},"
                + "\"casenumber\":\"C01\",\"executestatus\":\"2\",\"executeprogress\":\"100%\",\"executelog\":\"R01 done\"}");
        // -list opens the record list with this plugin, and MODELID limits it to model 501.
        launcher.run("open kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRecordPlugin -list=eb_executecaserecord MODELID:long=501");
        // Following the casenumber link of row 0 must open eb_executecaselog for record 9301,
        // showing that record's executelog text.
        String out = launcher.run("link 0 casenumber");
        IFormView log = launcher.current();
        assertEquals("eb_executecaselog", log.getFormShowParameter().getFormId(), out);
        assertEquals("R01 done", log.getModel().getValue("executelog"), out);
    }

    /** The users picked on the user list of the permission copy come back as its target rows. */
    @Test
    void pickedUsersReachThePermissionCopy() {
        Launcher launcher = new Launcher();
        launcher.run(MODEL + "data bos_user {\"id\":2002,\"number\":\"u2002\",\"name\":\"Planner A\"}\n"
                + "data bos_user {\"id\":2003,\"number\":\"u2003\",\"name\":\"Planner B\"}\n"
                + "data bos_user {\"id\":2004,\"number\":\"u2004\",\"name\":\"Planner C\"}");
        // sourceInfo is passed as JSON text naming model 501, permission group DATA and source
        // user 2002.
        launcher.run("open eb_dimensionpermcopy sourceInfo={\"modelId\":501,\"permGroup\":\"DATA\",\"sourceUserId\":2002,\"ebModel\":false}");
        launcher.run("item toolbarap.seluser");
        // Selects rows 0 and 1 of the user list and confirms. The form in front must then be the
        // copy form again, holding exactly the two picked users as its userentry rows.
        String out = launcher.run("select 0 1\nclick btnok");
        IFormView copy = launcher.current();
        assertEquals("eb_dimensionpermcopy", copy.getFormShowParameter().getFormId(), out);
        assertEquals(2, copy.getModel().getEntryRowCount("userentry"), out);
    }
}
