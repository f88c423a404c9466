/*
 * When a member of an organization (Entity) dimension view is opened, this looks up the member
 * with the same number in the sibling view numbered "IC_" plus this view's number. It puts that
 * member's parent number in the page cache and uses it to fill an empty icparent field. After a
 * successful save of such a member, the plugin passes itself to
 * ICViewMembUpdatePlugin.checkICViewMember, which can read the entered parent through
 * getICmembInfo. The model id comes from the form's model field, then the "model" show parameter,
 * then the base class.
 */
package kd.epm.eb.formplugin.dimension.view;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 视图成员（eb_viewmember）编辑：组织视图的成员保存后，按所填的往来组织上级（icparent）同步往来组织（IC_视图）
 * 下的同编码成员（新增、删除或改挂上级），见 {@link ICViewMembUpdatePlugin}。
 * 表单参数：model（体系）、dimensionId、viewId。
 */
public class ViewMemberEditPlugin extends AbstractFormPlugin {

    private static final String KEY_IC_PARENT = "icparent";
    /**
     * Page cache key for the parent number found when the form opened; it is written in
     * afterBindData, before any save can run.
     */
    private static final String CACHE_IC_MEMB_INFO = "ICMEMBINFO";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // isEntityView may query the database when the dimension field is empty, so the IC lookup
        // runs only for Entity views.
        if (isEntityView()) {
            // 打开时该成员在往来组织视图中的上级，保存时与新填的比较
            String icParent = queryICParentNumber();
            getPageCache().put(CACHE_IC_MEMB_INFO, icParent);
            // The field is filled only when empty, so a parent the user has already entered is not
            // overwritten by the stored one.
            if (icParent != null && getModel().getValue(KEY_IC_PARENT) == null) {
                getModel().setValue(KEY_IC_PARENT, icParent);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Other operations, failed saves and non-Entity views skip the IC sync entirely.
        if ("save".equals(args.getOperateKey()) && args.getOperationResult() != null
                && args.getOperationResult().isSuccess() && isEntityView()) {
            new ICViewMembUpdatePlugin(this).checkICViewMember();
        }
    }

    /** 所填的往来组织上级的编码；未填为 null */
    public String getICmembInfo() {
        Object value = getModel().getValue(KEY_IC_PARENT);
        // The field may hold a base-data object or plain text; for example, text "  A01 " gives
        // "A01", and blank text gives null.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("number");
        }
        String text = value == null ? null : value.toString().trim();
        return StringUtils.isEmpty(text) ? null : text;
    }

    @Override
    public Long getModelId() {
        Object model = getValue("model", "id");
        if (model == null) {
            model = getView().getFormShowParameter().getCustomParam("model");
        }
        // A missing or unparseable id falls through to the base class's model id.
        Long modelId = IDUtils.toLong(model);
        return IDUtils.isNotNull(modelId) ? modelId : super.getModelId();
    }

    @Override
    public Object getValue(String key, String property) {
        return super.getValue(key, property);
    }

    /** 是否组织（Entity）维度的视图成员 */
    protected boolean isEntityView() {
        Object dimNumber = getValue("dimension", "number");
        // With the dimension field unset, the number is read from epm_dimension using the
        // dimensionId show parameter; a null number makes the result false.
        if (dimNumber == null) {
            Long dimensionId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("dimensionId"));
            dimNumber = IDUtils.isNull(dimensionId) ? null
                    : CommonServiceHelper.getValueFromDB("epm_dimension", "number", "id", new Object[]{dimensionId});
        }
        return SysDimensionEnum.Entity.getNumber().equals(dimNumber);
    }

    /** 同编码成员在往来组织视图（IC_ + 视图编码）中的上级编码；不在其中时为 null */
    private String queryICParentNumber() {
        // For example, view "V01" and member "M1" lead to view "IC_V01" in the same model and then
        // to member "M1" in it; any missing link returns null.
        String viewNumber = (String) getValue("view", "number");
        String number = (String) getValue("number", null);
        if (viewNumber == null || number == null) {
            return null;
        }
        Object icViewId = CommonServiceHelper.getValueFromDB("eb_dimensionview", "id", "number,model",
                new Object[]{"IC_" + viewNumber, getModelId()});
        if (icViewId == null) {
            return null;
        }
        DynamicObject icMember = CommonServiceHelper.getDynamicObject("eb_viewmember", "id,parent.number",
                "number,view", new Object[]{number, icViewId});
        return icMember == null ? null : icMember.getString("parent.number");
    }
}
