/*
 * Batch-creates year offset period variables from a comma-separated list typed into the dialog.
 * afterCreateNewData fills the model, dimension and optional group type from the caller's custom
 * parameters and loads three help texts. Clicking btnok runs handleSaveVariable, which validates
 * each distinct offset, derives a code and name, and checks the database for that code. It then
 * collects a year record plus the half-year, quarter and month subtree that
 * VariableUtils.setChildrens adds. Records are saved in one call only after every offset passes,
 * and only then does the dialog close with a success notice on the parent view.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 批量新增偏移变量
 */
public class MultiVariableAddPlugin extends AbstractFormPlugin implements ClickListener {

    private static final Log log = LogFactory.getLog(MultiVariableAddPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so click normally sees no other key and its default branch
        // ignores anything else.
        addClickListeners("btnok");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // handleSaveVariable and getModelId later read the id of both fields, so the caller is
        // expected to pass model and dimension as custom parameters.
        this.getModel().setValue("model", formShowParameter.getCustomParam("model"));
        this.getModel().setValue("dimension", formShowParameter.getCustomParam("dimension"));
        String grouptype = (String) formShowParameter.getCustomParam("grouptype");
        // A group type supplied by the caller is shown and locked, otherwise the field stays
        // editable; saved records get grouptype 2 in either case.
        if (StringUtils.isNotEmpty(grouptype)) {
            this.getModel().setValue("grouptype",grouptype);
            this.getView().setEnable(Boolean.FALSE,"grouptype");
        }
        this.getModel().setValue("textfield1", ResManager.loadKDString("1.输入[-100~100]的整数，成员间以\",\"隔开，如-2,-1,2；",
                "MultiVariableAddPlugin_7", "epm-eb-formplugin"));
        this.getModel().setValue("textfield2", ResManager.loadKDString("2.新增变量后将生成以@BaseY为基准年的偏移变量，在预算模板、业务规则选择期间变量可选择年变量对应偏移变量的下级成员；",
                "MultiVariableAddPlugin_8", "epm-eb-formplugin"));
        this.getModel().setValue("textfield3", ResManager.loadKDString("3.业务规则使用年变量后，需在业务规则变量赋值界面对基准年@BaseY进行赋值。",
                "MultiVariableAddPlugin_9", "epm-eb-formplugin"));
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // 这里确定了button控件的标识
        switch (key) {
            case "btnok":
                // A false result means a tip has already been shown and nothing was saved, so the
                // dialog stays open for correction.
                if (handleSaveVariable()) {
                    getView().getParentView().showSuccessNotification(
                            ResManager.loadKDString("保存成功。", "DimensionRelationListPlugin_12", "epm-eb-formplugin"));
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    private boolean handleSaveVariable() {
        String offsetrange = (String) this.getModel().getValue("offsetrange");
        if (StringUtils.isEmpty(offsetrange)) {
            this.getView().showTipNotification(ResManager.loadKDString("偏移范围不能为空", "MultiVariableAddPlugin_5", "epm-eb-formplugin"));
            return false;
        }
        String[] offsetArray = offsetrange.split(",");
        List<String> offsetList = Arrays.asList(offsetArray).stream().distinct().collect(Collectors.toList());
        // Collects year records and their subtrees across all offsets; nothing reaches the
        // database until the loop ends, so any failing member aborts the whole batch.
        Set<DynamicObject> saves = new HashSet<>(offsetArray.length);
        for (String offsetString : offsetList) {
            // Members containing letters or other symbols stop the batch with a tip; text that
            // passes still has to parse as an int below.
            if (!Pattern.matches("^[0-9]*|-[0-9]*$", offsetString)) {
                this.getView().showTipNotification(ResManager.loadKDString("偏移量不能录入除数值及“,”以外的字符或文字", "MultiVariableAddPlugin_4", "epm-eb-formplugin"));
                return false;
            }
            Integer offset = null;
            try {
                // Digits beyond the int range throw here and are reported as outside the allowed
                // range.
                offset = Integer.valueOf(offsetString);
            } catch (NumberFormatException e) {
                log.info("number数据转换异常：%s", offsetString);
                this.getView().showTipNotification(ResManager.loadKDString("超出数值范围[-100~100]", "MultiVariableAddPlugin_3", "epm-eb-formplugin"));
                return false;
            }

            // Offsets 0 and 1 are rejected as already existing without any database lookup.
            if (offset == 1 || offset == 0) {
                this.getView().showTipNotification(ResManager.loadResFormat("偏移量“%1”已存在，不能重复新增", "MultiVariableAddPlugin_6", "epm-eb-formplugin", offset));
                return false;
            }
            String number = "";
            StringBuilder name = new StringBuilder();
            // Offsets in [-100,100] map to a code padded to two digits: 3 becomes @NextY03, 25
            // becomes @NextY25, -7 becomes @LastY07 and -12 becomes @LastY12. The name joins the
            // forward or backward text, the absolute value and the year text, and values beyond
            // ±100 fall to the else branch.
            if (offset > 0 && offset < 10) {
                number = "@NextY" + "0" + offset;
                name.append(ResManager.loadKDString("向后偏移", "MultiVariableAddPlugin_0", "epm-eb-formplugin")).append(offset).append(ResManager.loadKDString("年", "MultiVariableAddPlugin_2", "epm-eb-formplugin"));
            } else if (offset >= 10 && offset <= 100) {
                number = "@NextY" + offset;
                name.append(ResManager.loadKDString("向后偏移", "MultiVariableAddPlugin_0", "epm-eb-formplugin")).append(offset).append(ResManager.loadKDString("年", "MultiVariableAddPlugin_2", "epm-eb-formplugin"));
            } else if (offset > -10 && offset < 0) {
                number = "@LastY" + "0" + Math.abs(offset);
                name.append(ResManager.loadKDString("向前偏移", "MultiVariableAddPlugin_1", "epm-eb-formplugin")).append(Math.abs(offset)).append(ResManager.loadKDString("年", "MultiVariableAddPlugin_2", "epm-eb-formplugin"));
            } else if (offset >= -100 && offset <= -10) {
                number = "@LastY" + Math.abs(offset);
                name.append(ResManager.loadKDString("向前偏移", "MultiVariableAddPlugin_1", "epm-eb-formplugin")).append(Math.abs(offset)).append(ResManager.loadKDString("年", "MultiVariableAddPlugin_2", "epm-eb-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("超出数值范围[-100~100]", "MultiVariableAddPlugin_3", "epm-eb-formplugin"));
                return false;
            }
            DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
            // Stops the batch if the derived code already exists for this model and dimension, so
            // an offset created earlier cannot be added twice.
            if (checkVariable(dimension.getLong("id"), number)) {
                log.info("编码：%s已存在，跳过");
                this.getView().showTipNotification(ResManager.loadResFormat("偏移量“%1”已存在，不能重复新增", "MultiVariableAddPlugin_6", "epm-eb-formplugin", offset));
                return false;
            }
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_periodvariable");
            long id = GlobalIdUtil.genGlobalLongId();
            // The fresh global id is also handed to setChildrens as the parent of this year's
            // half-year records; periodtype is 0 here, against 1, 2 and 3 for the half-year,
            // quarter and month records built in VariableUtils.
            object.set("id", id);
            object.set("number", number);
            object.set("name", name.toString());
            object.set("dimension", dimension.getLong("id"));
            object.set("periodtype", 0);
            object.set("grouptype", 2);
            object.set("offset", offset);
            object.set("createtime", new Date(System.currentTimeMillis()));
            object.set("creater", getUserId());
            object.set("model", this.getModel().getValue("model"));
            object.set("parentid", '0');
            saves.add(object);
            // Adds the HF1 and HF2 branches with their quarters and months under this year record;
            // a half whose code is already stored is skipped instead of failing the batch.
            VariableUtils.setChildrens(number, name.toString(), dimension.getString("id"), 0, saves, getModelId(), getUserId(), id);
        }
        // One save call covers every collected record, year and subtree together.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[saves.size()]));
        return true;
    }


    /**
     * Existence is scoped by model, dimension and number, so the same code may exist under another
     * dimension.
     */
    private Boolean checkVariable(Long dimensionId, String number) {
        return QueryServiceHelper.exists("eb_periodvariable",
                new QFilter("model", "=", getModelId()).and("dimension", "=", dimensionId).and("number", "=", number).toArray());
    }


    @Override
    public Long getModelId() {
        // Overrides the base lookup to read the model from this dialog's own field, filled in
        // afterCreateNewData; checkVariable and the child records both use this id.
        DynamicObject modelDoj = (DynamicObject) this.getModel().getValue("model");
        return modelDoj.getLong("id");
    }
}
