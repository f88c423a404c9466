package kd.epm.eb.formplugin.rulebatch;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.utils.base.JsonUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The rule batch editor (eb_rulebatch, opened by RuleBatchUtils.open with an OpenRuleBatchPojo);
 * its custom control hosts the batch grid that RuleBatchJsAction works on.
 */
public class RuleBatchPlugin extends AbstractFormPlugin {

    /**
     * Key of the custom control on the form layout; getCustomControl finds the control only while
     * the two agree.
     */
    public static final String CUSTOM_CONTROL_KEY = "customcontrolap";

    public CustomControl getCustomControl() {
        return this.getView().getControl(CUSTOM_CONTROL_KEY);
    }

    /** The open parameters the form was opened with (empty when opened without). */
    public OpenRuleBatchPojo getOpenRuleBatchPojo() {
        String openRuleBatchPojoString = this.getView().getFormShowParameter().getCustomParam(OpenRuleBatchPojo.class.getName());
        // A blank parameter, or JSON that reads as null, gives a new empty pojo instead, so
        // callers never get null.
        OpenRuleBatchPojo openRuleBatchPojo = StringUtils.isBlank(openRuleBatchPojoString) ? null
                : JsonUtils.readValue(openRuleBatchPojoString, OpenRuleBatchPojo.class);
        return openRuleBatchPojo == null ? new OpenRuleBatchPojo() : openRuleBatchPojo;
    }

    /** The model of the batch (RuleBatchUtils.open fills it in for existing batches). */
    public Long getModelId() {
        return getOpenRuleBatchPojo().getModelIdLong();
    }
}
