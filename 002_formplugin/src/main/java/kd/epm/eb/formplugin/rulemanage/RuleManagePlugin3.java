package kd.epm.eb.formplugin.rulemanage;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.action.RuleButtonJsAction;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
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
        // A blank parameter, or JSON that reads as null, gives a new empty pojo, so callers never
        // get null.
        return openRulePojo == null ? new OpenRulePojo() : openRulePojo;
    }

    /** The model: as opened, else the model of the first rule opened. */
    public Long getModelId() {
        OpenRulePojo openRulePojo = getOpenRulePojo();
        // Zero counts as not given, the same as null, and falls back to the stored rule.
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
        // Only the first rule id is read. Without rule ids there is no fallback and the ids above
        // come back null.
        if (CollectionUtils.isEmpty(openRulePojo.getRuleIdLongList())) {
            return null;
        }
        // Loads only the id, model and control-range fields of the rule.
        return OrmBuilder.clazz(EbBizruleset.class).field("fid", "fmodel", "fbizctrlrangeid")
                .whereEqual("fid", openRulePojo.getRuleIdLongList().get(0)).getTarget();
    }

    /** Opened to edit rules, the grid gets them (each row with its rule's model and business model). */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OpenRulePojo openRulePojo = getOpenRulePojo();
        // Only the EDIT type with at least one rule id loads rows; other opens leave the grid as
        // bound.
        if (!OpenRulePojoTypeEnum.EDIT.name().equals(openRulePojo.getTypeString()) || CollectionUtils.isEmpty(openRulePojo.getRuleIdLongList())) {
            return;
        }
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(RuleManageQueryOp.getEditRuleManageRowPojoList(openRulePojo.getRuleIdLongList()));
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /** The grid's buttons raise newRule, delRule and copyRule; its save sends the rows it holds (a ModelPojo). */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // A new action is built for every event, bound to this plugin and the event.
        RuleButtonJsAction action = new RuleButtonJsAction(this, e);
        // defaultString keeps the switch from throwing NullPointerException on a null event name.
        // Unknown names do nothing.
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
            case "save":
                // Args that read as null, or a pojo without rows, end at save's empty check.
                save(JsonUtils.readValue(e.getEventArgs(), ModelPojo.class));
                break;
            default:
                break;
        }
    }

    /**
     * Saves the grid's rows under the model's rule lock (RuleManageSaveOp checks them first); a new row takes its
     * number from its left member and the model's rule serial. The saved rows go back to the grid.
     */
    private void save(ModelPojo modelPojo) {
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo == null ? null : modelPojo.getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return;
        }
        // The key is this class name plus the model id, so all saves of one model are serialized.
        // A null model id makes the key end in "null".
        LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + getModelId(), () -> {
            // Anything but TRUE stops here: rows are not marked saved, the grid is not refreshed
            // and no notification is shown.
            Boolean successBoolean = KdUtils.dealCustomException(getView(), () -> {
                for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
                    // Only rows with no number and at least one formula are numbered. This happens
                    // inside the lock, so saves of one model draw serials one after another.
                    if (StringUtils.isBlank(ruleManageRowPojo.getNumberString()) && CollectionUtils.isNotEmpty(ruleManageRowPojo.getFormulaPojoList())) {
                        ruleManageRowPojo.setNumberString(RuleUtils.getAutoIncrementRuleNumberString(ruleManageRowPojo));
                    }
                }
                RuleAuditPojo ruleAuditPojo = new RuleAuditPojo();
                ruleAuditPojo.setModelPojo(modelPojo);
                new RuleManageSaveOp(this).saveRuleAuditPojo(ruleAuditPojo);
                return true;
            });
            if (!Boolean.TRUE.equals(successBoolean)) {
                return;
            }
            // The rows are marked saved only after a successful save, and are then sent back to
            // the grid with the flag set.
            ruleManageRowPojoList.forEach(ruleManageRowPojo -> ruleManageRowPojo.setSavedInDbBoolean(true));
            RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DimensionRelationListPlugin_12", "epm-eb-formplugin"));
        });
    }
}
