/*
 * Drives the control parameter card, the data lock parameter form and the control rule list
 * through launcher scripts run on the shared prelude data. The tests check that values saved on
 * these forms come back when a form is opened again. A switch is set per model, moving to another
 * model raises a prompt that is answered, and the form then shows each model's own state. After
 * each test the store and the model cache are cleared, so cached model data does not outlive the
 * seeded records.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** The control parameter card and the data lock parameter keep what the user set, per model. */
class ControlParamsLauncherTest {
    @AfterEach
    void reset() {
        EntityStore.clear();
        // The model cache is cleared with the store, so the next test builds models from its own
        // prelude and not from cached copies.
        ModelCacheContext.removeAllModel();
    }

    @Test
    void theSwitchesSetAreWhatTheFormsShowAgain() throws IOException {
        Launcher launcher = new Launcher();
        // The prelude is a launcher script kept as a test resource, read as UTF-8 and run to seed
        // the common model 501 data.
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The user selection points at model 501 and business model 901. Model 502 is added with
        // report type 7. The card is opened, the adjust switch is ticked and saved, and the form
        // is closed, so the next open must read the saved value.
        launcher.run("data epm_userselect {\"application\":\"4\",\"modifier\":1001,\"date\":\"2026-12-01\",\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"bizmodel\":{\"_entity\":\"eb_businessmodel\",\"id\":901}}\n"
                + "data epm_model {\"id\":502,\"number\":\"M02\",\"name\":\"Budget 2025\",\"reporttype\":\"7\"}\n"
                + "open " + ControlParamsSetttingPlugin.class.getName() + "\nset adjust_checkbox:boolean true\nitem save_btn\nclose");
        // Reopening the card must show adjust ticked, redistribute unticked and the saving user as
        // the modifier.
        String out = launcher.run("open " + ControlParamsSetttingPlugin.class.getName());
        assertTrue(out.contains("adjust_checkbox=true, redistribute_checkbox=false") && out.contains("adjust_modifier=Administrator"), out);
        // The settings page is cached under settingPageCache so that the data lock form can open
        // with it as its parent. The switch is ticked on 501, and moving to 502 raises a prompt
        // answered yes. Coming back to 501 must show the switch still on, with the audit trail
        // member 810.
        out = launcher.run("open eb_paramsetting -page=settings nodeid=3001\ncache settingPageCache settings\n"
                + "open " + BgmReportDatalockParamShowPlugin.class.getName() + " -parent=settings nodeid=3001\n"
                + "set model 501\nset datalockswitch:boolean true\nset model 502\nanswer yes\nset model 501");
        // endsWith checks the last field dump, the one printed after returning to 501.
        assertTrue(out.endsWith("fields: datalockswitch=true, model=epm_model#501(M01 Budget 2024), audittrail=epm_audittrialmembertree#810(EntityInput EntityInput)\n"), out);
        // M02 has no EntityInput: its switch is saved with no audit trail, and the form shows it again
        out = launcher.run("close\nopen " + BgmReportDatalockParamShowPlugin.class.getName() + " -parent=settings nodeid=3001\n"
                + "set model 502\nset datalockswitch:boolean true\nset model 501\nanswer yes\nset model 502");
        assertTrue(out.endsWith("fields: datalockswitch=true, model=epm_model#502(M02 Budget 2025)\n"), out);
    }

    @Test
    void aControlRuleAddedForTheModelIsListedWithItsAccount() throws IOException {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Adding a rule before a model is chosen gives the tip asking for one.
        String out = launcher.run("open kd.epm.eb.formplugin.control.RuleControlListPlugin\nitem toolbarap.baradd");
        assertTrue(out.contains("tip: 请选择体系"), out);
        // Rule CR02 is created for model 501 with one account entry row pointing at member 802,
        // then saved, and the form is closed.
        out = launcher.run("set model 501\nitem toolbarap.baradd\nset model 501\nset number CR02\nset name A01 by quarter\nset periodclassify 1\nset controltype 2\n"
                + "op newentry\nset accounts.0.account 802\nop save\nclose");
        // lastIndexOf takes the list dump printed after the close, which is the refreshed list and
        // not an earlier one.
        String list = out.substring(out.lastIndexOf("list rows:"));
        assertTrue(list.startsWith("list rows: 1\n") && list.contains("number=CR02, name=A01 by quarter") && list.contains("showaccount=A01"), out);
    }
}
