/*
 * Form plugin for a dialog that picks dimension members for a rule formula. It queries the model's
 * account and metric dimensions, adds the dimensions linked to an account, builds one F7 basedata
 * field per dimension on a panel, and on OK returns the chosen members to the parent view as a
 * JSON FormulaMemberPojo. afterCreateNewData runs initDimListInfo, buildDimList and
 * fillBackDimMember in that order. The dimension list is held in the dimInfos field and also
 * stored in the page cache as a Base64 string, which getDimInfo restores from when the field is
 * null. onGetControl supplies the dynamically built controls, and changing the account rebuilds
 * both the list and the panel.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.page.model.Area;
import kd.epm.eb.business.page.model.BaseEditElement;
import kd.epm.eb.business.page.model.Element;
import kd.epm.eb.business.page.model.Page;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;

public class RuleManageMemberEditPlugin extends AbstractFormPlugin  implements DynamicPage, BeforeF7SelectListener{
	/**
	 * Dimension list shown on the panel; null until initDimListInfo sets it or getDimInfo restores
	 * it from the page cache.
	 */
	private DynamicInfoCollection dimInfos=null;
	/**
	 * Members passed in through the dimMembInfo custom parameter; set only when that parameter is
	 * present, and read by fillBackDimMember to prefill the fields.
	 */
	private FormulaMemberPojo selectedMembInfo=null;
	/**
	 * Page cache key for the Base64-serialized dimension list.
	 */
	private static final String dimListKey = "dimInfos";
	/**
	 * Custom parameter key holding the already selected members as JSON.
	 */
	private static final String dimMembsKey = "dimMembInfo";
	@Override
	public void initialize() {
		super.initialize();
		// Binding runs only when a dynamic page has already been stored for this view.
		if(getPage(getView())!=null){
			// 绑定控件和选择列表的映射关系
			getPage(getView()).bindCtrlMapping(getView());
			}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the toolbarap toolbar is listened to, and barok is the only item itemClick handles.
		this.addItemClickListeners("toolbarap");		
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();	
		// Each listed dimension's field is read under its lower-cased number, which is the same
		// key buildDimList gave the field.
		if(itemKey.equals("barok")){
			DynamicInfoCollection dimInfo = getDimInfo();
			IDataModel dataModel = this.getModel();
			String dimNum =null;
			String shortnumber=null;
		// Starts empty, and only dimensions whose field holds a member are added, so optional
		// dimensions left unset are absent from the result.
		FormulaMemberPojo formulaMemberPojo = new FormulaMemberPojo(null, null, null);
			for(DynamicInfoCollection.InfoObject dim : dimInfo.getValues()){
				dimNum = (String)dim.getValueByPropName("number");
				shortnumber = (String)dim.getValueByPropName("shortnumber");
			DynamicObject member = (DynamicObject) dataModel.getValue(dimNum.toLowerCase());
			if (member != null) {
				Long id = member.getLong("id");
				String number = member.getString("number");
				String longnumber = member.getString("longnumber");
				String name = member.getString("name");
				//如果是科目通过科目id查找对应数据集
				if (dimNum.equalsIgnoreCase("account")) {
					Dataset dataSet = DatasetServiceHelper.getInstance().queryDataSetByAccountId(id);
					formulaMemberPojo.addRefDimMember(id, number, longnumber, name, dimNum, shortnumber,dataSet.getNumber());
				}else{
				formulaMemberPojo.addRefDimMember(id, number, longnumber, name, dimNum, shortnumber, "");
				 }
				}}
			this.getView().returnDataToParent(SerializationUtils.toJsonString(formulaMemberPojo));
			this.getView().close();
		}
	}



	/**
	 * 加载显示的维度成员
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Order matters: the list must be cached before buildDimList reads it, and the fields must
		// exist before fillBackDimMember sets their values.
		initDimListInfo();
		buildDimList();
		fillBackDimMember();		
	}
	
	/**
	 *需要显示的表单维度列表 
	 */
	private void initDimListInfo(){
		// Without dimMembInfo only account and metric are shown; with it, the dimensions linked to
		// the passed account member are appended as well.
		String dimMembsInfo = (String)this.getView().getFormShowParameter().getCustomParam(dimMembsKey);
		dimInfos=getAccountAndMetric();
		if(dimMembsInfo!=null){
			selectedMembInfo=SerializationUtils.fromJsonString(dimMembsInfo, FormulaMemberPojo.class);
			DimMemberPojo accountMemb = selectedMembInfo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
			// An incoming selection must contain an account member because the linked dimensions
			// are derived from it.
			if(accountMemb==null){
				throw new KDBizException(ResManager.loadKDString("获取科目成员信息失败","RuleManageMemberEditPlugin_1","epm-eb-formplugin",new Object[0]));
			}
			getNewDimListByAccountObj(dimInfos, accountMemb.getId());
		}
		// Stored so that getDimInfo can rebuild the list when the field is null.
		getPageCache().put(dimListKey, SerializationUtils.serializeToBase64(dimInfos));
	}
	public DynamicInfoCollection getAccountAndMetric() {
		// Queries epm_dimension for this model's account and metric dimensions, and maps each row
		// to id, name, number, lower-cased number, short number and member model, the same columns
		// the other collections use.
		QFBuilder qb = new QFBuilder("model","=",this.getModelId());
		List<Object> in_dimNums = new ArrayList<Object>(16);
		in_dimNums.add(SysDimensionEnum.Account.getNumber());
		in_dimNums.add(SysDimensionEnum.Metric.getNumber());
		qb.add("number", "in", in_dimNums);
		// 查询数据库获取最新维度
		DynamicObjectCollection otherDims = QueryServiceHelper.query("epm_dimension", "id,number,shortnumber,name,membermodel", qb.toArray());
		DynamicInfoCollection otherDimInfos = new DynamicInfoCollection(ResManager.loadKDString("维度信息","RuleManageMemberEditPlugin_2","epm-eb-formplugin",new Object[0]),new String[]{"id","name","number","lowNumber","shortnumber","membermodel"});
		if(!otherDims.isEmpty()){
			for(DynamicObject dim : otherDims){
				otherDimInfos.addInfo(new Object[]{dim.getString("id"),dim.getString("name"),dim.getString("number"),dim.getString("number").toLowerCase(),dim.getString("shortnumber"),dim.getString("memberModel")});		
			}
		}
		return otherDimInfos;
	}
	/**
	 * 构建布局及F7控件<p>
	 * 构建每一个维度的F7编辑框
	 */
	public void buildDimList() {
		// Reads through getDimInfo, so the budget period dimension is already removed when
		// NoNeedPeriod is passed.
		DynamicInfoCollection dimInfos = getDimInfo();
		Page page = new Page();
    	// 创建内容区域，在内容区域放置F7控件
    	Area area = new Area("flexpanelap");
    	
		// One shared style, with 20px top and left margins, a 40px right margin and no bottom
		// margin, is applied to every field.
		Style sl = new Style();
		Margin mg = new Margin();
		mg.setTop("20px");
		mg.setBottom("0");
		mg.setRight("40px");
		mg.setLeft("20px");
		sl.setMargin(mg);
		//循环给每一个维度添加F7
		for(DynamicInfoCollection.InfoObject info: dimInfos.getValues()) {
    		String number = (String)info.getValueByPropName("number");
    		String name = (String)info.getValueByPropName("name");
    		String id = info.getValueByPropName("id").toString();
    		String membermodel = (String) info.getValueByPropName("membermodel");
			// The field key is the lower-cased dimension number, e.g. Account becomes account,
			// which matches the keys read in itemClick, fillBackDimMember and propertyChanged.
			BaseEditElement f7 = new BaseEditElement(name,number.toLowerCase(),membermodel);
			// The id is read back in onGetControl to filter members to this dimension; the number
			// is read by getCurrentDimNumber.
			f7.addUserObject("id", id);
			f7.addUserObject("number", number);
			f7.setLabelDirection("v");
			// Only account and metric are required; the linked dimensions are optional.
			if(number.equalsIgnoreCase("account") || number.equalsIgnoreCase("metric")){
				f7.setMustInput(true);
			} else{
				f7.setMustInput(false);
			}
			f7.setWidth(new LocaleString("215px"));
			f7.setStyle(sl);
			f7.setQuickAddNew(false);
			area.addElement(f7);
    	}
		page.addArea(area);
		// Registered for the view so that onGetControl and getCurrentDimNumber can find the
		// elements by key.
		setPage(this.getView(), page);
		page.updatePage(this.getView());
	}
	
	/**
	 * 已选成员所属维度在当前维度列表中的，回填其成员
	 */
	public void fillBackDimMember() {
		// Runs only when members were passed in; members of dimensions that are not in the current
		// list are skipped.
		if (selectedMembInfo != null) {
			DynamicInfoCollection dimInfo = getDimInfo();
			if (dimInfo != null) {
				List<Object> dimsNum = dimInfo.getAllValOfOneProp("number");
				IDataModel dataModel = this.getModel();
				for (DimMemberPojo dimMemberPojo : selectedMembInfo.getRefDimMembers()) {
					String dimNum = dimMemberPojo.getDimNumber();
					// The match uses the exact dimension number, while the field key is that
					// number in lower case.
					if(dimsNum.contains(dimNum)) {
						dataModel.setValue(dimNum.toLowerCase(), dimMemberPojo.getId());
					}
				}
			}
		}
	} 
	
	/**
	 * 页面维度信息，并过滤不需要的维度
	 */
	public DynamicInfoCollection getDimInfo() {
		// Restore order: the field first, then the page cache, otherwise an empty collection with
		// the standard columns.
		if(dimInfos==null){
			String dimStr = getPageCache().get(dimListKey);
			if(dimStr != null){
				dimInfos=(DynamicInfoCollection)SerializationUtils.deSerializeFromBase64(dimStr);
			}else{
				dimInfos = new DynamicInfoCollection(ResManager.loadKDString("维度信息","RuleManageMemberEditPlugin_2","epm-eb-formplugin",new Object[0]),new String[]{"id","name","number","lowNumber","shortnumber","membermodel"});
			}
		} 
		//过滤掉不需要的维度
		if(this.noNeedPeriod()){
			dimInfos.removeInfoByOneProp("number", SysDimensionEnum.BudgetPeriod.getNumber());
		}
		return dimInfos;
	}

	
	/**
	 * 加载f7
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		// Dynamic controls are resolved from the registered page by key; keys that have no element
		// are left to the platform.
		if(getPage(getView())!=null){
			// 提供给平台对控件进行获取，动态生成的控件通过getPage方法获取
			Element element = getPage(getView()).findElementBySign(e.getKey());
			if(element != null){
				BasedataEdit memberEdit = (BasedataEdit)element.getControl(getView());
				// Limits the F7 choices to members of the element's dimension, using the id stored
				// in buildDimList.
				memberEdit.setQFilter(new QFilter("dimension", "=", Convert.toLong(element.getUserObject("id"))));
				memberEdit.addBeforeF7SelectListener(this);
				e.setControl(memberEdit);
			}
		}
	}

	@Override
	public String getCurrentDimNumber(String controlKey) {
		// This assumes a dynamic element exists for controlKey. If it does not, element is null and the
		// call fails.
		Element element = getPage(getView()).findElementBySign(controlKey);
    	return String.valueOf(element.getUserObject("number"));
	}

	@Override
	public Long getModelId() {
		return (Long)this.getView().getFormShowParameter().getCustomParam("model");
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// Gives the form its own copy of the original entity type; a clone failure is rethrown
		// unchecked.
		try {
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// The bizModelId custom parameter is passed to switchDimNewF7 together with the event.
		Long bizCtrlRangeId = (Long)this.getView().getFormShowParameter().getCustomParam("bizModelId");
		switchDimNewF7(e,bizCtrlRangeId);
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propKey = e.getProperty().getName();
		// 科目字段变更时，要根据科目，过滤下游维度
		if(propKey.equals(SysDimensionEnum.Account.getNumber().toLowerCase(Locale.getDefault()))) {
			// 重新设置PageCache 1重新设置维度信息结构 取值为 基础科目和度量维
			DynamicInfoCollection obj = buildDynamicInfoCollection();
			// The new list drops the dimensions linked to the previous account and adds those
			// linked to the new one.
			getPageCache().put(dimListKey,SerializationUtils.serializeToBase64(obj));
			// 2重新构建f7维度成员面板
			buildDimList();
			// 3如果科目有引用度量，则设置度量成员，否则清空度量成员
			if(getModel().getProperty("Metric")==null) {
				// Stops when getProperty finds nothing under the key Metric, leaving the metric
				// field unchanged.
				return ;
			}
			List<Long> metricIds = getMatchMetricIds();
			// Choice rule: a single linked metric is taken as is; with several, preMetricId is
			// kept only if it is among them; none or no match clears the metric. E.g. ids [5,7]
			// with preMetricId 7 selects 7, and with preMetricId 9 selects null.
			Long newMetriId=null;
			if(metricIds!=null && !metricIds.isEmpty()) {
				if(metricIds.size()==1) {
					newMetriId = metricIds.get(0);
				}else {
					Long preMetricId = (Long)this.getView().getFormShowParameter().getCustomParam("preMetricId");
					if(preMetricId!=null && metricIds.contains(preMetricId)) {
						newMetriId = preMetricId;
					}
				}
			}
			getModel().setValue(SysDimensionEnum.Metric.getNumber().toLowerCase(), newMetriId);
		}
	}
	
	/**
	 * 页面传参中含NoNeedPeriod时，不需要期间维度
	 */
	private boolean noNeedPeriod() {
		// The presence of the key is enough; its value is never read.
		return this.getView().getFormShowParameter().getCustomParams().containsKey("NoNeedPeriod");
	}
	
	/**
	 * 根据当前科目选中项，获取科目分录中的度量维成员
	 */
	public List<Long> getMatchMetricIds() {
		// Returns null when no account is selected; otherwise one id per row of the account's
		// entryentity, and the list may be empty.
		List<Long> ids = new ArrayList<Long>(16);
		DynamicObject account = (DynamicObject)getModel().getValue(SysDimensionEnum.Account.getNumber().toLowerCase());
		if(account==null) {
			return null;
		}
		DynamicObjectCollection metrics = account.getDynamicObjectCollection("entryentity");
		metrics.forEach( m ->{
			ids.add(m.getLong("metric.id"));
		});
		return ids;
	}

	
	/**
	 * 构建 DynamicInfoCollection 对象 先拿到原有的科目和度量维对象，如果有科目，则再构建出对应的维度
	 */
	private DynamicInfoCollection buildDynamicInfoCollection() {
		Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("model");
		DynamicInfoCollection obj = new DynamicInfoCollection(ResManager.loadKDString("规则管理维度信息",
				"RuleManageMemberEditPlugin_3","epm-eb-formplugin",	new Object[0]), new String[]{"id","name","number","lowNumber","shortnumber","membermodel"});
		QFBuilder qb=new QFBuilder("model","=",modelId);
		List<String> numbers = Arrays.asList(SysDimensionEnum.Account.getNumber(),SysDimensionEnum.Metric.getNumber());
		qb.and("number", "in", numbers);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_dimension", "id,number,shortnumber,name,membermodel",qb.toArray());
		for(DynamicObject dim : dynamicObjects){
			obj.addInfo(new Object[]{dim.getString("id"),dim.getString("name"),dim.getString("number"),dim.getString("number").toLowerCase(),dim.getString("shortnumber"),dim.getString("memberModel")});		
		}
		// When isEmpFormulaStr is true only account and metric are kept; otherwise the dimensions
		// linked to the selected account are appended, if an account is selected.
		boolean isEmpFormulaStr = (Boolean)this.getView().getFormShowParameter().getCustomParam("isEmpFormulaStr");
		if(isEmpFormulaStr) {
			return obj;
		}
		// 获取科目对象
		DynamicObject account = (DynamicObject)getModel().getValue(SysDimensionEnum.Account.getNumber().toLowerCase());
		if(account==null) return obj;
		long accountId = account.getLong("id");
		getNewDimListByAccountObj(obj,accountId);
	return obj;
	}

	/**
	 * 根据源科目重新获取科目联动的维度列表，并填充到obj中去
	 * @param obj
	 * @param accountId
	 */
	private void getNewDimListByAccountObj(DynamicInfoCollection obj, long accountId) {
		//获取科目基础维度
		List<Dimension> dims = DatasetServiceHelper.getInstance().listDimensionByAccountId(accountId,this.getModelId());
		for(Dimension dimension :dims) {
			// Metric is skipped because both callers' collections already hold it from the
			// dimension query.
			if(dimension.getNumber().equals(SysDimensionEnum.Metric.getNumber())) {
				continue;
			}
			// Same column order as the queried rows: id, name, number, lower-cased number, short
			// number, member model.
			obj.addInfo(new Object[]{dimension.getId(),dimension.getName(),dimension.getNumber(),dimension.getNumber().toLowerCase(),dimension.getShortNumber(),dimension.getMemberModel()});
		}
	}
	
}
