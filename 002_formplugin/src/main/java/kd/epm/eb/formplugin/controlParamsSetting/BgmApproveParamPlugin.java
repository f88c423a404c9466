/*
 * Shows the single approve-edit switch for a budget management model, reporting bgm as the app id
 * and passing the model F7 through PluginUtils.setModelByManager. Initial model selection is
 * checked against the budget management application type.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 审批参数设置
 */
public class BgmApproveParamPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {

    /**
     * Key of the boolean field and of its entry in the stored JSON.
     */
    private static final String APPROVE_EDIT = "approveedit";


    @Override
    public void initialize() {
        super.initialize();
        //针对bgm的插件，给传一个bgm的应用类型
        this.getView().getFormShowParameter().setAppId("bgm");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The model control may be absent from the layout, so the listener is only added when it
        // exists.
        BasedataEdit dataEdit = (BasedataEdit) this.getControl(MODEL);
        if (dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case MODEL:
                List<QFilter> filters = new ArrayList<QFilter>();
                // A fresh filter list is passed to the helper together with the view; other fields
                // open their F7 unchanged.
                PluginUtils.setModelByManager(beforeF7SelectEvent,filters,this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    protected void setDefaultValue() {
        // A saved row restores approveedit from its JSON, where a missing key yields null; no row
        // sets the switch to false.
        String paramJson = getParamSettings();
        if (StringUtils.isNotEmpty(paramJson)) {
            Map paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
            Boolean approveEdit = (Boolean) paramMap.get(this.APPROVE_EDIT);
            this.getModel().setValue(this.APPROVE_EDIT, approveEdit);
        } else {
            this.getModel().setValue(this.APPROVE_EDIT, false);
        }
    }

    /**
     * Initial model selection uses the budget management type instead of the base class's type.
     */
    @Override
    public Set<Long> getPermModelList(){
        return MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD);
    }

}
