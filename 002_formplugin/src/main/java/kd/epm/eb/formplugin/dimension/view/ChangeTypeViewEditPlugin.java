/*
 * Backs the form that creates or edits one dimension view. On open it reads the model, dimension
 * and optional view ids from the show parameters into the page cache; for an existing view it
 * fills number, name and description and locks the number. On confirm it checks the number's
 * format, then its uniqueness within the same model and dimension, then saves the view as a root
 * record and closes the form. The page cache carries the ids from the create event to the click
 * handler and to getModelId, which returns 0 until the model id has been cached.
 */
package kd.epm.eb.formplugin.dimension.view;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 类型转换维度视图编辑页插件
 */
public class ChangeTypeViewEditPlugin extends AbstractFormPlugin {

	private static final String BTN_SURE = "btnsure";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView view = this.getView();
        Long model = IDUtils.toLong(view.getFormShowParameter().getCustomParam("model"));
        Long dimensionId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("dimensionId"));
        Long viewId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("viewId"));
        // An early return here skips the page-cache writes below, so model and dimensionId stay
        // uncached for the rest of the form's life.
        if (IDUtils.isNull(model)) {
        	view.showTipNotification(ResManager.loadKDString("加载体系失败", "ChangeTypeViewEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (IDUtils.isNull(dimensionId)) {
        	view.showTipNotification(ResManager.loadKDString("加载维度失败", "ChangeTypeViewEditPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // A view id is passed only when an existing view is opened, so its presence is what
        // switches the form into edit mode.
        if(IDUtils.isNotNull(viewId)) {
        	getPageCache().put("viewId", viewId.toString());
        	loadPageValue(viewId);
        	getPageCache().put("option", "edit");
        }
        // The dimension field is filled here because checkNumberExist and saveView both read it
        // back from the data model as a DynamicObject.
        getModel().setValue("dimension", dimensionId);
        getPageCache().put("model", model.toString());
        getPageCache().put("dimensionId", dimensionId.toString());
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if(BTN_SURE.equals(key)) {
			// The cached view id is null for a new view, which is how saveView tells an insert
			// from an update.
			String viewId = getPageCache().get("viewId");
			String number = (String) this.getModel().getValue("number");
    		// The format check runs first, so a malformed number never reaches the uniqueness
    		// query.
    		if (!CheckStringsUtil.checkAllowNumStart(number)){
                this.getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字和半角字母，请修改后重试", "ChangeTypeViewEditPlugin_2", "epm-eb-formplugin", new Object[0]),5000);
                return;
            }
    		// 校验编码是否重复
    		if(this.checkNumberExist(number)) {
    			this.getView().showTipNotification(ResManager.loadKDString("已存在此编码的维度视图，请修改后重试", "ChangeTypeViewEditPlugin_3", "epm-eb-formplugin", new Object[0]));
                return;
    		}
			this.saveView(viewId);
			this.getView().close();
		}
	}
	/**
     * 判断同体系同维度下维度视图编码是否已存在
     */
    private boolean checkNumberExist(String number){
    	String modelId =getPageCache().get("model");
        String id = getPageCache().get("viewId");
    	DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
		// Uniqueness is scoped to model plus dimension, so the same number may exist under another
		// dimension or model.
		QFilter modelQf = new QFilter("model", "=", Convert.toLong(modelId));
		QFilter numberQf = new QFilter("number", "=", number);
		QFilter dimQf = new QFilter("dimension", "=", dimension.get("id"));
		// When editing, the view's own id is excluded; for example, keeping number V01 on view 123
		// only counts as a duplicate if some other id already has V01.
		if(StringUtils.isNotEmpty(id)) {
			numberQf.and(new QFilter("id", "!=", Convert.toLong(id)));
		}
		return QueryServiceHelper.exists("eb_dimensionview", new QFilter[]{modelQf,numberQf,dimQf});
    }
    /**
     * 保存
     */
    protected void saveView(String id) {
        DynamicObject view= null;
        IDataModel dataModel = this.getModel();
        // On insert a new global id is generated and cached, and the creation fields are written
        // only here, so an edit keeps its original creator and creation date.
        if(StringUtils.isEmpty(id)){ // 新增
            id = String.valueOf(GlobalIdUtil.genGlobalLongId()) ;
            getPageCache().put("viewId", id);
        	view = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
        	view.set("id", id);
        	view.set("source", 0);
        	view.set("creater",UserUtils.getUserId());
        	view.set("createdate",TimeServiceHelper.now());
        } else {
        	view = BusinessDataServiceHelper.loadSingle(id, "eb_dimensionview");
        }
        // The dimension check comes after the record is created or loaded, so a missing dimension
        // returns without saving anything.
        Long userId = UserUtils.getUserId();
        String number = (String) dataModel.getValue("number");
        String description = (String) dataModel.getValue("description");
        DynamicObject dimension = (DynamicObject) dataModel.getValue("dimension");
        if(dimension == null) {
        	this.getView().showTipNotification(ResManager.loadKDString("维度不存在", "ChangeTypeViewEditPlugin_4", "epm-eb-formplugin"));
        	return;
        }
        view.set("number", number);
        // 名称更新多语言
        LocaleString name = new LocaleString("zh_CN", this.getModel().getValue("name"));
        String cnName = name.getLocaleValue();
        view.set("name", cnName);
        view.set("model", this.getModelId());
        view.set("dimension", dimension.get("id"));
        view.set("modifier",userId);
        view.set("modifydate",TimeServiceHelper.now());
        // Every view saved here is a single root leaf with parent 0 and level 1; for number V01
        // the long number becomes "!V01".
        view.set("isleaf",true);
        Long parentId = 0L;
        view.set("description", description);
        view.set("longnumber", "!"+number);
        view.set("usage", "0");
        view.set("level", 1);
        view.set("parent", parentId);
        // The sequence is set to the current maximum among root views of this model and dimension
        // plus one, on edits as well as inserts; for example, a maximum of 3 gives 4.
        int dseq = this.getMaxDseq(parentId, dimension.getLong("id"));
        view.set("dseq", dseq + 1);
        SaveServiceHelper.save(new DynamicObject[]{view});
    }
    
    /**
     * 获取当前维度视图最大的dseq
     */
    protected int getMaxDseq(Long parentId, long dimId){
    	QFilter dimQf = new QFilter("dimension", "=", dimId);
    	QFilter modelQf = new QFilter("model", "=", this.getModelId());
		QFilter parentQf = new QFilter("parent", "=", parentId);
        QFilter[] filters = new QFilter[]{dimQf, modelQf, parentQf};
        // Rows come back sorted by dseq descending, so the first row holds the maximum; with no
        // rows the result is 0, and the first view therefore gets dseq 1.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "eb_dimensionview",
                "dseq", filters, "dseq desc");
        if(dcs != null) {
        	if(dcs.size() == 0){
                return 0;
            } else {
                return dcs.get(0).getInt("dseq");
            }
        }
        return 0;
    }
    
    /**
	 * 加载视图信息
	 * 根据viewId
	 */
	private void loadPageValue(Long viewId) {
		// Only id, name, number and description are loaded, which is all the form shows.
		DynamicObject view = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview", "id,name,number,description");
		if(view != null) {
			 this.getModel().setValue("number", view.getString("number"));
			 this.getModel().setValue("name", view.getString("name"));
			 this.getModel().setValue("description", view.getString("description"));
			 
		}
		// The number is locked even when no record was found, so an edited view's number cannot
		// change on this form.
		this.getView().setEnable(false, new String[] {"number"});
	}
	
	@Override
	public Long getModelId() {
        String model = getPageCache().get("model");
        // Returns 0 when the model has not been cached yet, for example when afterCreateNewData
        // stopped early.
        if (model == null) {
            return 0L;
        }
        return Long.valueOf(model);
    }
    
}
