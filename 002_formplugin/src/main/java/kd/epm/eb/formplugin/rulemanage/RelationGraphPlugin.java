/*
 * On binding, reads the serialized model pojo from the show parameter, caches it and its custom
 * param map in the page cache, and sends the pojo without nulls to the custom control through
 * updateModelPojo. Events from the control are mapped by name to an interaction type and passed to
 * one of RelationGraphService's handlers along with the plugin itself, through which the handlers
 * reach the view and cache. The picker's OK return is parsed and handed to the
 * dimension-combination callback.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.EventObject;
import java.util.Map;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The relation graph form: shows the model it is opened with (RelationGraphUtils.openRelationGraph)
 * in its custom control and routes the control's interactions to RelationGraphService.
 */
public class RelationGraphPlugin extends AbstractFormPlugin {

    public static final String CUSTOM_CONTROL_KEY = "customcontrolap";

    public CustomControl getCustomControl() {
        return this.getView().getControl(CUSTOM_CONTROL_KEY);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String modelString = this.getView().getFormShowParameter().getCustomParam(RelationGraphModelPojo.class.getName());
        // Opened without the parameter, nothing is cached or sent to the control.
        if (StringUtils.isBlank(modelString)) {
            return;
        }
        RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue(modelString, RelationGraphModelPojo.class);
        // The data-tracking interactions read their state from these two cache entries.
        Map<String, String> customParamMap = relationGraphModelPojo.getCustomParamMap();
        if (customParamMap != null) {
            CacheUtils.put(this.getPageCache(), RelationGraphService.CUSTOM_PARAM_MAP, customParamMap);
        }
        // Cached under the class name before the control is updated, so it is there for the events
        // that follow.
        CacheUtils.put(this.getPageCache(), RelationGraphModelPojo.class.getName(), relationGraphModelPojo);
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(relationGraphModelPojo));
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        RelationGraphInteractionTypeEnum typeEnum = EnumUtils.getEnum(RelationGraphInteractionTypeEnum.class, e.getEventName());
        // An event name that matches no interaction type is ignored.
        if (typeEnum == null) {
            return;
        }
        // Node jumps go to the biz-rule handler, the three data-tracking interactions to their own
        // handler, and every other type to actionMethod.
        switch (typeEnum) {
            case NODE_JUMP_TO_BIZ_RULE:
                RelationGraphService.bizRuleActionMethod(this, e, typeEnum);
                break;
            case CLICK_CELL:
            case DATA_TRACKING_JUMP_TO_REPORT_NUMBER:
            case RULE_SELECT_DIMENSION_COMBINATION:
                RelationGraphService.dataTrackingActionMethod(this, e, typeEnum);
                break;
            default:
                RelationGraphService.actionMethod(this, e, typeEnum);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The dimension-combination picker returns its entry pojo with the rows chosen.
        if ("btnok".equals(e.getActionId()) && e.getReturnData() instanceof String) {
            DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue((String) e.getReturnData(), DynamicEntryEntityPojo.class);
            // A return that does not parse into the pojo is dropped.
            if (dynamicEntryEntityPojo != null) {
                RelationGraphService.ruleSelectDimensionCombinationCallback(this, dynamicEntryEntityPojo);
            }
        }
    }
}
