/*
 * Drives the edit form for a custom property of a dimension within a model. When a new record is
 * created it reads the dimension and model ids passed by the opening form, caches them and fills
 * the model, dimension, next sequence and source fields. Before save it checks that model and
 * dimension are set, that the number has an allowed form, that the name is filled and that number
 * and name are each unique within the model. It then stamps modifier, modify date and a fresh
 * version. After a successful save it hands the new id to the parent form and closes itself.
 */
package kd.epm.eb.formplugin.dimension.customproperty;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class CustomPropertyEditPlugin extends AbstractBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView iFormView = getView();
        String dimensionId = (String) iFormView.getFormShowParameter().getCustomParam("dimensionId");
        String modelId = (String) iFormView.getFormShowParameter().getCustomParam("model");
        // Without both ids the form stays open with number and name disabled and nothing filled,
        // so a later save stops at the null model or dimension check in beforeDoOperation.
        if (StringUtils.isEmpty(dimensionId) || StringUtils.isEmpty(modelId)) {
            iFormView.showTipNotification(ResManager.loadKDString("体系或维度不存在请返回后重试", "CustomPropertyEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            iFormView.setEnable(false, "number", "name");
            return;
        }
        getPageCache().put("dimensionId", dimensionId);
        getPageCache().put("modelId", modelId);
        getModel().setValue("dimension", dimensionId);
        getModel().setValue("model", modelId);
        // The sequence is one past the current maximum for this model and dimension; for example,
        // a maximum of 4 gives 5.
        int maxdseq = DimensionPropertyServiceHelper.getInstance().getMaxSeq(Long.parseLong(modelId), Long.parseLong(dimensionId));
        getModel().setValue("dseq", maxdseq + 1);
        getModel().setValue("source", "0");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only save is validated; close just clears the changed flag, and other operations pass
        // through untouched.
        String opType = ((FormOperate)args.getSource()).getType();
        if ("save".equals(opType)) {
            DynamicObject model = (DynamicObject) getModel().getValue("model");
            DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
            // The checks run in order, and each stops at its first failure, cancelling the save
            // after showing its own tip.
            if (model == null || dimension == null) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("读取体系和维度失败，请返回后重试", "CustomPropertyEditPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String number = (String) getModel().getValue("number");
            // The format check runs before the uniqueness query, so a badly formed number never
            // reaches the database.
            if (!CheckStringsUtil.checkAllowNumStart(number)) {
                getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字和半角字母，请修改后重试",
                        "CustomPropertyEditPlugin_2", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
            String msgNumber = check("number", model);
            if (StringUtils.isNotEmpty(msgNumber)) {
                getView().showTipNotification(msgNumber);
                args.setCancel(true);
                return;
            }
            OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
            // The name check uses getLocaleValue, the same value the name uniqueness query later
            // compares after trimming.
            if (StringUtils.isEmpty(name.getLocaleValue())) {
                getView().showTipNotification(ResManager.loadKDString("请输入名称。",
                        "OrganizationViewEditPlugin_45", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String msgName = check("name", model);
            if (StringUtils.isNotEmpty(msgName)) {
                getView().showTipNotification(msgName);
                args.setCancel(true);
                return;
            }
            getModel().setValue("modifier", UserUtils.getUserId());
            getModel().setValue("modifydate", TimeServiceHelper.now());
            // A new global long id is written as version each time all checks pass, so each save
            // carries a distinct version.
            getModel().setValue("version", DBServiceHelper.genGlobalLongId());
        }
        if ("close".equals(opType)) {
            // Clearing the changed flag means the model no longer reports pending edits when the
            // form closes.
            getModel().setDataChanged(false);
        }
    }

    /**
     * The query filters only by model, not by dimension, so a duplicate number or name in any
     * dimension of the model is rejected, and the message names the dimension that already holds
     * it. Returns an empty string when no other record matches.
     */
    private String check(String field, DynamicObject model) {
        // 检查名称或编码在当前体系下是否唯一
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", model.get("id"));
        if ("number".equals(field)) {
            String number = (String) getModel().getValue("number");
            builder.add("number", "=", number);
        } else if ("name".equals(field)){
            OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
            // Only the name is trimmed, so an entered name "Cost " is compared as "Cost"; the
            // number is compared exactly as entered.
            builder.add("name", "=", name.getLocaleValue().trim());
        }
        // When the form's id is a Long, that record is excluded, so editing a property does not
        // find itself as its own duplicate.
        Object id = getModel().getValue("id");
        if (id instanceof Long) {
            builder.add(new QFilter("id", "!=", id));
        }
        DynamicObject cusProperty = QueryServiceHelper.queryOne("eb_customproperty",
                "id, dimension.number, dimension.name",
                builder.toArray());
        if (cusProperty != null) {
            if ("number".equals(field)) {
                return ResManager.loadResFormat("%1 维度下已存在相同编码的自定义属性",
                        "CustomPropertyEditPlugin_5", "epm-eb-formplugin",
                        new Object[]{cusProperty.getString("dimension.name")});
            } else {
                return ResManager.loadResFormat("%1 维度下已存在相同名称的自定义属性",
                        "CustomPropertyEditPlugin_6", "epm-eb-formplugin",
                        new Object[]{cusProperty.getString("dimension.name")});
            }
        }
        return "";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids  = e.getOperationResult().getSuccessPkIds();

        // Requires a Save operation that validated and produced at least one primary key; the
        // first key is sent to the parent as a string.
        if (e.getSource() instanceof Save && issuccess && ids.size() > 0) {
            //返回到父页面
            getView().returnDataToParent(String.valueOf(ids.get(0)));
            //关闭自身
            getView().close();
        }
    }

    @Override
    public Long getModelId() {
        // Read from the form's model field, which afterCreateNewData fills from the passed model
        // id.
        return IDUtils.toLong(((DynamicObject) getModel().getValue("model")).get("id"));
    }
}
