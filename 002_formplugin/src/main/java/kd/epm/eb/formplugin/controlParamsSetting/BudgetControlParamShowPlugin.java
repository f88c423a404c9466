/*
 * Shows the budget control switches reduce_redistribute, reduce_adjust and, when the layout has
 * it, lock_orgunit, reading them from the stored JSON or setting them all to false when nothing is
 * stored. It reports bgc as the app id and restricts the model F7 to the user's limited model
 * list, while initial model selection uses the base class permission list.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * bc锁定配置参数
 */
public class BudgetControlParamShowPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {

    /**
     * Keys of the boolean fields and of their entries in the stored JSON; lock_orgunit is optional
     * in the layout.
     */
    private static final String REDUCE_REDISTRIBUTE = "reduce_redistribute";
    private static final String REDUCE_ADJUST = "reduce_adjust";
    private static final String LOCK_ORGUNIT = "lock_orgunit";

    @Override
    public void initialize() {
        super.initialize();
        //针对bgc的插件，给传一个bgc的应用类型
        this.getView().getFormShowParameter().setAppId("bgc");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit dataEdit = (BasedataEdit) this.getControl(MODEL);
        if (dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case MODEL:
                // Adds an id-in filter over the models from getLimitedModelListByUser without an
                // application type, and sets noNeedDefaultQFilter to "true" on the F7's show
                // parameter.
                List<QFilter> customQFilters = e.getCustomQFilters();
    			Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
    			customQFilters.add(new QFilter("id","in",manageModelIds));
    			e.getFormShowParameter().setCustomParam("noNeedDefaultQFilter", "true");
    			break;
            default:
                break;
        }
    }

    @Override
    protected void setDefaultValue() {
        String paramJson = getParamSettings();
        // Checked once so that both branches skip lock_orgunit on layouts without that control.
        boolean hasLockOrg = getControl(LOCK_ORGUNIT) != null;
        if (StringUtils.isEmpty(paramJson)) {
            getModel().setValue(REDUCE_REDISTRIBUTE, false);
            getModel().setValue(REDUCE_ADJUST, false);
            if (hasLockOrg) {
                getModel().setValue(LOCK_ORGUNIT, false);
            }
        } else {
            Map paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
            // Map values go in as stored, so a key missing from the JSON sets that field to null.
            getModel().setValue(REDUCE_REDISTRIBUTE, paramMap.get(REDUCE_REDISTRIBUTE));
            getModel().setValue(REDUCE_ADJUST, paramMap.get(REDUCE_ADJUST));
            if (hasLockOrg) {
                getModel().setValue(LOCK_ORGUNIT, paramMap.get(LOCK_ORGUNIT));
            }
        }
    }
}
