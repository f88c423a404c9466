/*
 * Runs the dialog that picks a template's base year, data type and version variables within one
 * model. On new data, each basedata field is filled by parsing the "varbaseforeb" parameter and
 * looking up the member by number in the model given by "modleid". The F7 pickers are limited to
 * that same model, and the year picker only lists numbers starting with "FY". Every button click
 * sends a string back to the parent and closes the dialog.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.template.TemplateSetBaseVarForEB;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class BgTemplateSetBaseYearPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
	private static final String CONTROL_YEAR="year";
	private static final String CONTROL_TYPE="datatype";
	private static final String CONTROL_VERSION="version";
	private static final String CONTROL_BNOK="btnok";
	private static final String CONTROL_BTNCANCEL="btncancel";
	private static final String CONTROL_BTNCLEAR="btnclear";
	private static final String REF_MODELID="modleid";
	private static final String BASEYEARVAR="varbaseforeb";
	private static final String FY_PREFIX="FY";
	protected static final String CON_CELLVALUE_SPLITKEY = ";";
	
	private static final String DIMTYPE_YEAR=SysDimensionEnum.Year.getNumber();
   	private static final String DIMTYPE_TYPE=SysDimensionEnum.DataType.getNumber();
   	private static final String DIMTYPE_VERSION=SysDimensionEnum.Version.getNumber();
	/**
	 * Each F7 listener is attached only if its field exists on the form, so a layout missing a
	 * field does not fail.
	 */
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(CONTROL_BNOK,CONTROL_BTNCANCEL,CONTROL_BTNCLEAR);
        BasedataEdit base=(BasedataEdit)this.getControl(CONTROL_YEAR);   
        if(base!=null)
        	base.addBeforeF7SelectListener(this);
        BasedataEdit typeEdit=(BasedataEdit)this.getControl(CONTROL_TYPE);
        if(typeEdit!=null)
        	typeEdit.addBeforeF7SelectListener(this);
        BasedataEdit versionEdit=(BasedataEdit)this.getControl(CONTROL_VERSION);
        if(versionEdit!=null)
        	versionEdit.addBeforeF7SelectListener(this);
	}
	
	/**
	 * Localized help text shown in the text area when the dialog opens.
	 */
	private String getReturnName() {
		return ResManager.loadKDString("编制预算模板时，设置了基准财年，将表示该模板支持财年变量，预算编制时将通过具体财年替换模板中的变量，具体变量样式可以查看成员组合页签。 例：样表中有 2018年、2019年、2020年、2021年，当前基准财年是2019年，则财年变量替换后为：@Y-1，@Y，@Y+1，@Y+2，样式中的@Y将会在编制时，用具体的财年替换。",
				"BgTemplateSetBaseYearPlugin_0", "epm-eb-formplugin", new Object[0]);
	}
	public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化控件值
        setVarBaseValue(DIMTYPE_YEAR,"epm_yearmembertree","FY");
        setVarBaseValue(DIMTYPE_TYPE,"eb_datetypemembertree","");
        setVarBaseValue(DIMTYPE_VERSION,"epm_versionmembertree","");
        this.getModel().setValue("textareafield",getReturnName());
        this.getModel().setValue("textfield",ResManager.loadKDString("说明实例：", "BgTemplateSetBaseYearPlugin_1", "epm-eb-formplugin", new Object[0])); 
    }

	/**
	 * The field key is the lower-cased dimension number. The field is refreshed even when nothing
	 * was parsed or found, so it then shows its existing value.
	 */
	private void setVarBaseValue(String strControlName,String FormID,String preFix) {
		String strVarBase=TemplateSetBaseVarForEB.getVarBaseValueFromString(strControlName,(String)this.getView().getFormShowParameter().getCustomParam(BASEYEARVAR));
		if(strVarBase!=null && strVarBase.length()>0) {
	        DynamicObject dy=getBaseVarDy(FormID,preFix+strVarBase);   
	        if(dy!=null) {
	        	 getModel().setValue(strControlName.toLowerCase(), dy.get("id"));
	        }
		}
		this.getView().updateView(strControlName.toLowerCase());
	}
	
	/**
	 * Returns null without querying when the dialog has no "modleid" parameter. Otherwise it
	 * returns the single id and number row with that exact number in that model.
	 */
	private DynamicObject getBaseVarDy(String formID,String sNumber){
		if(this.getView().getFormShowParameter().getCustomParam(REF_MODELID)!=null) {
			Long modelID=(Long)this.getView().getFormShowParameter().getCustomParam(REF_MODELID);
	        QFilter[] filters = { new QFilter("model.id", "=", modelID),new QFilter("number", "=", sNumber)};
	        return QueryServiceHelper.queryOne(formID,"id,number", filters);
		}
		return null;
	
	}
	
	/**
	 * OK maps to 1 and clear to 2; cancel or any other key stays 0, for which getCallBackValue
	 * returns null. The dialog closes in every case.
	 */
	public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey().toLowerCase();
        int iReturn=0;
        switch(key) {
        	case CONTROL_BNOK:
        		iReturn=1;break;
        	case CONTROL_BTNCLEAR:
        		iReturn=2;break;
        }
        this.getView().returnDataToParent(getCallBackValue(iReturn));
        this.getView().close();
    }
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		if(this.getView().getFormShowParameter().getCustomParam(REF_MODELID)!=null) {
			
			Long modelID=(Long)this.getView().getFormShowParameter().getCustomParam(REF_MODELID);
			ListShowParameter listShowParameter=(ListShowParameter)e.getFormShowParameter();   
			List <QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
			//增加过滤条件
			QFilter qf=new QFilter("model.id","=",modelID);
			String key = e.getProperty().getName();
			if(CONTROL_YEAR.equals(key))
				qf.and(new QFilter("number","like",FY_PREFIX+ "%"));
			if(filters!=null )
				filters.add(qf);
			else {
				ArrayList<QFilter> newFilters = new ArrayList<>();
				newFilters.add(qf);
				listShowParameter.getListFilterParameter().setQFilters(newFilters);
			}
		}
		
	}

	@Override
	public Long getModelId() {
		return (Long)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
	}
	
	/**
	 * OK builds "dim:value" parts, using the year name passed through
	 * TemplateSetBaseVarForEB.doYearValue and the type and version numbers. Year and type each end
	 * with ";" and version does not. For example, a year plus type T1 with no version gives
	 * "<year>:<value>;<type>:T1;". Clear returns "" and any other code returns null.
	 */
	protected String getCallBackValue(int iReturn) {
		switch(iReturn) {
			case 1:
				Object year=this.getModel().getValue(CONTROL_YEAR);
	    		Object type=this.getModel().getValue(CONTROL_TYPE);
	    		Object version=this.getModel().getValue(CONTROL_VERSION);
	    		String strYearName=year==null ? "" : DIMTYPE_YEAR+":"+TemplateSetBaseVarForEB.doYearValue(((DynamicObject)year).getString("name"))+CON_CELLVALUE_SPLITKEY;
	    		String  strType=type==null ? "" : DIMTYPE_TYPE+":"+((DynamicObject)type).getString("number")+CON_CELLVALUE_SPLITKEY;
	    		String strversion=version==null ? "" : DIMTYPE_VERSION+":"+((DynamicObject)version).getString("number");
	    		return strYearName+strType+strversion;
			case 2:
				return "";
		
		}
		return null;			
	}
}
