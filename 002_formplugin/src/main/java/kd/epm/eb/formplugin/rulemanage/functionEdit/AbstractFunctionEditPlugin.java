/*
 * Base for the dialogs that edit one rule function's parameters. It reaches the view, model and
 * page cache through the owning RuleFunctionEditPlugin, which must be set before any other call.
 * functionName picks the function's parameter items through FunctionItemEnum. initPage loads an
 * IRuleFunction's stored values into the form. Each field change runs dealPropertyChange and then
 * updateFunctionShow. save gathers the values, builds the function and returns it
 * Base64-serialized to the parent view. For F7TEXT items the model shows display text while the
 * page cache keeps the stored value under the item key. That cache, together with the "childIsFun"
 * flag, ties initPage to dealPageData and doSave.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.lang3.StringUtils;

public class AbstractFunctionEditPlugin {
    /**
     * Every view, model and cache getter dereferences this field, so setFormPlugin must run first.
     */
    private RuleFunctionEditPlugin formPlugin;


    /**
     * Must equal a RuleFunctionEnum constant name exactly, since RuleFunctionEnum.valueOf throws
     * IllegalArgumentException on anything else. It is also embedded in newly generated function
     * keys.
     */
    private String functionName;

    /**
     * Model field holding the function's display string. Subclasses write it and doSave reads it.
     */
    protected static final String functionResultKey="functionresult";


    public void propertyChange(PropertyChangedArgs e) {

       // State changes, such as clearing dependent fields, come first so that the rebuilt display
       // reflects them.
       dealPropertyChange(e);
       updateFunctionShow();
    }


    /**
     * Returns true when the change was handled, letting subclass overrides skip their own
     * handling. Only the tax-rate checkbox is handled here.
     */
    public boolean dealPropertyChange(PropertyChangedArgs e){

        String propName=e.getProperty().getName();
        if(propName.equals(FunctionItemEnum.TAXRATECHECK.getKey()))
        {
            boolean checked=(boolean)e.getChangeSet()[0].getNewValue();
            if(checked)
            {
                getFormView().setVisible(true, FunctionItemEnum.TAXRATE.getKey());
            }
            else
            {
                getFormView().setVisible(false, FunctionItemEnum.TAXRATE.getKey());
                // Unchecking stores 0. initPage re-checks the box only for a non-zero rate, so 0
                // round-trips as "unchecked".
                getDataModel().setValue(FunctionItemEnum.TAXRATE.getKey(),0);
            }
            return true;
        }
        return false;
    }

    public void initPage(IRuleFunction ruleFunction){

        // The items to load depend on functionName. Each item's stored value is looked up in the
        // function's value map by the item key.
        List<FunctionItemEnum> items=FunctionItemEnum.getItemByFunction(RuleFunctionEnum.valueOf(functionName));
        IDataModel dataModel=getDataModel();
        Map<String, Object> allVals=ruleFunction.getAllValues();
        // Only the presence of the key matters, not its value. It marks range and member values as
        // serialized nested functions. It is copied to the page cache so that doSave writes it
        // back.
        Boolean childIsFun=allVals.containsKey("childIsFun");
        if(childIsFun)
        {
            getPageCache().put("childIsFun", "true");
        }

        for(FunctionItemEnum item:items)
        {
            Object val=allVals.get(item.getKey());
            if(item.isCanInput())
            {
                // Read from the form's MODELID parameter; used by the single-member database
                // lookup below.
                long modelId=getModelId();

                FunctionItemTypeEnum type=item.getItemType();
                if(type==FunctionItemTypeEnum.F7TEXT)
                {
                    if(item==FunctionItemEnum.DIMEMBERRANGE)
                    {
                        if(childIsFun)
                        {
                            // A nested function shows its own display string while the cache keeps
                            // its JSON for saving; continue skips the plain-value handling.
                            RuleFunction childRuleFun=RuleFunctionFactory.fromJsonString((String) val);
                            dataModel.setValue(item.getKey(),childRuleFun.getFunctionShowStr());
                            getPageCache().put(item.getKey(),(String)val);
                            continue;
                        }
                        // Otherwise the value is a Base64-serialized list of MemberCondition.
                        // Conditions named A and B whose RangeEnum names are R1 and R2 display as
                        // "A.R1,B.R2", after setLength drops the trailing comma. An empty list
                        // sets neither the field nor the cache.
                        List<MemberCondition> membersRange=(List<MemberCondition>)SerializationUtils.deSerializeFromBase64((String)val);
                        if(!membersRange.isEmpty())
                        {
                            StringBuilder sb=new StringBuilder();
                            for(MemberCondition memberCondition:membersRange)
                            {
                                sb.append(memberCondition.getName());
                                sb.append('.');
                                // The range is stored as a string and parsed as an int; a
                                // non-numeric range throws NumberFormatException.
                                sb.append(RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange())).getName());
                                sb.append(',');
                            }
                            sb.setLength(sb.length()-1);
                            dataModel.setValue(item.getKey(),sb.toString());
                            getPageCache().put(item.getKey(),(String)val);
                        }

                    }
                    else if(item==FunctionItemEnum.RETURNPERIOD ||item==FunctionItemEnum.ACCOUNT)
                    {
                        // The value is a JSON FormulaMemberPojo. Both RETURNPERIOD and ACCOUNT
                        // display the name of its Account-dimension member.
                        FormulaMemberPojo formulaMemberInfo=SerializationUtils.fromJsonString((String) val,FormulaMemberPojo.class);
                        String accountMembName=formulaMemberInfo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber()).getName();
                        dataModel.setValue(item.getKey(),accountMembName);
                        getPageCache().put(item.getKey(),(String)val);
                    }
                    else if(item==FunctionItemEnum.DIMEMBER)
                    {
                        if(childIsFun)
                        {
                            RuleFunction childRuleFun=RuleFunctionFactory.fromJsonString((String) val);
                            dataModel.setValue(item.getKey(),childRuleFun.getFunctionShowStr());
                            getPageCache().put(item.getKey(),(String)val);
                            continue;
                        }
                        // Several member numbers are comma-separated and resolved through the
                        // model cache within the dimension from DIMENSIONLIST. Unknown numbers are
                        // skipped, so "M1,M2" with M2 missing displays only M1's name.
                        String dimMembNum=(String)val;
                        String dimNum=(String)allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                        if(dimMembNum.contains(","))
                        {
                            LinkedList<String> names= Lists.newLinkedList();
                            IModelCacheHelper modelCache=getModelCache();
                            for(String memberNum:dimMembNum.split(","))
                            {
                                Member member=modelCache.getMember(dimNum,memberNum);
                                if(member!=null)
                                {
                                    names.add(member.getName());
                                }
                            }
                            dataModel.setValue(FunctionItemEnum.DIMEMBER.getKey(),StringUtils.join(names,","));
                        }
                        else
                        {
                            // A single number is instead looked up by number, dimension number and
                            // model in the member table of that dimension's tree model.
                            String dimMembName=(String) CommonServiceHelper.getValueFromDB(SysDimensionEnum.getMemberTreemodelByNumber(dimNum), "name", "number,dimension.number,model", new Object[]{dimMembNum, dimNum, modelId});
                            dataModel.setValue(FunctionItemEnum.DIMEMBER.getKey(), dimMembName);
                        }
                        // The cache keeps the raw number or numbers, which dealPageData saves in
                        // place of the display names.
                        getPageCache().put(item.getKey(),(String)val);
                    }

                }
                else if(item== FunctionItemEnum.ATTRIBUTE)
                {
                    // The combo is filled for the stored dimension before the value is set, so the
                    // stored property number matches one of its items.
                    updatePropList((String)allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey()));
                    dataModel.setValue(item.getKey(),val);
                }
                else if(item== FunctionItemEnum.ATTRIBUTEVAL)
                {
                    MemberPropCache memberPropCache=MemberPropCacheService.getOrCreate(getModelId());
                    String dimNum=(String)allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                    String propNum=(String)allVals.get(FunctionItemEnum.ATTRIBUTE.getKey());
                    // The stored value is the property value's number. The F7 field needs its id,
                    // so it is resolved through the model's MemberPropCache.
                    CustomPropertyValue propertyValue= memberPropCache.getPropertyValue(dimNum,propNum,(String)val);
                    dataModel.setValue(item.getKey(),propertyValue.getId());
                }
                else
                {
                    dataModel.setValue(item.getKey(),val);
                    if(item==FunctionItemEnum.TAXRATE)
                    {
                        // compareTo ignores scale, so a stored 0.00 counts as zero and leaves the
                        // box unchecked.
                        if(((BigDecimal)val).compareTo(BigDecimal.ZERO)!=0)
                        {
                            dataModel.setValue(FunctionItemEnum.TAXRATECHECK.getKey(),true);
                            getFormView().setVisible(true, FunctionItemEnum.TAXRATE.getKey());
                        }
                    }
                }
            }
            else if(item.getItemType()== FunctionItemTypeEnum.ENTITY)
            {
                // The value is a JSON list of row maps from field name to value.
                List<Map<String,String>> allRowVals= SerializationUtils.fromJsonString((String)val,List.class);
                if(allRowVals.size()>1)
                {
                    // One row fewer than the stored maps is created before indices 0 to n-1 are
                    // written, so row 0 must already exist in the entry. For example, three maps
                    // add two rows.
                    dataModel.batchCreateNewEntryRow(item.getKey(),allRowVals.size()-1);
                }
                int rowIndex=0;
                for(Map<String,String> rowVal:allRowVals)
                {
                    for(Map.Entry<String,String> value:rowVal.entrySet())
                    {
                        dataModel.setValue(value.getKey(),value.getValue(),rowIndex);
                    }
                    rowIndex++;
                }
            }
        }
        // Rebuilds the display once, after every field has been loaded.
        updateFunctionShow();
    }


    /**
     * Collects values by item type in the format initPage reads back. Plain types are taken only
     * for input items, while F7 items are always taken as the selected object's number, or null
     * when empty. F7TEXT items come from the page cache rather than the model's display text.
     * Types not listed in the switch are left out of the map.
     */
    public Map<String, Object> dealPageData() {

        Map<String, Object> allVal=new HashMap<>(16);
        List<FunctionItemEnum> items=FunctionItemEnum.getItemByFunction(RuleFunctionEnum.valueOf(functionName));
        for(FunctionItemEnum itemEnum:items)
        {
            switch (itemEnum.getItemType())
            {
                case TEXT:
                case NUMBER:
                case DECIMAL:
                case LIST:
                    if(itemEnum.isCanInput())
                    {
                        allVal.put(itemEnum.getKey(),getValFromDataModel(itemEnum.getKey(),null));
                    }
                    break;
                case F7:
                    allVal.put(itemEnum.getKey(),getValFromDataModel(itemEnum.getKey(),"number"));
                    break;
                case F7TEXT:
                    allVal.put(itemEnum.getKey(),getPageCache().get(itemEnum.getKey()));
                    break;
                case ENTITY:
                    // Only RETURNCYCLE and RETURNSCALE are saved per row, as strings, in the same
                    // JSON list-of-maps format that initPage expands.
                    DynamicObjectCollection rows=getDataModel().getEntryEntity(itemEnum.getKey());
                    List<Map<String,String>> rowVals=new ArrayList<>(rows.size());
                    for(DynamicObject row:rows)
                    {
                        Map<String,String> vals=new HashMap<>(16);
                        vals.put(FunctionItemEnum.RETURNCYCLE.getKey(),row.getString(FunctionItemEnum.RETURNCYCLE.getKey()));
                        vals.put(FunctionItemEnum.RETURNSCALE.getKey(),row.getString(FunctionItemEnum.RETURNSCALE.getKey()));
                        rowVals.add(vals);
                    }
                    allVal.put(itemEnum.getKey(), SerializationUtils.toJsonString(rowVals));
                    break;
            }
        }
        return allVal;
    }

     boolean dealCheckData(){
        // Gate for save. The base always allows saving, and subclasses may override it to block
        // it.
        return true;
    }

    /**
     * Empty in the base. Subclasses build the display string into functionResultKey.
     */
    public void updateFunctionShow() {
    }

    public void updatePropList(String newDimNum){

        ComboEdit propList=(ComboEdit)getFormView().getControl(FunctionItemEnum.ATTRIBUTE.getKey());
        QFBuilder qb=new QFBuilder();
        qb.add("model","=",getModelId());
        qb.add("dimension.number","=",newDimNum);
        List<ComboItem> itemList=new ArrayList<>(16);
        // Lists the model's custom properties for the given dimension number in dseq order. Each
        // combo item shows the name and carries the number as its value, and the combo's items are
        // replaced wholesale.
        DataSet dataSet = QueryServiceHelper.queryDataSet("", "eb_customproperty","number,name" ,qb.toArrays(),"dseq");
        for(Row prop:dataSet)
        {
            itemList.add(new ComboItem(
                    new LocaleString(prop.getString("name")),
                    prop.getString("number")));
        }
        propList.setComboItems(itemList);
    }

    public void save(){

        if(dealCheckData())
        {
            doSave();
        }
    }


    public void doSave(){
        Map<String,Object> allVals=dealPageData();
        if(allVals!=null)
        {
            String childIsFun = getPageCache().get("childIsFun");
            // Carried over only when non-empty, so the next initPage still decodes range and
            // member values as nested functions.
            if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(childIsFun))
            {
                allVals.put("childIsFun", childIsFun);
            }
            // An existing key is kept when editing. A new function gets "F`<functionName>`<global
            // id>", for example "F`Count`" followed by a generated long.
            String functionKey=getFormPlugin().getFunctionKey();
            if(functionKey==null)
            {
                functionKey="F`"+getFunctionName()+"`"+DB.genGlobalLongId();
            }
            IRuleFunction ruleFunction=RuleFunctionFactory.getFunction(functionKey,null,getFunctionName());
            // The gathered values are added to the new function's value map, and the show string
            // comes from the result field.
            ruleFunction.getAllValues().putAll(allVals);
            ruleFunction.setFunctionShowStr((String)getValFromDataModel(functionResultKey,null));
            // The parent receives the function Base64-serialized, then the dialog closes.
            getFormView().returnDataToParent(SerializationUtils.serializeToBase64(ruleFunction));
            getFormView().close();
        }
    }


    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    /**
     *
     * @param propName 传入字段名 如果字段是f7，则必填f7取名字的字段名
     */
    public  <T> T getValFromDataModel(String key,String propName)
    {
        IDataModel dataModel=getDataModel();
        Object val=null;
        // Without propName the raw model value is returned. With propName the field must hold a
        // DynamicObject, and an empty field yields null. The unchecked cast to T fails only at the
        // caller's assignment if the type is wrong.
        if(propName==null)
        {
            val=dataModel.getValue(key);
        }
        else
        {
            DynamicObject f7Val=(DynamicObject) dataModel.getValue(key);
            if(f7Val!=null)
            {
                val=f7Val.get(propName);
            }
        }
        return (T) val;
    }

    public RuleFunctionEditPlugin getFormPlugin() {
        return formPlugin;
    }

    public void setFormPlugin(RuleFunctionEditPlugin formPlugin) {
        this.formPlugin = formPlugin;
    }

    public IModelCacheHelper getModelCache(){
        return ModelCacheContext.getOrCreate(getModelId());
    }

    public long getModelId(){
        // Unboxing throws NullPointerException when the MODELID parameter is absent.
        return (Long) getFormView().getFormShowParameter().getCustomParam("MODELID");
    }

    public IFormView getFormView(){
        return formPlugin.getView();
    }

    public IDataModel getDataModel(){
        return formPlugin.getView().getModel();
    }

    List<Dimension> getDimensinoListCache(){

        // The dimension list is kept Base64-serialized under the DIMENSIONLIST key. When no entry
        // is cached, a new empty list is returned.
        String cacheStr=getPageCache().get(FunctionItemEnum.DIMENSIONLIST.getKey());
        List<Dimension> dimInfos;
        if(cacheStr==null)
        {
            dimInfos=new ArrayList<>(16);
        }
        else
        {
            dimInfos=(List<Dimension>)SerializationUtils.deSerializeFromBase64(cacheStr);
        }
        return dimInfos;
    }

    public IPageCache getPageCache(){
        return formPlugin.getPageCache();
    }
}
