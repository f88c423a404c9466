/*
 * Specialises the inherited rule-function editor for a function nested inside a parent function.
 * The type combo is narrowed to the Relation type and locked. The function list holds the
 * functions that belong to the "parentFunName" form parameter. The dimension combo is reduced to
 * the single "parentFunDim" dimension. When a serialized function arrives in "functionInfo", its
 * row is selected and the inherited edit plugin is initialised from it; otherwise the first listed
 * function drives the edit panel.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionTypeEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.rulemanage.functionEdit.RuleFunctionEditPlugin;

public class RelationRuleFunctionEditPlugin extends RuleFunctionEditPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs after the inherited setup, so the type combo ends up read-only whatever that setup
        // left enabled.
        this.getView().setEnable(false, "functiontype");
    }

    @Override
    protected void updateFunTypeList() {

        ComboEdit itemc = (ComboEdit) this.getControl("functiontype");
        List<ComboItem> com = new ArrayList<>(16);
        // A single item, so Relation is the only type the combo can show.
        com.add(new ComboItem(new LocaleString(RuleFunctionTypeEnum.Relation.getName()), RuleFunctionTypeEnum.Relation.getKey()));
        itemc.setComboItems(com);
        getModel().setValue("functiontype", RuleFunctionTypeEnum.Relation.getKey());
        // Also stored as a show-parameter custom param, so later reads of "functionType" see
        // Relation rather than an earlier value.
        getView().getFormShowParameter().setCustomParam("functionType", RuleFunctionTypeEnum.Relation.getKey());
    }

    @Override
    protected void initFunctionList() {
        String parentFunName = (String) getCustomFormParam("parentFunName");
        // The result may be null or empty; in that case no rows are built and nothing is selected.
        List<RuleFunctionEnum> functionEnumList = RuleFunctionEnum.getFunctionsByParentFunName(parentFunName);


        IDataModel dataModel = this.getModel();

        // Clears existing rows first, so running the initialisation again does not append a second
        // copy of the list.
        dataModel.deleteEntryData("entryentity");

        IRuleFunction ruleFunction = null;
        String functionInfo = (String) getView().getFormShowParameter().getCustomParam("functionInfo");
        if(StringUtils.isNotEmpty(functionInfo)){
            // The parameter holds a Base64-serialized IRuleFunction; when it is absent,
            // ruleFunction stays null and the first listed function is shown.
            ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64(functionInfo);
        }
        if(functionEnumList != null && functionEnumList.size() > 0) {
            dataModel.batchCreateNewEntryRow("entryentity", functionEnumList.size());

            //默认选中状态
            int rowIndex = 0, selectRowIndex = 0;
            // Rows are matched by name. For the list [A, B, C] with a saved function B,
            // selectRowIndex becomes 1. With no match it stays 0, and if names repeat the last
            // match wins.
            for(RuleFunctionEnum functionEnum : functionEnumList){
                if(ruleFunction != null){
                    if(functionEnum.getName().equals(ruleFunction.getFunctionName())){
                        //记录当前行的索引
                        selectRowIndex = rowIndex;
                    }
                }
                dataModel.setValue("functionname", functionEnum.getName(), rowIndex++);
            }
            EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
            entryGrid.selectRows(selectRowIndex);

            if(ruleFunction == null) {
                String firstFunName = functionEnumList.get(0).getName();
                doAfterFunctionSelectChange(firstFunName);
            }else{
                // The panel follows the saved function's own name, not the name in the selected
                // row.
                doAfterFunctionSelectChange(ruleFunction.getFunctionName());
            }

            // Records which row was selected so the rest of the inherited editor can read it back.
            getOrSetSelectFunctionRowAfterInit(selectRowIndex);
        }

        //清空之前的搜索记录
        getOrCacheSearchStr("");
        // Resets the stored search row index together with the cached search text.
        getOrSetSearchRowIndex(-2);


        if(ruleFunction != null){
            // Runs after the list and panel are built, so the saved function's values land on the
            // panel chosen above.
            getFunctionEditPlugin().initPage(ruleFunction);
            this.getView().setEnable(false, "functiontype");
        }
    }

    @Override
    protected void doAfterFunctionSelectChange(String functionName) {
        super.doAfterFunctionSelectChange(functionName);
        String parentFunDim = (String) getCustomFormParam("parentFunDim");
        // Set after the super call, which overrides any dimension value the base logic chose.
        getModel().setValue(FunctionItemEnum.DIMENSIONLIST.getKey(), parentFunDim);

        // Only the Attribute function needs the parent dimension's property list loaded.
        if(RuleFunctionEnum.Attribute.getName().equals(functionName)){
            getFunctionEditPlugin().updatePropList(parentFunDim);
        }
    }

    @Override
    protected void initDimensionList2() {
        // Both dimension hooks share one implementation, so either path ends with the same locked
        // single-dimension combo.
        initDimensionList();
    }

    @Override
    protected void initDimensionList() {
        String parentFunDim = (String) getCustomFormParam("parentFunDim");

        ComboEdit dimList = (ComboEdit) this.getControl(FunctionItemEnum.DIMENSIONLIST.getKey());

        List<ComboItem> itemList = new ArrayList<>(8);
        IModelCacheHelper modelCache = getIModelCacheHelper();
        // The combo gets exactly one item, the parent dimension; its number becomes the value, and
        // the field is then disabled.
        Dimension dimension = modelCache.getDimension(parentFunDim);
        itemList.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
        dimList.setComboItems(itemList);
        getModel().setValue(FunctionItemEnum.DIMENSIONLIST.getKey(), dimension.getNumber());

        this.getView().setEnable(false, FunctionItemEnum.DIMENSIONLIST.getKey());
    }
}
