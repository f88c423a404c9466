/*
 * Backs the rule-function editing dialog. The user picks a function type, chooses a function from
 * the entry grid, and fills in the fields that function needs. Each pick from a member picker or a
 * nested rule form is kept twice: a readable form goes in the model field, and the raw selection
 * goes in the page cache under the same field key. Saving and function-specific field handling are
 * passed to an AbstractFunctionEditPlugin, which is created by reflection from the selected
 * function's short name. A page-cache flag stops property-change handling while the dialog resets
 * its own fields, and a cached search string and row index drive the previous/next search over the
 * function grid.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Handles three kinds of events: row clicks on the function grid, F7 filtering for the member and
 * attribute-value fields, and Enter in the search box.
 */
public class RuleFunctionEditPlugin extends AbstractFormPlugin implements
		RowClickEventListener,
		BeforeF7SelectListener,
		SearchEnterListener {


	/**
	 * Entry holding one row per listed function, with the name in the "functionname" column.
	 */
	protected final static String functionEntityKey = "entryentity";
	private static final String returnentityKey = "returnentity";
	private static final String itemexplain = "itemexplain";
	private static final String functionexplain = "functionexplain";
	private static final String BTNOK = "btnok";
	private static final String search_pre = "searchbefore";
	private static final String search_next = "searchnext";
	/**
	 * Sentinel for getOrSetSearchRowIndex that reads the cached search row instead of storing one.
	 */
	private static final int search_rowIndex_forGet = -1;
	/**
	 * Sentinel for getOrSetSearchRowIndex that removes the cached search row.
	 */
	protected static final int search_rowIndex_forRemove = -2;
	private static final String search_rowIndex_key = "function_search_rowIndex";
	private static final String function_search_str = "function_search_str";
	protected static final String functionType_key = "functiontype";
	/**
	 * Used both as the form id of the "use another rule or not" choice dialog and as the callback
	 * id for multi-member selection.
	 */
	private static final String MulMembChoose = "eb_rulechoce";
	/**
	 * Callback id for single-member selection. The choice dialog opened for it still uses the form
	 * id held in MulMembChoose; only this callback id tells closedCallBack which path to follow.
	 */
	private static final String SingleMembChoose = "eb_rulechoce2";

	//=================================function edit plugin====================================//
	private AbstractFunctionEditPlugin functionEditPlugin = null;
	//=================================function edit plugin====================================//

	@Override
	public void initialize() {
		// The row-click listener is what re-lays out the fields when the user picks another
		// function in the grid.
		super.initialize();
		EntryGrid entryGrid = this.getControl(functionEntityKey);
		entryGrid.addRowClickListener(this);
	}

	/**
	 * Registers click handling for the picker buttons, the OK button and the two search-arrow
	 * buttons, F7 filtering for the attribute-value field, and Enter handling on the "searchap"
	 * search box.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{
				FunctionItemEnum.RETURNPERIOD.getKey(),
				FunctionItemEnum.DIMEMBERRANGE.getKey(),
				FunctionItemEnum.ACCOUNT.getKey(),
				FunctionItemEnum.DIMEMBER.getKey(),
				BTNOK,
				search_pre,
				search_next
		});
		this.addF7SelectListener(this,new String[]{
				FunctionItemEnum.ATTRIBUTEVAL.getKey(),
				FunctionItemEnum.ATTRIBUTEVAL.getKey()
		});
		Search search = this.getControl("searchap");
		search.addEnterListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Order matters here. initFunctionList already runs doAfterFunctionSelectChange, which
		// fills the dimension list for the selected function. The type check below then rebuilds
		// that list again. For the "all" and "relation" types, it drops the main dimension and the
		// Metric dimension.
		updateFunTypeList();
		initFunctionList();
		//根据所勾选的功能类型更新维度列表
		String functiontype = (String)this.getModel().getValue(functionType_key);
		if("all".equals(functiontype) || "relation".equals(functiontype)){
			initDimensionList2();
		}else{
			initDimensionList();
		}
	}

	/**
	 * Removes the Finance option from the function-type combo unless the main dimension is
	 * Account. This matches the filtering of the function list in updateFunctionList.
	 */
	protected void updateFunTypeList() {
		if(!isShowFiFunction()){
			ComboEdit itemc = this.getControl(functionType_key);
			List<ComboItem> com = new ArrayList<>(16);
			for (RuleFunctionTypeEnum functionTypeEnum : RuleFunctionTypeEnum.values()) {
				if(functionTypeEnum != RuleFunctionTypeEnum.Finance){
					com.add(new ComboItem(new LocaleString(functionTypeEnum.getName()), functionTypeEnum.getKey()));
				}
			}
			itemc.setComboItems(com);
		}
	}

	/**
	 * Returns the "functionKey" custom parameter. initFunctionList treats that parameter's
	 * presence as edit mode for an existing function.
	 */
	public String getFunctionKey(){
		return (String)this.getView().getFormShowParameter().getCustomParam("functionKey");
	}
	/**
	 * Two modes. For a new function, the list shows the "functionType" parameter's category, or
	 * All when none is passed. For an existing function, the base64 "functionInfo" parameter gives
	 * the function name. Its enum supplies the category, the list is narrowed to that one
	 * function, the delegate plugin gets the deserialized function through initPage, and the type
	 * combo is locked.
	 */
	protected void initFunctionList() {
		//入参为功能所属的分类
		String functionType = (String)this.getView().getFormShowParameter().getCustomParam("functionType");
		String functionName = null;
		//编辑已有函数时，由函数信息得出默认分类
		boolean hasFunction = 	this.getView().getFormShowParameter().getCustomParams().containsKey("functionKey");
		if(hasFunction){
			IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("functionInfo"));
			functionName = ruleFunction.getFunctionName();
			functionType = RuleFunctionEnum.valueOf(functionName).getFunctionType().getKey();
		}
		if(functionType==null){
			functionType =  RuleFunctionTypeEnum.All.getKey();
		}
		updateFunctionList(functionType,functionName);
		if(hasFunction){
			IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("functionInfo"));
			getFunctionEditPlugin().initPage(ruleFunction);
			//功能类型不可编辑
			this.getView().setEnable(false,functionType_key);
		}
	}


	/**
	 * Fills the dimension combo with every dimension of the dataset, using the dimension number as
	 * the value. The full list is cached in base64 under the DIMENSIONLIST key even when it is
	 * empty.
	 */
	protected void initDimensionList() {
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		List<Dimension> dims = modelCacheHelper.getDimensionList(getDatasetId());
		getCurrentFunctionName();
		// 是否有维度
		if(!dims.isEmpty() ) {
			// 维度,科目 下拉列表
			ComboEdit dimList = this.getControl(FunctionItemEnum.DIMENSIONLIST.getKey());
			// 设置维度下拉列表选择项
			List<ComboItem> itemList = new ArrayList<>(dims.size());
			for(Dimension dim : dims) {
				itemList.add(new ComboItem(new LocaleString(dim.getName()), dim.getNumber()));
			}
			dimList.setComboItems(itemList);
		}
		//维度列表缓存至页面缓存中
		this.getPageCache().put(
				FunctionItemEnum.DIMENSIONLIST.getKey(),
				SerializationUtils.serializeToBase64(dims));
	}

	/**
	 * Reselects the row cached by getOrSetSelectFunctionRowAfterInit. That method returns -1 when
	 * nothing is cached yet.
	 */
	@Override
	public void afterBindData(EventObject e) {
		EntryGrid entryGrid = this.getControl(functionEntityKey);
		int idx = getOrSetSelectFunctionRowAfterInit(search_rowIndex_forGet);
		entryGrid.selectRows(idx);
	}

	//获取或设置上次打开时 函数选中的行号 默认-1
	protected int getOrSetSelectFunctionRowAfterInit(int rowIndex) {
		// Mode depends on the sign. A negative argument reads the "selectedFunctionRow" cache and
		// returns it, or -1 if nothing is cached. A non-negative argument stores that row and
		// returns -1, so callers in store mode should ignore the result.
		int index = -1;
		if(rowIndex<0){//获取选中的行号
			String cacheIndex = this.getPageCache().get("selectedFunctionRow");
			if(cacheIndex!=null)
				index =  Integer.parseInt(cacheIndex);
		}
		else{//设置选中的行号，设置缓存之后，下次打开时候就可以默认选中上一次打开时鼠标选中的函数
			this.getPageCache().put("selectedFunctionRow",String.valueOf(rowIndex));
		}
		return index;
	}

	/**
	 * Returns at once while updateFieldShow is resetting fields. Otherwise the resets would
	 * rebuild lists or reach the delegate plugin.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if(!this.checkNeedDealPropertyChange()){
			return;
		}
		Object newVal = e.getChangeSet()[0].getNewValue();
		Object oldVal = e.getChangeSet()[0].getOldValue();
		String propName = e.getProperty().getName();
		switch (propName) {
			// A non-empty new type, or any first-time set when the old value is null, rebuilds the
			// function list. Clearing the combo puts the old value back without raising the event
			// again. For example, new "" with old "all" restores "all".
			case functionType_key:
				if(newVal!=null && (!StringUtils.isEmpty(newVal.toString()) || oldVal==null)){
					this.updateFunctionList((String)newVal,null);
				}
				//清空类型时恢复原值
				else
				{
					EntityUtils.setDataWithOutPropertychanged(getModel(),propName,oldVal);
					this.getView().updateView(propName);
				}
				break;
			default:
				// Only keys known to FunctionItemEnum reach the delegate. Changes to other fields,
				// such as the explanation text, are ignored.
				FunctionItemEnum itemEnum = FunctionItemEnum.getItemByKey(propName);
				if(itemEnum != null){
					getFunctionEditPlugin().propertyChange(e);
				}
				break;
		}
	}



	/**
	 * The "dataset" custom parameter must be present. A missing value fails on unboxing to long.
	 */
	private long getDatasetId(){
		return (Long)this.getView().getFormShowParameter().getCustomParam("dataset");
	}

	/**
	 * Reads the business model id from "bizModelId". Like the dataset id, it must be present, or
	 * unboxing throws.
	 */
	private long getBizCtrlRangeId() {
		return (Long)this.getView().getFormShowParameter().getCustomParam("bizModelId");
	}

	//@param
	//funKey:要选中的分类名称
	//functionName:要查询的功能名称 用于编辑
	private void updateFunctionList(String funKey,String functionName){
		// Rebuilds the function grid from scratch. funKey may be a function name, which resolves
		// through the function enum, or a type key. When it matches neither, the type falls back
		// to All. The resolved type is written back to the type combo.
		IDataModel dataModel = getModel();
		dataModel.deleteEntryData(functionEntityKey);
		RuleFunctionEnum ruleFun = RuleFunctionEnum.getFunctionEnumByNameNoError(funKey);
		//编辑的时候 在这里初始化默认选择下拉分类信息
		RuleFunctionTypeEnum functionTypeEnum;
		if(ruleFun==null){
			functionTypeEnum = RuleFunctionTypeEnum.getEnumByKey(funKey);
		}
		else{
			functionTypeEnum = ruleFun.getFunctionType();
		}

		if(functionTypeEnum == null){//如果key是全部，所有类型都为空
			functionTypeEnum = RuleFunctionTypeEnum.All;
		}
		getModel().setValue(functionType_key,functionTypeEnum.getKey());

		List<RuleFunctionEnum> functionEnumList = RuleFunctionEnum.getFunctionsByType(functionTypeEnum);
		//如果不分析财务，删除财务类函数
		if(!isShowFiFunction()){
			functionEnumList.removeIf(function -> function.getFunctionType() == RuleFunctionTypeEnum.Finance);
		}
		// In edit mode, only the function being edited remains, matched by name without regard to
		// case.
		if(StringUtils.isNotEmpty(functionName)){
			functionEnumList.removeIf(function -> !function.getName().equalsIgnoreCase(functionName));
		}
		if(functionEnumList.size()>0){
			dataModel.batchCreateNewEntryRow(functionEntityKey,functionEnumList.size());
			int rowIndex = 0;
			// Defaults to row 0 unless funKey was itself a function name. In that case the row of
			// that function is selected.
			int selectRowIndex = 0;
			for(RuleFunctionEnum functionEnum:functionEnumList){
				//编辑时获取选择函数所在行数
				if(functionEnum==ruleFun){
					selectRowIndex = rowIndex;
				}
				// Only rows that receive a name advance rowIndex. The rows were pre-created from
				// the list size, so any null entry would leave an empty trailing row.
				if(functionEnum!=null){
					dataModel.setValue("functionname",functionEnum.getName(),rowIndex++);
				}
			}
			//默认选中第一行,并触发显示方式
			EntryGrid entryGrid = this.getControl(functionEntityKey);
			entryGrid.selectRows(selectRowIndex);
			// Runs the same field layout a row click would run, for the row just selected. The row
			// is then cached so afterBindData can restore it.
			if(ruleFun==null){
				String firstFunName = functionEnumList.get(0).getName();
				doAfterFunctionSelectChange(firstFunName);
			}else{
				doAfterFunctionSelectChange(ruleFun.getName());
			}
			this.getOrSetSelectFunctionRowAfterInit(selectRowIndex);
		}
		// A rebuilt list makes any previous search position meaningless, so the cached search text
		// and row are cleared.
		this.getOrCacheSearchStr("");
		this.getOrSetSearchRowIndex(search_rowIndex_forRemove);
	}

	//主维度为科目时才显示财务类函数
	private boolean isShowFiFunction()
	{
		// Compares the "mainDimNumber" parameter with Account's number. A null parameter gives
		// false.
		String mainDimNum = getMainDimNumber();
		return SysDimensionEnum.Account.getNumber().equals(mainDimNum);
	}
	/**
	 * Reads the "mainDimNumber" custom parameter. It decides whether Finance functions are offered
	 * and is passed on to the nested rule form.
	 */
	private String getMainDimNumber(){
		return (String)this.getView().getFormShowParameter().getCustomParam("mainDimNumber");
	}

	/**
	 * 功能切换后，会调用触发此事件
	 * 1.更新页面的布局,也就是哪一个维度列表,按钮(成员或成员范围)
	 * 2.更新"函数说明",清除函数结果
	 */
	protected void updateFieldShow(String functionName){
		// First hides every function item, then shows only those the chosen function uses. TAXRATE
		// stays hidden even when listed. The property-change flag is off for the whole reset, so
		// clearing inputs here does not trigger propertyChanged handling.
		this.getView().setVisible(false, FunctionItemEnum.getAllItemKey());
		setNeedDealPropertyChange(false);
		if(functionName!=null && !functionName.equals("")){
			RuleFunctionEnum functionEnum = RuleFunctionEnum.valueOf(functionName);
			List<FunctionItemEnum> itemEnums = FunctionItemEnum.getItemByFunction(functionEnum);
			for(FunctionItemEnum itemEnum:itemEnums){
				if(itemEnum==FunctionItemEnum.TAXRATE) {
					continue;
				}
				this.getView().setVisible(true,itemEnum.getKey());
				//清除可输入属性的值
				if(itemEnum.isCanInput()){
					// TAXRATECHECK is reset to false instead of null, since it is the only input
					// item here that gets a boolean default.
					if(itemEnum == FunctionItemEnum.TAXRATECHECK)
					{
						this.getModel().setValue(itemEnum.getKey(), false);
					}else {
						this.getModel().setValue(itemEnum.getKey(),null);
					}
				}
			}
			//改变说明
			this.getModel().setValue(functionexplain,functionEnum.getExplain());
			// 修改函数结果
			this.getModel().setValue("functionresult", null);

		}
		else{
			// An empty or null name, such as after a click with no selected row, leaves every item
			// hidden and clears the explanation and the result.
			this.getModel().setValue(functionexplain,null);
			this.getModel().setValue("functionresult", null);
		}

		setNeedDealPropertyChange(true);
	}

	//点击后执行后续工作
	protected void doAfterFunctionSelectChange(String functionName) {
		// Runs after every change of function. The steps are: lay out the fields, choose which
		// dimension list applies, let the delegate refresh its expression display, and then drop
		// the picks cached for the previous function.
		updateFieldShow(functionName);
		//如果是相对关系或者属性值，需要改规则
		if(RuleFunctionEnum.Attribute.getName().equals(functionName)
				||RuleFunctionEnum.Relative.getName().equals(functionName)
				||RuleFunctionEnum.Sibling.getName().equals(functionName)
				||RuleFunctionEnum.Parent.getName().equals(functionName)
				||RuleFunctionEnum.CurrMBR.getName().equals(functionName)){
			// These five functions pick members relative to the main dimension. That is why they
			// use the list that leaves out the main dimension and Metric.
			initDimensionList2();
		}else{
			initDimensionList();
		}
		getFunctionEditPlugin().updateFunctionShow();
		//清除缓存信息
		clearCacheInfo();
	}

	/**
	 * Same as initDimensionList, except that the combo skips the main dimension and the Metric
	 * dimension. The cache still receives the full, unfiltered dimension list.
	 */
	protected void initDimensionList2() {
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		List<Dimension> dims = modelCacheHelper.getDimensionList(getDatasetId());
		String mainDimNumber = getMainDimNumber();
		// 是否有维度
		if(!dims.isEmpty() ) {
			// 维度,科目 下拉列表
			ComboEdit dimList = this.getControl(FunctionItemEnum.DIMENSIONLIST.getKey());
			// 设置维度下拉列表选择项
			List<ComboItem> itemList = new ArrayList<>(dims.size());
			for(Dimension dim : dims) {
				String dimNumber = dim.getNumber();
				//排除主维度
				if(dimNumber.equals(mainDimNumber)){
					continue;
				}
				//排除度量维度
				if(dimNumber.equals(SysDimensionEnum.Metric.getNumber())){
					continue;
				}
				itemList.add(new ComboItem(new LocaleString(dim.getName()), dimNumber));
			}
			dimList.setComboItems(itemList);
		}
		//维度列表缓存至页面缓存中
		this.getPageCache().put(
				FunctionItemEnum.DIMENSIONLIST.getKey(),
				SerializationUtils.serializeToBase64(dims));
	}

	//按钮点击事件
	@Override
	public void click(EventObject evt) {
		// Routes each registered button. RETURNPERIOD and ACCOUNT share the range-member form, the
		// two member buttons go through the choice logic, and OK hands saving to the delegate
		// plugin.
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();;
		if(key.equals(FunctionItemEnum.RETURNPERIOD.getKey())){
			//返回期间
			showRangeMemberForm(key);
		}
		else if(key.equals(FunctionItemEnum.DIMEMBER.getKey())){
			//维度成员
			// 单选打开对应计算规则列表或维度成员
			showChooseFormForSingleSel();
		}
		else if(key.equals(FunctionItemEnum.DIMEMBERRANGE.getKey())){
			showChooseFormForMulSel();
		}
		else if(key.equals(BTNOK)){
			getFunctionEditPlugin().save();
		}
		else if(key.equals(this.search_pre)){
			this.searchPre();
		}
		else if(key.equals(this.search_next)){
			this.searchNext();
		}	else if(key.equals(FunctionItemEnum.ACCOUNT.getKey())){
			//科目
			showRangeMemberForm(key);
		}
	}


	/**
	 * Only a "No" answer to the RETURNENTITY prompt continues saving through the delegate's
	 * doSave. Any other answer, or any other callback id, does nothing.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackKey = e.getCallBackId();
		MessageBoxResult result = e.getResult();
		if(callBackKey.equals(FunctionItemEnum.RETURNENTITY.getKey()) && result == MessageBoxResult.No){
			getFunctionEditPlugin().doSave();
		}
	}

	/**
	 * Routes each closed dialog by its callback id. The two choice dialogs return "1" for picking
	 * members directly, and any other value opens the nested rule form. Closing a choice dialog
	 * without a result does nothing.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String backKey = closedCallBackEvent.getActionId();
		//回调
		//返回期间或科目
		if(backKey.equals(FunctionItemEnum.RETURNPERIOD.getKey())){
			//处理分录信息
			dealCloseCallBackOfRangeDimMember(closedCallBackEvent);
		}
		else if(backKey.equals(FunctionItemEnum.DIMEMBERRANGE.getKey())){
			//维度成员范围关闭
			dealCloseCallBackOfDimmembRange(closedCallBackEvent);
		}
		else if(backKey.equals(FunctionItemEnum.DIMEMBER.getKey())){
			//维度成员关闭
			// 处理分录信息  用于直接拾取的维度成员
			dealCloseCallBackOfDimMember(closedCallBackEvent);
		}
		else if(backKey.equals(FunctionItemEnum.ACCOUNT.getKey())){
			//科目
			//处理分录信息
			dealCloseCallBackOfRangeDimMember(closedCallBackEvent);
		} else if(backKey.equals(MulMembChoose)) { // 用于多选维度成员
			// 选择打开框返回,根据返回数据判断
			Object returnData = closedCallBackEvent.getReturnData();
			if(returnData == null) {
				return;
			}
			//选择的是"不使用另一条规则"
			String chose = String.valueOf(returnData);
			if("1".equals(chose)) {
				showMulMembForm();
			}
			//选择的是"使用另一条规则"
			else {
				showAnotherRuleFunForm(backKey);
			}
		}else if(backKey.equals(SingleMembChoose)) { // 用于单选维度成员
			// 选择打开窗口返回,根据返回数据判断
			Object returnData = closedCallBackEvent.getReturnData();
			if(returnData == null) {
				return;
			}
			//选择的是"不使用另一条规则"
			String chose = String.valueOf(returnData);
			if("1".equals(chose)) {
				showSingleMembForm();
			}
			//选择的是"使用另一条规则"
			else {
				showAnotherRuleFunForm(backKey);
			}
		}else if(backKey.equals("AntherRuleFun")){//适用于各种选择框的另一条规则
			dealCloseCallBackOfAnotherRuleFun(closedCallBackEvent);
		}
	}

	// 处理维度成员范围关闭
	private void dealCloseCallBackOfDimmembRange(ClosedCallBackEvent closedCallBackEvent) {
		// A null return, as on cancel, leaves the field and the cache untouched. An empty
		// collection clears both.
		DynamicObjectCollection selectedMemb = (DynamicObjectCollection)closedCallBackEvent.getReturnData();
		if(selectedMemb != null){
			//维护原始信息和显示信息
			if(selectedMemb.isEmpty()){
				//清空原始信息和显示信息
				this.getModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(),null);
				this.getPageCache().remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
			}
			else{
				//display
				List<MemberCondition> membersRange = new ArrayList<>(selectedMemb.size());
				// Each member's "scope" becomes the condition's range. It is parsed as an integer
				// below to look up the range name, so a non-numeric scope would throw.
				selectedMemb.forEach(dimMemb->{
					membersRange.add(new MemberCondition(
							dimMemb.getString("number"),
							dimMemb.getString("name"),
							"",
							dimMemb.getString("scope")
					));
				});
				// Builds text such as "A.<range name>,B.<range name>". The trailing comma is cut
				// by setLength, which is only safe because the collection is non-empty here.
				StringBuilder sb = new StringBuilder();
				for (MemberCondition memberCondition : membersRange) {
					sb.append(memberCondition.getName());
					sb.append('.');
					sb.append(RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange())).getName());
					sb.append(',');
				}
				sb.setLength(sb.length() - 1);
				this.getModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(),sb.toString());
				//原始信息
				this.getPageCache().put(
						FunctionItemEnum.DIMEMBERRANGE.getKey(),
						SerializationUtils.serializeToBase64(membersRange));
			}
			//表示此属性未使用自定义规则
			this.getPageCache().remove("childIsFun");
		}
	}

	/**
	 * The display shows member names and the cache holds member numbers, both comma-joined. For
	 * example, picks X (number 01) and Y (number 02) give "X,Y" and "01,02". showSingleMembForm
	 * splits the cached numbers on commas to preselect them. A null or empty return changes
	 * nothing.
	 */
	private void dealCloseCallBackOfDimMember(ClosedCallBackEvent closedCallBackEvent){
		List<Member> rows = (ArrayList<Member>) closedCallBackEvent.getReturnData();
		if(rows != null && rows.size()>0){
			//display
			StringBuilder sbName = new StringBuilder();
			StringBuilder sbNumber = new StringBuilder();
			for(Member row : rows) {
				sbName.append(row.getName()).append(",");
				sbNumber.append(row.getNumber()).append(",");
			}
			sbName.setLength(sbName.length() - 1);
			sbNumber.setLength(sbNumber.length() - 1);
			this.getModel().setValue(FunctionItemEnum.DIMEMBER.getKey(),sbName.toString());
			//原始信息
			this.getPageCache().put(FunctionItemEnum.DIMEMBER.getKey(),
					sbNumber.toString());
			//表示此属性未使用自定义规则
			this.getPageCache().remove("childIsFun");
		}
	}

	/**
	 * The nested rule form returns the chosen rule serialized in base64. The field shows the
	 * rule's display string, while the cache keeps it as JSON for showAnotherRuleFunForm to
	 * reload.
	 */
	private void dealCloseCallBackOfAnotherRuleFun(ClosedCallBackEvent closedCallBackEvent){
		String val = (String)closedCallBackEvent.getReturnData();
		if(StringUtils.isNotEmpty(val)){
			RuleFunction ruleFun = (RuleFunction) SerializationUtils.deSerializeFromBase64(val);
			// The callback id is always "AntherRuleFun", so the field to fill is read from
			// "backKey", which showAnotherRuleFunForm stored before opening the form. It is removed
			// even when nothing was returned.
			String backKey = this.getPageCache().get("backKey");
			if(MulMembChoose.equals(backKey)){
				this.getModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(),ruleFun.getFunctionShowStr());
				//存入规则信息
				this.getPageCache().put(FunctionItemEnum.DIMEMBERRANGE.getKey(),
						JsonUtils.getJsonString(ruleFun));
			}
			else if(SingleMembChoose.equals(backKey)){
				this.getModel().setValue(FunctionItemEnum.DIMEMBER.getKey(),ruleFun.getFunctionShowStr());
				//存入规则信息
				this.getPageCache().put(FunctionItemEnum.DIMEMBER.getKey(),
						JsonUtils.getJsonString(ruleFun));
			}
			//表示此属性使用了自定义规则
			this.getPageCache().put("childIsFun","true");
		}
		this.getPageCache().remove("backKey");
	}

	/**
	 * Takes the JSON FormulaMemberPojo returned by the range-member form for RETURNPERIOD or
	 * ACCOUNT. The action id is both the field to fill and the cache key. The pojo must carry an
	 * Account reference member, which is dereferenced for both the display name and the main
	 * member id.
	 */
	private void dealCloseCallBackOfRangeDimMember(ClosedCallBackEvent closedCallBackEvent){
		String val = (String)closedCallBackEvent.getReturnData();
		if(val != null && !val.equals("")){
			String backKey = closedCallBackEvent.getActionId();
			FormulaMemberPojo formulaMemberPojo = SerializationUtils.fromJsonString(val,FormulaMemberPojo.class);
			// A pojo without a member key is new. It gets a generated key prefixed with
			// "formult`", its main member id set from the Account member, and the "bizRuleId"
			// cached on this page as its rule id, when that id is present.
			if(StringUtils.isEmpty(formulaMemberPojo.getMemberKey())){
				formulaMemberPojo.setMemberKey("formult`" + DBServiceHelper.genGlobalLongId());
				DimMemberPojo accountMemb = formulaMemberPojo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
				formulaMemberPojo.setMainDimMemberId(accountMemb.getId());

				String bizRuleId = this.getPageCache().get("bizRuleId");
				if(StringUtils.isNotEmpty(bizRuleId)){
					formulaMemberPojo.setRuleId(Convert.toLong(bizRuleId));
				}
			}
			DimMemberPojo accountMemb = formulaMemberPojo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
			//display
			this.getModel().setValue(backKey,accountMemb.getName());
			//原始数据
			this.getPageCache().put(backKey,JsonUtils.getJsonString(formulaMemberPojo));
		}
	}


	/**
	 * Called on every function switch, so that member ranges, periods, accounts and the child-rule
	 * flag picked for the previous function do not preselect the next function's pickers.
	 */
	protected void clearCacheInfo(){
		IPageCache pageCache = this.getPageCache();
		pageCache.remove(FunctionItemEnum.RETURNPERIOD.getKey());
		pageCache.remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
		pageCache.remove(FunctionItemEnum.ACCOUNT.getKey());
		pageCache.remove("childIsFun");
	}

	//可输入  删除前的动作，根据不同的类型，来执行不同的逻辑
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		// The return-entity entry must keep at least one row. Deleting the last row is cancelled
		// with a tip, and other entries are not checked.
		String entryName = e.getEntryProp().getName();
		//返回实体删除
		if(entryName.equals(returnentityKey)){
			//现在行数
			int rowCount = this.getModel().getEntryRowCount(returnentityKey);
			//存在一行，不能删除
			if(rowCount == 1){
				e.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("至少维护一行记录", "RuleFunctionEditPlugin_3", "epm-eb-formplugin", new Object[0]));
			}
		}
	}


	//可输入删除后的动作，根据不同的类型来执行不同的动作
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		// After a return-entity row is removed, the delegate redraws the function expression so it
		// no longer shows that row.
		String entryName = e.getEntryProp().getName();
		//返回实体删除 要求更新表达式显示
		if(entryName.equals(FunctionItemEnum.RETURNENTITY.getKey())){
			getFunctionEditPlugin().updateFunctionShow();
		}
	}

	/**
	 * 函数分录单击
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// The row name is read only when some row is selected. With nothing selected, functionName
		// stays null and all items are hidden. A grid with a single row is skipped, because
		// updateFunctionList already laid out that row's function.
		EntryGrid entryGrid =(EntryGrid) evt.getSource();
		int[] selectRows =entryGrid.getSelectRows();
		String functionName = null;
		if(selectRows.length!=0){
			functionName = this.getModel().getEntryRowEntity(functionEntityKey,evt.getRow()).getString("functionname");
		}
		int entryRowCount = this.getModel().getEntryRowCount(functionEntityKey);
		if((1 == entryRowCount)) {
			return;
		}

		this.doAfterFunctionSelectChange(functionName);
	}


	/**
	 * Reads the model id from the "MODELID" custom parameter. It is the same key
	 * showAnotherRuleFunForm sets for the nested form.
	 */
	@Override
	public Long getModelId() {
		return (Long)this.getView().getFormShowParameter().getCustomParam("MODELID");
	}

	/**
	 * The model filter is applied only to the member field, which is also limited to the chosen
	 * dimension. For attribute values, qb is replaced by a filter on the custom property id found
	 * from model, dimension number and attribute number.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String f7Key = beforeF7SelectEvent.getProperty().getName();
		FunctionItemEnum f7Item = FunctionItemEnum.getItemByKey(f7Key);
		QFBuilder qb = new QFBuilder("model","=",getModelId());
		switch (f7Item){
			case DIMEMBER:
				qb.add("dimension.number","=",this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null));
				((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(
						qb.toList());
				break;
			case ATTRIBUTEVAL:
				String dimNum = (String)this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
				String propNum = (String)this.getValue(FunctionItemEnum.ATTRIBUTE.getKey(), null);
				Long propId = (Long) CommonServiceHelper.getValueFromDB("eb_customproperty", "id",
						"model,dimension.number,number", new Object[]{getModelId(), dimNum, propNum});
				qb = new QFBuilder("property","=",propId);
				((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(
						qb.toList());
				break;
			default:
				break;
		}
	}

	//多选
	private void showChooseFormForMulSel(){
		// A dimension must be chosen first. For the Attribute function, the user first decides
		// between picking members and using another rule. Otherwise the range picker opens
		// directly.
		String dimNum = (String)this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
		if(dimNum == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "RuleFunctionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		//获取当前功能的名称,如果是某些特殊的则打开另一条规则中的选择窗口用于选择自定义规则
		String currentFunctionName = this.getCurrentFunctionName();
		if(RuleFunctionEnum.Attribute.getName().equals(currentFunctionName)){
			FormShowParameter showP = new FormShowParameter();
			showP.setFormId(MulMembChoose);
			showP.getOpenStyle().setShowType(ShowType.Modal);
			showP.setCustomParam("isFun","true");
			//回调
			showP.setCloseCallBack(new CloseCallBack(this, MulMembChoose));
			this.getView().showForm(showP);
		}else{
			showMulMembForm();
		}
	}

	//单选
	private void showChooseFormForSingleSel(){
		// Same rule as the multi-select path, but the choice dialog is offered for Sibling,
		// Relative and Parent. Its result comes back under SingleMembChoose.
		String dimNum = (String)this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
		if(dimNum == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "RuleFunctionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		//获取当前功能的名称,如果是某些特殊的则打开另一条规则中的选择窗口用于选择自定义规则
		String currentFunctionName = this.getCurrentFunctionName();
		if(RuleFunctionEnum.Sibling.getName().equals(currentFunctionName)
				||RuleFunctionEnum.Relative.getName().equals(currentFunctionName)
				||RuleFunctionEnum.Parent.getName().equals(currentFunctionName)){
			FormShowParameter showP = new FormShowParameter();
			showP.setFormId(MulMembChoose);
			showP.getOpenStyle().setShowType(ShowType.Modal);
			showP.setCustomParam("isFun","true");
			//回调
			showP.setCloseCallBack(new CloseCallBack(this, SingleMembChoose));
			this.getView().showForm(showP);
		}else{
			showSingleMembForm();
		}
	}

	//维度成员选择  单选
	private void showSingleMembForm(){
		// Opens the member F7 under the callback id DIMEMBER. Relative uses a multi-select F7 that
		// is always limited to the dataset. Other functions use a single-select F7 that is limited
		// to the dataset only for the Account dimension.
		String dimNumber = (String)this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(),null);
		String memNumbers = (String)this.getValue(FunctionItemEnum.DIMEMBER.getKey(),null);
		CloseCallBack closeCallBack = new CloseCallBack(this,FunctionItemEnum.DIMEMBER.getKey());
		Long viewId = BusinessModelServiceHelper.getInstance().getViewId(this.getModelId(),dimNumber,this.getModelId());
		String currentFunctionName = getCurrentFunctionName();

		// 如果是相对,则 f7 多选,不使用 相对条件信息
		if(RuleFunctionEnum.Relative.getName().equals(currentFunctionName)){
			//多选f7参数
			MemberF7Parameter f7Param = NewF7Utils.multipleF7(getModelId(),NewF7Utils.getDimension(getModelId(),dimNumber));
			//设置业务模型ID，用于多示图控制
			f7Param.setBusModelId(getBizCtrlRangeId());
			f7Param.setDatasetId(getDatasetId());
			// Preselection needs both the cached numbers and a non-empty field. Each number is
			// resolved through the model cache in the view of the chosen dimension, and numbers
			// that match no member are skipped. If none match, no preselection is set.
			String selectNums = this.getPageCache().get(FunctionItemEnum.DIMEMBER.getKey());
			if(StringUtils.isNotEmpty(selectNums) && StringUtils.isNotEmpty(memNumbers)){
				Set<Long> selectedIds = Sets.newLinkedHashSet();
				IModelCacheHelper modelCache = this.getIModelCacheHelper();
				String[] split = selectNums.split(",");
				for (String memNumber : split) {
					kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, viewId, memNumber);
					if (member != null) {
						selectedIds.add(member.getId());
					}
				}
				if(selectedIds.size()>0){
					f7Param.setSelectIds(selectedIds);
				}
			}

			NewF7Utils.openF7(this.getView(),f7Param,closeCallBack);
		}else {
			MemberF7Parameter f7Param = NewF7Utils.singleF7(getModelId(),NewF7Utils.getDimension(getModelId(),dimNumber));
			//设置业务模型ID，用于多示图控制
			f7Param.setBusModelId(getBizCtrlRangeId());
			//如果维度为科目需要增加数据集的过滤条件
			if(dimNumber.equals(SysDimensionEnum.Account.getNumber())){
				f7Param.setDatasetId(getDatasetId());
			}
			//设置f7交互默认值
			{
				String selectNums = this.getPageCache().get(FunctionItemEnum.DIMEMBER.getKey());
				if(StringUtils.isNotEmpty(selectNums) && StringUtils.isNotEmpty(memNumbers)){
					Set<Long> selectedIds = Sets.newLinkedHashSet();
					IModelCacheHelper modelCache = this.getIModelCacheHelper();
					String[] split = selectNums.split(",");
					for (String memNumber : split) {
						kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, viewId, memNumber);
						if (member != null) {
							selectedIds.add(member.getId());
						}
					}
					if(selectedIds.size()>0){
						f7Param.setSelectIds(selectedIds);
					}
				}
			}


			NewF7Utils.openF7(this.getView(),f7Param,closeCallBack);
		}
	}

	//多选
	private void showMulMembForm(){
		// Cached conditions are passed back only when the field holds directly picked members.
		// After a rule was chosen, the flag is set and the F7 opens empty.
		String dimNum = (String)this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);

		CloseCallBack closeCallBack = new CloseCallBack(this, FunctionItemEnum.DIMEMBERRANGE.getKey());
		String selectedInfo = this.getPageCache().get(FunctionItemEnum.DIMEMBERRANGE.getKey());
		List<MemberCondition> con_list = null;
		String childFun = this.getPageCache().get("childIsFun");
		// 如果没有使用子函数就不传 条件列表, 传入直接拾取的 成员范围列表
		if(StringUtils.isEmpty(childFun) && selectedInfo!=null){
			con_list = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(selectedInfo);
		}
		RangeF7Param f7Param = new RangeF7Param();
		f7Param.setCon_list(con_list);
		f7Param.setSingleSelect(false);
		f7Param.setCloseCallBack(closeCallBack);
		// Account members are filtered to the datasets of the business model and opened with view
		// id 0. Other dimensions use the view that the business model assigns to them.
		if(dimNum.equals(SysDimensionEnum.Account.getNumber())){
			QFBuilder qb = new QFBuilder();
			List<Long> dataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(getBizCtrlRangeId());
			qb.add("dataset","in",dataSetIds);
			f7Param.setqFilters(qb.getFilters());
			CustomF7utils.openCustomF7Range(getModelId(),dimNum,0L,this.getView(),f7Param);
		}
		else{
			Long viewId = BusinessModelServiceHelper.getInstance().getViewId(getBizCtrlRangeId(),dimNum,getModelId());
			CustomF7utils.openCustomF7Range(getModelId(),dimNum,viewId,this.getView(),f7Param);
		}
	}

	//返回实体成员    基于基础数据
	private void showRangeMemberForm(String fieldKey){
		// Opens the member editor modally, with the callback id equal to the field key. Any
		// earlier pick for that field is passed back as "dimMembInfo". The editor gets the model
		// id and business model id and is told that no period is needed.
		FormShowParameter showP = new FormShowParameter();
		showP.setFormId("eb_rulemanagememberedit");
		showP.getOpenStyle().setShowType(ShowType.Modal);
		String cacheStr = this.getPageCache().get(fieldKey);
		if(cacheStr != null){
			showP.setCustomParam("dimMembInfo",cacheStr);
		}
		showP.setCaption(ResManager.loadKDString("函数成员选择", "RuleFunctionEditPlugin_1", "epm-eb-formplugin", new Object[0]));
		//回调
		showP.setCloseCallBack(new CloseCallBack(this,fieldKey));
		showP.setCustomParam("model",getModelId());

		showP.setCustomParam("NoNeedPeriod","true");
		showP.setCustomParam("isEmpFormulaStr",false);

		showP.setCustomParam("bizModelId",getBizCtrlRangeId());

		this.getView().showForm(showP);
	}

	//选择使用另一条规则
	private void showAnotherRuleFunForm(String backKey){
		// Opens the rule-function form again as a nested editor. Its configured plugins are
		// replaced with the relation rule plugin, and the model, business model and dataset ids
		// are passed on.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_rulefunction");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("MODELID",this.getModelId());
		showParameter.setCustomParam("bizModelId",getBizCtrlRangeId());
		showParameter.setCustomParam("dataset",getDatasetId());
		//回调
		showParameter.setCloseCallBack(new CloseCallBack(this,"AntherRuleFun"));
		//这里准备使用此插件做相对条件选择规则脚本页面
		//清空原插件，指定自定义插件
		FormConfig formConfig = FormMetadataCache.getFormConfig("eb_rulefunction");
		formConfig.getPlugins().clear();
		showParameter.setFormConfig(formConfig);
		showParameter.addCustPlugin("kd.epm.eb.formplugin.rulemanage.RelationRuleFunctionEditPlugin");
		//填入父函数的名称 此处用于如果当前函数是原子函数则会隐藏"对应成员"
		String funName = getCurrentFunctionName();
		showParameter.setCustomParam("parentFunName",funName);

		// 填入子函数的规则scipt
		String childFun = this.getPageCache().get("childIsFun");
		if(MulMembChoose.equals(backKey)){ // 选择另一条规则来用于多选维度成员
			String val = this.getPageCache().get(FunctionItemEnum.DIMEMBERRANGE.getKey());
			if(StringUtils.isNotEmpty(childFun) && StringUtils.isNotEmpty(val)) {
				RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
				showParameter.setCustomParam("functionKey",ruleFunction.getFunctionKey());
				showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
			}
		}
		else if(SingleMembChoose.equals(backKey)){// 选择另一条规则来用于单选维度成员
			String val = this.getPageCache().get(FunctionItemEnum.DIMEMBER.getKey());
			if(StringUtils.isNotEmpty(childFun) && StringUtils.isNotEmpty(val)) {
				RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
				showParameter.setCustomParam("functionKey",ruleFunction.getFunctionKey());
				showParameter.setCustomParam("functionInfo",SerializationUtils.serializeToBase64(ruleFunction));
			}
		}

		//传入被计算所在的类型
		showParameter.setCustomParam("mainDimNumber", getMainDimNumber());
		// Must be cached before the form opens; dealCloseCallBackOfAnotherRuleFun reads it to
		// decide which field receives the chosen rule.
		this.getPageCache().put("backKey",backKey);
		// The parent's chosen dimension is passed as "parentFunDim" for the nested form.
		String dimNum = (String)this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
		showParameter.setCustomParam("parentFunDim",dimNum);

		this.getView().showForm(showParameter);

	}


	/**
	 * Inverted storage: turning handling off stores "true", and turning it on stores null. The
	 * check treats a null entry as "handle changes".
	 */
	private void setNeedDealPropertyChange(boolean needDeal){
		if(needDeal){
			this.getPageCache().put("NeedDealPropertyChange", null);
		}
		else {
			this.getPageCache().put("NeedDealPropertyChange","true");
		}
	}

	/**
	 * Returns true only when the "NeedDealPropertyChange" entry is null, that is, outside an
	 * updateFieldShow reset.
	 */
	private boolean checkNeedDealPropertyChange(){
		String result = this.getPageCache().get("NeedDealPropertyChange");
		if(result == null){
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
	}

	/**
	 * Returns the name in the first selected row of the function grid, or null when no row is
	 * selected.
	 */
	private String getCurrentFunctionName(){
		EntryGrid entryGrid = this.getControl(functionEntityKey);
		int[] selectRows =entryGrid.getSelectRows();
		if(selectRows.length > 0){
			DynamicObject row = this.getModel().getEntryRowEntity(functionEntityKey,selectRows[0]);
			if(row != null){
				return row.getString("functionname");
			}
		}
		return null;
	}


	//=================================function edit plugin method====================================//
	protected AbstractFunctionEditPlugin getFunctionEditPlugin() {
		// Created once, on the first call made while a function is selected, and kept afterwards.
		// The class name is built from the package, the function's short name and "FunctionEdit".
		// A missing class falls back to AbstractFunctionEditPlugin, and a failure there becomes
		// KDBizException. Other reflection errors are swallowed and the method returns null.
		// Before any function is selected, it also returns null.
		String functionName = this.getCurrentFunctionName();
		if(this.functionEditPlugin == null && StringUtils.isNotEmpty(functionName)){
			RuleFunctionEnum functionEnum = RuleFunctionEnum.valueOf(functionName);
			String functionEditClassName = "kd.epm.eb.formplugin.rulemanage.functionEdit."+functionEnum.getShortName()+"FunctionEdit";
			try {
				functionEditPlugin = (AbstractFunctionEditPlugin)Class.forName(functionEditClassName).newInstance();
			} catch (Exception e) {
				if(e instanceof  ClassNotFoundException){
					try {
						functionEditClassName = "kd.epm.eb.formplugin.rulemanage.functionEdit.AbstractFunctionEditPlugin";
						functionEditPlugin = (AbstractFunctionEditPlugin)Class.forName(functionEditClassName).newInstance();
					} catch (Exception ex) {
						throw new KDBizException(ex.toString());
					}
				}
			}
			if(functionEditPlugin!=null){
				functionEditPlugin.setFormPlugin(this);
				functionEditPlugin.setFunctionName(functionName);
			}
		}
		return functionEditPlugin;
	}
	//=================================function edit plugin method====================================//


	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		QFBuilder qb = new QFBuilder("id", "=", 887661850899042363L);
		Collection<DynamicObject> catalog = BusinessDataServiceHelper.
				loadFromCache(SysDimensionEnum.Entity.getMemberTreemodel(), "id,model.id,model.number,parent.id as pId", qb.toArrays()).values();
		for (DynamicObject doj : catalog) {
			doj.get("parent.id");
		}
		// Finds the first function whose lowercased name contains the lowercased text, searching
		// from the top. The lowercased text and the matching row are cached for the previous/next
		// buttons. With no match, both are cleared.
		String searchText = searchEnterEvent.getText();
		if(searchText==null || searchText.trim().equals("")){
			this.getView().showTipNotification(ResManager.loadKDString("请输入先输入函数名称", "RuleFunctionEditPlugin_4", "epm-eb-formplugin", new Object[0]));
		}else{
			//不区分字母大小写
			searchText = searchText.toLowerCase(Locale.getDefault());
			IDataModel dataModel = getModel();
			int matchIndex = -1;
			int rowCount = dataModel.getEntryRowCount(functionEntityKey);
			for(int index=0;index<rowCount;index++){
				String functionName = (String)dataModel.getValue("functionname",index);
				if(functionName.toLowerCase(Locale.getDefault()).contains(searchText)){
					matchIndex = index;
					break;
				}
			}
			if(matchIndex==-1){
				this.getView().showTipNotification(ResManager.loadKDString("无相关数据", "RuleFunctionEditPlugin_5", "epm-eb-formplugin", new Object[0]));
				this.getOrCacheSearchStr("");
				this.getOrSetSearchRowIndex(search_rowIndex_forRemove);
			}
			else{
				EntryGrid entryGrid = this.getControl(functionEntityKey);
				entryGrid.selectRows(matchIndex);
				// Raises the grid's row-click handling, so the fields follow the selection as if
				// the user had clicked the row.
				entryGrid.entryRowClick(matchIndex);
				//缓存查询字符串及搜索到的行号
				this.getOrCacheSearchStr(searchText);
				this.getOrSetSearchRowIndex(matchIndex);
			}
		}
	}



	/**
	 * Continues forward from the cached row using the cached text, which search stored already
	 * lowercased. With no cached row, the index reads as -1 and the scan starts at row 0. For
	 * example, with a cached row of 3 and 10 rows, rows 4 through 9 are checked.
	 */
	private void searchNext(){
		String searchText = getOrCacheSearchStr(null);
		if(searchText != null) {
			int matchIndex = -1;
			IDataModel dataModel = getModel();
			int currentIndex = getOrSetSearchRowIndex(search_rowIndex_forGet);
			int rowCount = dataModel.getEntryRowCount(functionEntityKey);
			for(int index=currentIndex+1;index<rowCount;index++){
				String functionName = (String)dataModel.getValue("functionname",index);
				if(functionName.toLowerCase(Locale.getDefault()).contains(searchText)){
					matchIndex = index;
					break;
				}
			}
			if(matchIndex==-1){
				this.getView().showTipNotification(ResManager.loadKDString("当前已是匹配的最后一条数据", "RuleFunctionEditPlugin_7", "epm-eb-formplugin", new Object[0]));
			}
			else{
				EntryGrid entryGrid = this.getControl(functionEntityKey);
				entryGrid.selectRows(matchIndex);
				entryGrid.entryRowClick(matchIndex);
				//缓存查询字符串及搜索到的行号
				this.getOrCacheSearchStr(searchText);
				this.getOrSetSearchRowIndex(matchIndex);
			}
		}
		else{
			this.getView().showTipNotification(ResManager.loadKDString("请输入先输入函数名称后按回车键", "RuleFunctionEditPlugin_6", "epm-eb-formplugin", new Object[0]));
		}
	}

	/**
	 * Scans backward from the row before the cached one. With no cached row, the start index is
	 * -2, the loop never runs, and the "first match" tip appears. The search text is unchanged
	 * here, so only the row is stored again.
	 */
	private void searchPre(){
		String searchText = getOrCacheSearchStr(null);
		if(searchText != null){
			IDataModel dataModel = getModel();
			int currentIndex = this.getOrSetSearchRowIndex(search_rowIndex_forGet);
			int matchIndex = -1;
			for(int index=currentIndex-1;index>=0;index --){
				String functionName = (String)dataModel.getValue("functionname",index);
				if(functionName.toLowerCase(Locale.getDefault()).contains(searchText)){
					matchIndex = index;
					break;
				}
			}
			if(matchIndex==-1){
				this.getView().showTipNotification(ResManager.loadKDString("当前已是匹配的第一条数据", "RuleFunctionEditPlugin_8", "epm-eb-formplugin", new Object[0]));
			}
			else{//当搜索到相关的数据时，选中此行，返回行号
				EntryGrid entryGrid = this.getControl(functionEntityKey);
				entryGrid.selectRows(matchIndex);
				entryGrid.entryRowClick(matchIndex);
				this.getOrSetSearchRowIndex(matchIndex);
			}
		}
		else{
			this.getView().showTipNotification(ResManager.loadKDString("请输入先输入函数名称后按回车键", "RuleFunctionEditPlugin_6", "epm-eb-formplugin", new Object[0]));
		}
	}

	/**
	 * Three modes chosen by sentinel. -1 returns the cached row, or -1 when nothing is cached. -2
	 * removes the cached row and returns -2. Any other value is stored and returned unchanged.
	 */
	protected int getOrSetSearchRowIndex(int rowIndex){
		if(rowIndex==search_rowIndex_forGet){//获取行号
			String cache = this.getPageCache().get(search_rowIndex_key);
			if(cache != null)
				rowIndex = Integer.parseInt(cache);
		}
		else if(rowIndex==search_rowIndex_forRemove){//删除
			this.getPageCache().remove(search_rowIndex_key);
		}
		else{
			this.getPageCache().put(search_rowIndex_key,String.valueOf(rowIndex));
		}
		return rowIndex;
	}

	/**
	 * A null argument reads the cached text. Passing "" clears it by storing null. Any other text
	 * is stored. Store mode always returns null, so the return value only matters for reads.
	 */
	protected String getOrCacheSearchStr(String text){
		if(text == null){
			return this.getPageCache().get(function_search_str);
		}
		else{
			if(text.equals(""))
				text = null;
			this.getPageCache().put(function_search_str,text);
		}
		return null;
	}
}
