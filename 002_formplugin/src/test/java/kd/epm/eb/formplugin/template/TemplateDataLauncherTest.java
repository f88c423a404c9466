/*
 * Saves template data edited in BgTemplateDataSavePlugin, checks the stored eb_templateentity
 * record, then reopens the editor to confirm that it loads the saved value.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.formplugin.template.templateview.BgTemplateDataSavePlugin;

/** A template's data changed in its editor is saved to the template and read back. */
class TemplateDataLauncherTest {

    @AfterEach
    void reset() {
        EntityStore.clear();
    }

    @Test
    void editedTemplateDataIsSavedAndReadBack() {
        Launcher launcher = new Launcher();
        // The record starts with data {"b":2}, nested as an escaped string, so reading {"b":3}
        // afterwards shows the save took effect.
        launcher.run("data eb_templateentity {\"id\":2102,\"number\":\"TPL02\",\"name\":\"Sales costs\",\"data\":\"{\\\"b\\\":2}\"}");
        String editor = "open " + BgTemplateDataSavePlugin.class.getName() + " templateid=2102";
        String out = launcher.run(editor + "\nset data {\"b\":3}\nclick btn_save");
        assertEquals("{\"b\":3}", BusinessDataServiceHelper.loadSingle(2102L, "eb_templateentity").getString("data"), out);
        // Reopened with the same command, the editor's model must hold the saved text, not the
        // original.
        launcher.run(editor);
        assertEquals("{\"b\":3}", launcher.current().getModel().getValue("data"));
    }
}
