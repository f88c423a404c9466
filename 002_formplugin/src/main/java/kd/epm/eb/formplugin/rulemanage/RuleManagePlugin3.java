package kd.epm.eb.formplugin.rulemanage;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.action.RuleButtonJsAction;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The rule editor form (eb_rulemanage4, opened by RuleUtils.openRule with an OpenRulePojo). Its class
 * name plus the model id is also the lock key every rule write of a model takes.
 */
public class RuleManagePlugin3 extends AbstractFormPlugin {

    public static final String CUSTOM_CONTROL_KEY = "customcontrolap";

    public CustomControl getCustomControl() {
        return this.getView().getControl(CUSTOM_CONTROL_KEY);
    }

    /** The open parameters the form was opened with (empty when opened without). */
    public OpenRulePojo getOpenRulePojo() {
        String openRulePojoString = this.getView().getFormShowParameter().getCustomParam(OpenRulePojo.class.getName());
        OpenRulePojo openRulePojo = StringUtils.isBlank(openRulePojoString) ? null : JsonUtils.readValue(openRulePojoString, OpenRulePojo.class);
        return openRulePojo == null ? new OpenRulePojo() : openRulePojo;
    }

    /** The model: as opened, else the model of the first rule opened. */
    public Long getModelId() {
        OpenRulePojo openRulePojo = getOpenRulePojo();
        if (ObjUtils.notNullOrZero(openRulePojo.getModelIdLong())) {
            return openRulePojo.getModelIdLong();
        }
        EbBizruleset ebBizruleset = getFirstEbBizruleset(openRulePojo);
        return ebBizruleset == null ? null : ebBizruleset.getModelLong();
    }

    /** The business model (control range): as opened, else the one of the first rule opened. */
    public Long getBizCtrlRangeId() {
        OpenRulePojo openRulePojo = getOpenRulePojo();
        if (ObjUtils.notNullOrZero(openRulePojo.getBusinessModelIdLong())) {
            return openRulePojo.getBusinessModelIdLong();
        }
        EbBizruleset ebBizruleset = getFirstEbBizruleset(openRulePojo);
        return ebBizruleset == null ? null : ebBizruleset.getBizctrlrangeidLong();
    }

    private EbBizruleset getFirstEbBizruleset(OpenRulePojo openRulePojo) {
        if (CollectionUtils.isEmpty(openRulePojo.getRuleIdLongList())) {
            return null;
        }
        return OrmBuilder.clazz(EbBizruleset.class).field("fid", "fmodel", "fbizctrlrangeid")
                .whereEqual("fid", openRulePojo.getRuleIdLongList().get(0)).getTarget();
    }

    /** The grid's buttons raise newRule, delRule and copyRule. */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        RuleButtonJsAction action = new RuleButtonJsAction(this, e);
        switch (StringUtils.defaultString(e.getEventName())) {
            case "newRule":
                action.newRule();
                break;
            case "delRule":
                action.delRule();
                break;
            case "copyRule":
                action.copyRule();
                break;
            default:
                break;
        }
    }
}
