/*
 * Registers one base data entity from a form. The user picks it in the basedatafield F7, which
 * beforeF7Select narrows to entities of modeltype BaseFormModel. Clicking save checks that the
 * chosen number is not already registered and that it can be queried as an entity. A new
 * eb_registmappingbill record holding the number and name is then saved in a transaction. After
 * that the parent is refreshed, "success" is returned and the form closes.
 */
package kd.epm.eb.formplugin.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class MappingReigstPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

	/**
	 * Key of the F7 control on this form and also the property name on the saved record.
	 */
	private static final String BASEDATAFIELD = "basedatafield";
	
    private static final String BASENAME = "basename";
	
    private static final String MODELTYPE = "modeltype";

    private static final String SAVE = "save";
	
	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The F7 listener lets beforeF7Select narrow the lookup; the click listener routes the
		// save control to click.
		BasedataEdit basedataEdit = this.getView().getControl(BASEDATAFIELD);
		basedataEdit.addBeforeF7SelectListener(this);
		addClickListeners(SAVE);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
            case SAVE:
                saveData();
                break;
            default:
                break;
		}
	}
	/*
	 * 保存注册信息
	 */
	private void saveData() {
		// Without a selected base data value, clicking save does nothing.
		if (getModel().getValue(BASEDATAFIELD) != null) {
			// A duplicate only produces a tip and the form stays open; nothing is thrown.
			if (QueryServiceHelper.exists("eb_registmappingbill", new QFilter[] {new QFilter("BASEDATAFIELD", "=", ((DynamicObject)this.getModel().getValue(BASEDATAFIELD)).getString("number") )})) {
				this.getView().showTipNotification(ResManager.loadKDString("该单据已存在", "MappingReigstPlugin_0", "epm-eb-formplugin"));
			}else {
				try {
					// The probe result is discarded. Only an exception stops the save here, so an
					// entity with no rows can still be registered.
					QueryServiceHelper.query(((DynamicObject)this.getModel().getValue(BASEDATAFIELD)).getString("number"), "id", new QFilter[]{new QFilter("1", "=", 1)}, "", 1);
				} catch (Exception ex) {
					throw new KDBizException(ResManager.loadKDString("不存在表或者视图，请联系管理员修改", "MappingReigstPlugin_2", "epm-eb-formplugin"));
				}
				DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_registmappingbill");
				// Stores the chosen entity's number and name, matching what the list plugin's
				// delete check reads back.
				dynamicObject.set(BASEDATAFIELD,((DynamicObject)this.getModel().getValue(BASEDATAFIELD)).get("number"));
				dynamicObject.set(BASENAME,((DynamicObject)this.getModel().getValue(BASEDATAFIELD)).get("name"));
				// A failed save is rolled back, logged as a failure and rethrown as a business
				// exception.
				try (TXHandle tx = TX.required()) {	
					try {
						SaveServiceHelper.save(new DynamicObject[]{ dynamicObject });
						writeLog(ResManager.loadKDString("保存", "MappingReigstPlugin_3", "epm-eb-formplugin"),	ResManager.loadKDString("保存成功", "MappingReigstPlugin_4", "epm-eb-formplugin"));
						this.getView().getParentView().updateView();
						this.getView().returnDataToParent("success");
						this.getView().close();
					} catch (Exception e) {
						tx.markRollback();
						writeLog(ResManager.loadKDString("保存", "MappingReigstPlugin_3", "epm-eb-formplugin"),ResManager.loadKDString("保存失败", "MappingReigstPlugin_5", "epm-eb-formplugin"));
						throw new KDBizException(ResManager.loadKDString("保存失败", "MappingReigstPlugin_5", "epm-eb-formplugin"));
					}
				}
				
			}
		}
		
	}

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String  f7Key =  evt.getProperty().getName();
        if(BASEDATAFIELD.equals(f7Key)){
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // Filters already on the control are kept and the modeltype filter is added to them;
            // if the control has none, a new list is used.
            List<QFilter> qFilterList =  ((BasedataEdit)getControl(BASEDATAFIELD)).getQFilters();
            if(qFilterList == null){
                qFilterList = new ArrayList<QFilter>(16);
            }
            QFilter qcf = new QFilter(MODELTYPE,"=","BaseFormModel");
            List<QFilter> modelQFilters = new ArrayList<QFilter>(16);
            modelQFilters.add(qcf);
            qFilterList.addAll(modelQFilters);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
        }
    }
	
	/**
	 *写日志
	 */
	@Override
	public void writeLog(String opName,String opDescription) {
		OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), opName, opDescription);
	}
}
