/*
 * Shows a rule release message in a modal alert and reports which release button the user pressed.
 * The message arrives as a JSON RuleReleaseAlertPojo stored in the form's custom parameters under
 * the pojo's class name, which RuleReleaseAlertUtils.open puts there. afterCreateNewData fills the
 * message field and, when the pojo is read-only, disables both release buttons. click opens a
 * larger alert with the full text for read_more. For any other key it returns that key to the
 * parent page and closes.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.RuleReleaseAlertPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class RuleReleaseAlertPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(RuleReleaseAlertPlugin.class);

    /**
     * Form id that RuleReleaseAlertUtils.open uses to show this form.
     */
    public static final String eb_rule_release_alert = "eb_rule_release_alert";

    public static final String btn_release = "btn_release";

    public static final String btn_release_and_execute = "btn_release_and_execute";

    /**
     * Model field that holds the text shown on the form, which may be truncated.
     */
    public static final String message = "message";

    public static final String read_more = "read_more";

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        // Registers the three controls whose clicks are dispatched by key in click.
        this.addClickListeners(btn_release
                , btn_release_and_execute
                , read_more
        );
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);

        // The same key that RuleReleaseAlertUtils.open writes with setCustomParam, so both sides
        // must use the pojo class name.
        Object contentString = this.getView().getFormShowParameter().getCustomParam(RuleReleaseAlertPojo.class.getName());

        RuleReleaseAlertPojo ruleReleaseAlertPojo = JsonUtils.readValue((String) contentString, RuleReleaseAlertPojo.class);

        // Messages up to 100 characters are shown whole and the read_more link is hidden. For
        // example, a 150-character message shows its first 100 characters plus "..." and keeps the
        // link visible.
        if (ruleReleaseAlertPojo.getMessageString().length() <= 100) {

            this.getModel().setValue(message, ruleReleaseAlertPojo.getMessageString());

            this.getView().setVisible(false, read_more);
        } else {

            this.getModel().setValue(message, ruleReleaseAlertPojo.getMessageString().substring(0, 100) + "...");
        }

        // Boolean.TRUE.equals treats a null flag as false, so the buttons stay enabled unless the
        // flag is explicitly true.
        if (Boolean.TRUE.equals(ruleReleaseAlertPojo.getReadOnlyBoolean())) {

            this.getView().setEnable(false, btn_release, btn_release_and_execute);
        }
    }

    @Override
    public void click(EventObject evt) {

        Control control = (Control) evt.getSource();

        // Only read_more gets its own branch, and every other clicked key falls to default.
        switch (control.getKey()) {

            case read_more: {

                LambdaUtils.run(() -> {

                    // The pojo is read again from the show parameter because the model field may
                    // hold only the truncated text.
                    Object contentString = this.getView().getFormShowParameter().getCustomParam(RuleReleaseAlertPojo.class.getName());

                    RuleReleaseAlertPojo ruleReleaseAlertPojo = JsonUtils.readValue((String) contentString, RuleReleaseAlertPojo.class);

                    DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();

                    dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("查看更多", "DynamicAlertPlugin_1", "epm-eb-formplugin"));

                    dynamicAlertPojo.setMessageString(ruleReleaseAlertPojo.getMessageString());

                    dynamicAlertPojo.setOperationTypeString(read_more);

                    StylePojo stylePojo = new StylePojo();

                    // Fixed size of the full-text alert, independent of this form's size.
                    stylePojo.setWidthString("960px");

                    stylePojo.setHeightString("580px");

                    dynamicAlertPojo.setStylePojo(stylePojo);

                    DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertPojo);
                });

                break;
            }
            default: {

                LambdaUtils.run(() -> {

                    ReturnDataToParentPojo returnDataToParentPojo = new ReturnDataToParentPojo();

                    // The clicked control key, btn_release or btn_release_and_execute, becomes the
                    // type, so the parent's close handling can tell the two release modes apart.
                    returnDataToParentPojo.setTypeString(control.getKey());

                    this.getView().returnDataToParent(JsonUtils.getJsonString(returnDataToParentPojo));

                    // Closing happens after the data is handed back, so the parent's close
                    // callback can read it.
                    this.getView().close();
                });

                break;
            }
        }
    }
}
