/*
 * Shows the data lock switch and an audit trail member for a budget management model, reporting
 * bgm as the app id. The model F7 goes through PluginUtils.setModelByManager, while the audit
 * trail F7 opens a single-select, leaf-only member tree of the model's AuditTrail dimension and
 * refuses to open until a model is chosen. Values come from the stored JSON; with nothing stored,
 * the lock is off and the audit trail falls back to the EntityInput member of the current model.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * bgm锁定配置参数
 */
public class BgmReportDatalockParamShowPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {

    /**
     * Keys shared by the form fields and the stored JSON.
     */
    private static final String DATA_LOCK_SWITCH = "datalockswitch";
    private static final String AUDITTRAIL = "audittrail";


    @Override
    public void initialize() {
        super.initialize();
        //针对bgm的插件，给传一个bgm的应用类型
        this.getView().getFormShowParameter().setAppId("bgm");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit dataEdit = (BasedataEdit) this.getControl(MODEL);
        if (dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
        // Both F7 fields are routed to beforeF7Select through the same listener.
        BasedataEdit auditTrailEdit = (BasedataEdit) this.getControl(AUDITTRAIL);
        if (auditTrailEdit != null) {
            auditTrailEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case MODEL:
                List<QFilter> filters = new ArrayList<QFilter>();
                PluginUtils.setModelByManager(beforeF7SelectEvent,filters,this.getView());
                break;
            case AUDITTRAIL:
                // getModelId returns 0 when no model is chosen; the F7 is cancelled because its
                // dimension depends on the model.
                Long modelId = getModelId();
                if (modelId == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ExpenseAdjustParamShowPlugin_2", "epm-eb-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Single selection over the model's AuditTrail dimension, returned as
                // ListSelectedRow rows and restricted to leaf members.
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.AuditTrail.getNumber()), ListSelectedRow.class.getName());
                f7Param.setOnlySelLeaf(true);
                NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
                break;
            default:
                break;
        }
    }


    /**
     * Maps a control key to its dimension number; only the audit trail control has one, and any
     * other key gets an empty string.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        if (AUDITTRAIL.equals(controlKey))
            return SysDimensionEnum.AuditTrail.getNumber();
        return "";
    }

    @Override
    protected void setDefaultValue() {
        String paramJson = getParamSettings();
        if (StringUtils.isEmpty(paramJson)) {
            // With no saved row the lock is off, and the audit trail is preset to the model's
            // EntityInput member when the cached member tree has one; otherwise it stays unset.
            getModel().setValue(DATA_LOCK_SWITCH, false);
            QFBuilder qb = new QFBuilder(MODEL, "=", getModelId());
            qb.add("number", "=", "EntityInput");
            DynamicObject memberObj = BusinessDataServiceHelper.loadSingleFromCache("epm_audittrialmembertree",
                    "id,number,name,dimension", qb.toArray());
            if (memberObj != null) {
                this.getModel().setValue(AUDITTRAIL, memberObj.get("id"));
            }
            QFBuilder auditTrailQb = new QFBuilder(MODEL, "=", getModelId());
            auditTrailQb.add(AUDITTRAIL, "!=", 0);
        } else {
            Map paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
            // A saved row without datalockswitch sets the switch to null.
            Boolean dataLockSwitch = (Boolean) paramMap.get(DATA_LOCK_SWITCH);
            // Saved JSON stores the audit trail as a nested map whose "id" fills the field; a
            // saved row without that key empties the field.
            Map auditTrailMap = (Map) paramMap.get("audittrail");
            getModel().setValue(DATA_LOCK_SWITCH, dataLockSwitch);
            this.getModel().setValue(AUDITTRAIL, auditTrailMap == null ? null : auditTrailMap.get("id"));
        }
    }

    @Override
    public Set<Long> getPermModelList(){
        // Initial model selection uses the budget management type instead of the base class's
        // type.
        return MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD);
    }
}
