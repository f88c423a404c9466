/*
 * Lets a user choose which dimensions of a budget model are checked for data permissions. On new
 * data the model is fixed first, from a form parameter or the user's saved selection, and its id
 * is cached under "model". The grid is then filled with the model's stored control dimensions,
 * minus the exempt ones, and those rows are locked. Their numbers are cached as the "old" set. The
 * dimension picker hides chosen and exempt dimensions, and deletion refuses the Entity dimension
 * and asks for confirmation when permission records exist. On confirm the chosen set is saved and
 * compared with the old set to update versions and records, then returned to the parent.
 */
package kd.epm.eb.formplugin.perm;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.utils.PermControlDimUtil;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.membpermlog.EbMembPermLogHelper;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.membpermlog.MembPermType;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

public class EbPermDimSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Used both as the model field key and as the page cache key holding the model id that
	 * getModelId parses.
	 */
	private static final String MODEL = "model";

	private static final String BTN_NEWENTRY = "newentry";
	private static final String BTN_DELETEENTRY = "deleteentry";
	private static final String BTN_SURE = "btn_sure";

	private static final String ENTRYENTITY = "entryentity";
	private static final String PERCONTROLDIM = "permcontroldim";
	private static final String INITPERMDIMROWS = "initPermDimRows";

	// EB体系下不做权限校验的维度
	private static final Set<String> eb_noCheckDims = new HashSet<>(Arrays.asList(SysDimensionEnum.Currency.getNumber(),
			SysDimensionEnum.Period.getNumber(), SysDimensionEnum.Year.getNumber(),
			SysDimensionEnum.InternalCompany.getNumber(), SysDimensionEnum.Scenario.getNumber(),
			SysDimensionEnum.DataType.getNumber(),SysDimensionEnum.Process.getNumber()));

	// 预算模型下不做权限校验的维度：币种、内部公司、预算期间
	private static final Set<String> bgmd_noCheckDims = new HashSet<>(Arrays.asList(SysDimensionEnum.Currency.getNumber(),
			SysDimensionEnum.InternalCompany.getNumber(), "BudgetPeriod"));

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Order matters: initModel writes the model id to the page cache, and initEntry reads it
		// through getModelId to load rows.
		initModel();
		initEntry();
	}

	private void initEntry() {
		// 初始化原有分录行
		loadEntryData();
	}




	/**
	 * Blank rows are skipped and duplicates collapse, so the result is the distinct dimension
	 * numbers currently in the grid; it feeds both the picker exclusion filter and the saved
	 * value.
	 */
	private Set<String> getSelectedDims(){
		Set<String> perControlDims = new HashSet<>(16);
		DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);
		if (CollectionUtils.isNotEmpty(entity)){
			for (DynamicObject dynamicObject : entity) {
				String dimNumber = dynamicObject.getString(PERCONTROLDIM + ".number");
				if (StringUtils.isNotEmpty(dimNumber)) {
					perControlDims.add(dimNumber);
				}
			}
		}
		return perControlDims;
	}


	private void loadEntryData() {
		// Rows are cleared first so a model switch never keeps the previous model's rows; with no
		// model the grid stays empty and the cached old set is left as it was.
		getModel().deleteEntryData(ENTRYENTITY);

		if (IDUtils.isEmptyLong(getModelId())){
			return;
		}

		List<Dimension> permControlDim = PermControlDimUtil.getPermControlDim(getModelId());

		// When nothing is stored for the model, the Entity dimension is offered as the default
		// row, if the model has one.
		if (permControlDim.size()==0){
			// 如果查询不到，设置个组织维度
			Dimension dimension = getIModelCacheHelper().getDimension("Entity");
			if (dimension!=null){
				permControlDim.add(dimension);
			}
		}

		// Exempt dimensions depend on the model kind: currency, period, year, internal company,
		// scenario, data type and process for EB models, and currency, internal company and
		// BudgetPeriod otherwise.
		if (permControlDim.size() > 0) {
			if(isModelByEB()) {
				permControlDim.removeIf(e -> eb_noCheckDims.contains(e.getNumber()));
			} else {
				permControlDim.removeIf(e -> bgmd_noCheckDims.contains(e.getNumber()));
			}
		}

		Set<String> oldPermCtrlDims = new HashSet<>(permControlDim.size());

		if (!permControlDim.isEmpty()) {
			IDataModel iDataModel = this.getModel();
			iDataModel.beginInit();
			// The returned row indexes line up with permControlDim positions, so index i receives
			// dimension i; the grid is refreshed once with updateView after endInit.
			int[] indexs = iDataModel.batchCreateNewEntryRow(ENTRYENTITY, permControlDim.size());
			for (int i = 0; i < permControlDim.size(); i++) {
				int index = indexs[i];
				Dimension dimension = permControlDim.get(i);
				iDataModel.setValue(PERCONTROLDIM, dimension.getId(), index);

				// 已有的权限控制维度行不可编辑
				getView().setEnable(Boolean.FALSE, index, new String[]{PERCONTROLDIM});

				// These numbers become the baseline that updateMembPermInfo compares against on
				// save.
				oldPermCtrlDims.add(dimension.getNumber());
			}
			iDataModel.endInit();
			getView().updateView(ENTRYENTITY);
		}

		// 保存一份旧的数据
		getOrCacheOldPermCtrlDims(oldPermCtrlDims);
	}

	/**
	 * Returns false when no model cache helper is available, so the non-EB exemption set is used.
	 */
	private boolean isModelByEB(){
		boolean isModelByEB = false;
		IModelCacheHelper iModelCacheHelper = this.getIModelCacheHelper();
		if (iModelCacheHelper != null){
			isModelByEB = iModelCacheHelper.getModelobj().isModelByEB();
		}
		return isModelByEB;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 绑定事件
		this.addClickListeners(new String[] { BTN_SURE, BTN_NEWENTRY, BTN_DELETEENTRY });
		// Both the model and dimension pickers route through beforeF7Select, which tells them
		// apart by property name.
		BasedataEdit model = (BasedataEdit) this.getControl(MODEL);
		model.addBeforeF7SelectListener(this);
		BasedataEdit dimension = (BasedataEdit) this.getControl(PERCONTROLDIM);
		dimension.addBeforeF7SelectListener(this);

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if (MODEL.equals(key)) {
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			// Filters already on the control are kept and the model filter from ModelUtil is
			// appended to them.
			List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
			if (qFilterList == null) {
				qFilterList = new ArrayList<QFilter>();
			}
            qFilterList.addAll(ModelUtil.getModelFilter(getView(),true));
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "shownumber"));
		} else if (PERCONTROLDIM.equals(key)) {
			// 权限控制维度：按当前体系过滤，剔除已选维度和不校验的维度
			setDimFilter(e);
		}
	}

	private void setDimFilter(BeforeF7SelectEvent e) {
		// Opening the dimension picker without a model fails with a business exception.
		if (IDUtils.isEmptyLong(getModelId())){
			throw new KDBizException(ResManager.loadKDString("请先选择体系。","EbPermDimSettingPlugin_1","epm-eb-formplugin",new Object[0]));
		}
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		List<QFilter> qFilterList = ((BasedataEdit) this.getControl(PERCONTROLDIM)).getQFilters();
		if (qFilterList == null) {
			qFilterList = new ArrayList<QFilter>();
		}
		// 当前环境下模型id
		qFilterList.add(new QFilter("model", "=", this.getModelId()));
		// 去掉已添加维度
		qFilterList.add(new QFilter("number", "not in", this.getSelectedDims()));

		Set<String> noCheckDims = isModelByEB() ? eb_noCheckDims : bgmd_noCheckDims;
		qFilterList.add(new QFilter("number", "not in", noCheckDims));

		
		showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "number"));
	}



	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate formOperate = (AbstractOperate) args.getSource();
		String type = (formOperate).getOperateKey();

		// Only the delete-row operation is validated here; adding rows needs no check.
		if (BTN_DELETEENTRY.equals(type)) {
			// 删除分录前校验
			checkDelRows();
		}
	}

	private void checkDelRows() {
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
		int[] selectRows =  entryGrid.getSelectRows();
		if (selectRows.length > 0) {
			// The selection only gates the check; the row acted on is the current row, so one row
			// is handled per delete even with several selected.
			int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
			DynamicObject dataEntity = (DynamicObject) this.getModel().getValue(PERCONTROLDIM, entryCurrentRowIndex);
			String value = dataEntity !=null ? dataEntity.getString("number"):null;
			// 维度number非空时，根据维度number进行校验
			if (StringUtils.isEmpty(value)) {
				// 无编码信息直接删除
				this.getModel().deleteEntryRow(ENTRYENTITY, entryCurrentRowIndex);
			} else {
				//禁止删除组织维度
				if (SysDimensionEnum.Entity.getNumber().equals(value)) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("组织维度默认验权，不可删除","EbPermDimSettingPlugin_2","epm-eb-formplugin",new Object[0]));
					return;
				}

				//如果存在权限分配记录，给提示
				if (checkIsExistPermRecord(value)) {
					// Deletion is deferred: the "confirmDel" callback removes the row only if the
					// user answers Yes.
					IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
					this.getView().showConfirm(ResManager.loadResFormat("当前维度 [%1]，已经存在数据权限授权记录，删除权限控制维度后，将不再校验该维度的数据读写等相关权限，请确认",
							"EbPermDimSettingPlugin_3", "epm-eb-formplugin", modelCache.getDimension(value).getName()),
							MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmDel", this));
				} else {
					//删除分录上的维度
					delRow();
				}
			}
		}
	}

	//判断该维度是否存在数据权限授权记录
	private boolean checkIsExistPermRecord(String dimNumber) {
		// An unknown dimension number counts as having no records.
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		if (dimension != null) {
			Long dimensionId = dimension.getId();
			Set<Long> mainRecordIds = MembPermRecordUtil.getMainRecordIdByDims(Sets.newHashSet(dimensionId), PermGroupEnum.DATA);
			return !mainRecordIds.isEmpty();
		}
		return false;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String key = evt.getCallBackId();
		if (("confirmDel").equals(key)) {
			// 确认后删除当前行
			if (MessageBoxResult.Yes.equals(evt.getResult())) {
				delRow();
			}
		}
	}

	/**
	 * Reads the current row index at call time, which for the confirm path is the row current when
	 * the dialog closes.
	 */
	private void delRow() {
		int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
		this.getModel().deleteEntryRow(ENTRYENTITY, entryCurrentRowIndex);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (BTN_SURE.equals(key)) {
			this.dealSave();
		}
	}

	/**
	 * Runs only from the confirm button; without a model nothing is saved and the form stays open.
	 */
	private void dealSave() {
		if (IDUtils.isEmptyLong(getModelId())){
			return;
		}
		// The set is joined with "!" in hash-set order, e.g. {Entity, Account} could be stored as
		// "Entity!Account".
		Set<String> perControlDims = getSelectedDims();

		// 保存数据
		PermControlDimUtil.savePermControlDim(getModelId(), String.join("!", perControlDims));

		// 新增或删除维度时升级相关维度版本，并删除被移除维度的数据权限记录
		this.updateMembPermInfo(perControlDims);

		// 回传当前集合
		this.getView().returnDataToParent(SerializationUtils.toJsonString(perControlDims));

		// 关闭界面
		getView().close();
	}

	/**
	 * Two uses in one: a non-null set is written to the page cache and returned; null reads the
	 * cached set back, or an empty set if none was cached.
	 */
	private Set<String> getOrCacheOldPermCtrlDims(Set<String> permCtrlDims){
		if (permCtrlDims == null){
			String cacheStr = getPageCache().get("OldPermCtrlDims");
			if (! isEmptyStr(cacheStr)){
				permCtrlDims = SerializationUtils.fromJsonString(cacheStr, HashSet.class);
			}else {
				permCtrlDims = new HashSet<>(16);
			}
		}else {
			getPageCache().put("OldPermCtrlDims", SerializationUtils.toJsonString(permCtrlDims));
		}
		return permCtrlDims;

	}

	/**
	 * Works out, against the set cached on load, which dimensions were added and which were
	 * removed.
	 */
	private void updateMembPermInfo(Set<String> newPermControlDims){
		Set<String> oldPermCtrlDims = getOrCacheOldPermCtrlDims(null);

		Set<String> newAddDims = new HashSet<>(16);
		for (String dimNum: newPermControlDims){
			// Removing each new number from the old set leaves only removed dimensions in it; e.g.
			// old {Entity, Account} and new {Entity, Product} give removed {Account} and added
			// {Product}.
			if (!oldPermCtrlDims.remove(dimNum)){
				newAddDims.add(dimNum);
			}
		}

		// When the set is unchanged, no versions are bumped and no records are touched.
		if (isNotEmptyColl(oldPermCtrlDims) || isNotEmptyColl(newAddDims)){
			IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
			List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
			List<Long> toUpVerDimIds = new ArrayList<>(16);
			Set<Long> toDelRecordDimIds = new HashSet<>(16);

			// Numbers are mapped to ids through the model's dimension list; a number not in that
			// list is ignored.
			for (Dimension dimension: dimensionList){
				// 被移除的维度变更版本，并删除分配记录
				if (oldPermCtrlDims.contains(dimension.getNumber())){
					toUpVerDimIds.add(dimension.getId());
					toDelRecordDimIds.add(dimension.getId());
				}
				// 新添加的部分变更版本
				else if (newAddDims.contains(dimension.getNumber())){
					toUpVerDimIds.add(dimension.getId());
				}
			}

			// 变更版本
			DimMembPermVerHelper.upateVer4BatDimension(toUpVerDimIds);

			// 删除分配记录
			if (isNotEmptyColl(toDelRecordDimIds)){
				// Data-permission records go only for removed dimensions, and the deletion is
				// logged with their ids.
				MembPermRecordUtil.delPermRecordByDims(toDelRecordDimIds, PermGroupEnum.DATA);
				EbMembPermLogHelper.addOpLog(getModelId(), 0L, 0L, 0L, MembPermType.DAG,
						"delByDimsOnPermDimSet->refDimIds:" + SerializationUtils.toJsonString(toDelRecordDimIds), MembPermOpType.DEL);
			}

		}

	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String itemKey = e.getProperty().getName();
		if (MODEL.equals(itemKey)) {

			// Only the first change set entry is read, holding the newly chosen model or null when
			// cleared.
			DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
			if (newValue != null) {
				// The id is cached as a string and parsed back by getModelId; the user's model
				// selection is also updated.
				this.getView().getPageCache().put("model", newValue.getString("id"));
				//保存userself
				UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),getModelId());
			}else{
				this.getView().getPageCache().remove("model");
			}
			//切换模型需要刷新分录
			initEntry();
		}
	}

	@Override
	public Long getModelId() {
		// When nothing is cached, the result is whatever IDUtils.toLong gives for a missing value,
		// which callers test with isEmptyLong.
		return IDUtils.toLong(this.getView().getPageCache().get("model"));
	}

	private void initModel() {
		// The model field is locked, so this form works on the model it was opened with.
		this.getView().setEnable(false, MODEL);

		// A model passed in by the caller wins; otherwise the user's saved BGMD selection is used.
		Long modelId = (Long) this.getCustomFormParam("modelId");
		if (isEmpty(modelId)){
			UserSelectModel userSelect = UserSelectServiceHelperNew.getUserSelect(UserUtils.getUserId(), "id,model,application,entity,period,currency,modifier,onlymodel,formid,date,version,bizmodel,modeltype", ApplicationTypeEnum.BGMD, getView());
			if (userSelect!=null){
				modelId = userSelect.getModel();
			}
		}

		// The model is applied only if the user holds root permission on it; otherwise a tip is
		// shown and no model id is cached, so the grid stays empty.
		if (IDUtils.isNotNull(modelId) && ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(),modelId)){
			this.getModel().setValue(MODEL, modelId);
			this.getView().getPageCache().put(MODEL, modelId.toString());
		}else {

			this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。","EbPermDimSettingPlugin_1","epm-eb-formplugin",new Object[0]));
		}
	}

}
