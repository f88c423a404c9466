/*
 * Edit-form plugin for a data-integration plan that maps the fields of a source table onto the
 * dimensions and metrics of a budget dataset. When the dataset changes, the dimension-mapping grid
 * is rebuilt with one row per dimension. When the source table changes, the field lists of three
 * combo boxes are reloaded. Cell clicks open member selectors whose close callback writes the
 * chosen member back into the current grid row. On save, the form runs its own checks and then
 * asks DataIntegrationService to create the plan, storing the returned ids and table name on the
 * form. Rows in the two grids clear each other's fields through propertyChanged, so edits must
 * pass through the data model for those rules to run.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricType;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationPlan;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据集成设置编辑界面插件 描述：kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationPlugin
 *
 */
public class DataIntegrationPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, CellClickListener {

	/**
	 * Logs any failure raised while the plan is created during save, before it is rethrown as a
	 * business exception.
	 */
	private static final Log log = LogFactory.getLog(DataIntegrationPlugin.class);

	// field keys
	private static final String DATASET_KEY = "datasetid";
	private static final String MODEL_KEY = "modelid";
	private static final String SOURCEOJB_KEY = "sourceobj";
	private static final String DIMMAPENTITY_KEY = "dimmapentity";
	private static final String METRICMAPENTITY_KEY = "metricmapentity";

	/**
	 * Keys of fields inside the mapping entry rows and of the single-metric combo box; they are
	 * used with a row index when set on the model.
	 */
	private static final String DIMSOURCE_KEY = "dimsource";
	private static final String METRICSOURCENAME_KEY = "metricsourcename";
	private static final String SRCSINGLEMETRIC_KEY = "srcsinglemetric";
	private static final String SRCMETRICTYPE_KEY = "srcmetrictype";

	private static final String DIMMEMBER_KEY = "dimmember";//语义值的名称
	private static final String DIMMEMBMAP_KEY = "dimmembmap";
	private static final String TARGETSYS_KEY = "targetsys";

	/**
	 * Registers the toolbar, five F7 fields and both grids; the two grids are cast without a null
	 * check, so both controls must exist on the form.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners(new String[] { "toolbarap" });
		addF7SelectListener(MODEL_KEY, DATASET_KEY, SOURCEOJB_KEY,DIMMEMBMAP_KEY,TARGETSYS_KEY);
		EntryGrid dimMapEntryGrid = (EntryGrid) this.getControl(DIMMAPENTITY_KEY);
		dimMapEntryGrid.addCellClickListener(this);
		EntryGrid metricMapEntryGrid = (EntryGrid) this.getControl(METRICMAPENTITY_KEY);
		metricMapEntryGrid.addCellClickListener(this);
	}

	/**
	 * Skips any key whose control is missing, so a form without one of the F7 fields still
	 * registers the rest.
	 */
	private void addF7SelectListener(String... keys) {
		for (String key : keys) {
			BasedataEdit basedataEdit = (BasedataEdit) this.getControl(key);
			if (basedataEdit != null) {
				basedataEdit.addBeforeF7SelectListener(this);
			}
		}
	}

	/**
	 * Takes the model and dataset from the custom parameters "modelId" and "datasetId" of the
	 * caller; setting DATASET_KEY fires propertyChanged, which rebuilds the dimension grid for
	 * that dataset.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long modelId = (Long) formShowParameter.getCustomParam("modelId");
		Long dateSetId = (Long) formShowParameter.getCustomParam("datasetId");
		this.getModel().setValue( DATASET_KEY, dateSetId);
		this.getModel().setValue( MODEL_KEY, modelId);
		this.getView().setEnable(Boolean.FALSE, new String[] { "type" });
	}

	/**
	 * Reloads the combo options for a stored plan without clearing, so saved source-field choices
	 * stay valid after load.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		DynamicObject newSourceObj = (DynamicObject) this.getModel().getValue(SOURCEOJB_KEY);
		updateMapEntity4SourceObj(newSourceObj, false);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
	}

	/**
	 * Each branch reads only the first entry of the change set, so it assumes one changed row per
	 * event. The clearing branches only act on a non-blank new value; because they clear by
	 * setting null, the follow-up change events fail that check and the cascade stops after one
	 * step.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		switch (propName) {
		case SOURCEOJB_KEY:
			DynamicObject sourceObjValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			afterSourceObjChange(sourceObjValue);
			break;
		case DATASET_KEY:
			DynamicObject datasetObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
			updataDimMapEntity4DataSet(datasetObj);
			break;
		// A row maps either source fields or a fixed member: choosing a source field clears the
		// member name and number.
		case DIMSOURCE_KEY:
			Object newValueDimsrc = e.getChangeSet()[0].getNewValue();
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			if (newValueDimsrc != null && StringUtils.isNotBlank(newValueDimsrc.toString())) {
				this.getModel().setValue(DIMMEMBER_KEY, null, rowIndex);
				this.getModel().setValue("dimmembnum", null, rowIndex);
			}
			break;
		// Copies the chosen source field into metricsource, which is the field baseValidate checks
		// in multiple-metric mode.
		case METRICSOURCENAME_KEY:
			this.getModel().setValue("metricsource", e.getChangeSet()[0].getNewValue(),
					e.getChangeSet()[0].getRowIndex());
			break;
		// A fixed member excludes both source fields and a member mapping in the same row.
		case DIMMEMBER_KEY:
			Object newValueDimmember = e.getChangeSet()[0].getNewValue();
			int rowIndexDimmember = e.getChangeSet()[0].getRowIndex();
			if (newValueDimmember != null && StringUtils.isNotBlank(newValueDimmember.toString())) {
				this.getModel().setValue(DIMSOURCE_KEY, null, rowIndexDimmember);
				this.getModel().setValue(DIMMEMBMAP_KEY, null, rowIndexDimmember);
			}
			break;
		case DIMMEMBMAP_KEY:
			Object newValueMap = e.getChangeSet()[0].getNewValue();
			int rowIndexMap = e.getChangeSet()[0].getRowIndex();
			if (newValueMap != null && StringUtils.isNotBlank(newValueMap.toString())) {
				this.getModel().setValue(DIMMEMBER_KEY, null, rowIndexMap);
			}
			break;
		// Visibility is switched before the grid is changed, so the single-metric value or metric
		// rows are cleared before the metric dimension row is added or removed.
		case SRCMETRICTYPE_KEY:
			String newValMetricType = (String) e.getChangeSet()[0].getNewValue();
			setMetriTypeVisible(newValMetricType);
			updataDimMapEntity4MetricType(newValMetricType);
			break;
		default:
			break;
		}
	}

	/**
	 * In multiple mode, the metric dimension is mapped through the metric grid, so only the first
	 * row whose dimtarget is the metric number is removed. In any other mode, a row for the metric
	 * dimension found in the dataset's "entryentity" is appended at the end. Here the dataset must
	 * be set, or getDynamicObjectCollection is called on null.
	 */
	private void updataDimMapEntity4MetricType(String metricType) {
		DynamicObjectCollection dimMapInfo = this.getModel()
				.getEntryEntity(DIMMAPENTITY_KEY);
		if (DataIntegrationMetricType.MUTIPLE.getCode().equals(metricType)) {
			for (int i = 0; i < dimMapInfo.size(); i++) {
				if (SysDimensionEnum.Metric.getNumber().equals(dimMapInfo.get(i).getString("dimtarget"))) {
					this.getModel().deleteEntryRow(DIMMAPENTITY_KEY, i);
					return;
				}
			}
		} else {
			DynamicObject datasetObj = (DynamicObject) this.getModel().getValue(DATASET_KEY);
			DynamicObjectCollection allDims = datasetObj.getDynamicObjectCollection("entryentity");
			DynamicObject metricDim = null;
			for (DynamicObject dim : allDims) {
				if (SysDimensionEnum.Metric.getNumber().equals(dim.getString("datasetdim.number"))) {
					metricDim = dim;
					break;
				}
			}
			if (metricDim != null) {
				int newRowIndex = this.getModel().createNewEntryRow(DIMMAPENTITY_KEY);
				this.getModel().setValue("dimtarget", metricDim.getString("datasetdim.number"), newRowIndex);
				this.getModel().setValue("dimtargetname", metricDim.getString("datasetdim.name"), newRowIndex);
				this.getModel().setValue("dimtargetid", metricDim.getLong("datasetdim.id"), newRowIndex);
			}
		}
	}

	/**
	 * A metric type of null or of any value other than SINGLE takes the multiple-metric branch:
	 * the metric grid is shown and the single-metric value is cleared.
	 */
	private void setMetriTypeVisible(String metricType) {
		if (DataIntegrationMetricType.SINGLE.getCode().equals(metricType)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "flexmetricmap" });
			this.getView().setVisible(Boolean.TRUE, new String[] { SRCSINGLEMETRIC_KEY });
			// 如果由多选度量切换过来，清空度量映射分录
			this.getModel().deleteEntryData(METRICMAPENTITY_KEY);
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[] { "flexmetricmap" });
			this.getView().setVisible(Boolean.FALSE, new String[] { SRCSINGLEMETRIC_KEY });
			// 如果由单选度量切换过来，清空度量下拉的值
			this.getModel().setValue(SRCSINGLEMETRIC_KEY, null);
		}
	}

	/**
	 * 源对象值改变后触发
	 *
	 * @param newSourceObj
	 */
	private void afterSourceObjChange(DynamicObject newSourceObj) {
		// Derives sourcesys from the "group" of the chosen table. It stays null when the table or
		// its group is empty, and then all combo lists are emptied.
		Long sourceSysId = null;
		if (newSourceObj != null) {
			DynamicObject sourceSysObj = newSourceObj.getDynamicObject("group");
			if (sourceSysObj != null) {
				sourceSysId = sourceSysObj.getLong("id");
			}
		}
		this.getModel().setValue("sourcesys", sourceSysId);
		updateMapEntity4SourceObj(newSourceObj, true);
	}

	/**
	 * 更新各映射分录的源字段下拉和单度量下拉
	 *
	 * @param newSourceObj
	 * @param needClear
	 */
	private void updateMapEntity4SourceObj(DynamicObject newSourceObj, boolean needClear) {

		// When needClear is true, every dimsource and metricsourcename is blanked before new
		// options are set, so no row keeps a field name from the previous table.
		IDataModel dataModel = this.getModel();
		if (needClear) {
			//清空
			int dimMampEntityRowCount = dataModel.getEntryRowCount(DIMMAPENTITY_KEY);
			for (int index = 0; index < dimMampEntityRowCount; index++) {
				dataModel.setValue(DIMSOURCE_KEY, null, index);
			}
			int metricMampEntityRowCount = dataModel.getEntryRowCount(METRICMAPENTITY_KEY);
			for (int index = 0; index < metricMampEntityRowCount; index++) {
				dataModel.setValue(METRICSOURCENAME_KEY, null, index);
			}
		}

		//各下拉的选项
		List<ComboItem> itemList = new ArrayList<>(10);
		// The F7 value may not hold the field entries, so the full schema record is loaded by id.
		// Each prop_entryentity row becomes one option, with prop_label shown and prop_name
		// stored. For example, a table with three fields gives three options in each combo.
		if (newSourceObj != null) {
			newSourceObj = BusinessDataServiceHelper.loadSingle(newSourceObj.getLong("id"), "isc_metadata_schema");
			DynamicObjectCollection props = newSourceObj.getDynamicObjectCollection("prop_entryentity");
			for (DynamicObject prop : props) {
				String name = prop.getString("prop_label");//isc字段的显示名称作为系统字段名称显示
				String number = prop.getString("prop_name");
				String dataType = prop.getString("data_type");
				ComboItem item = new ComboItem(new LocaleString(name), number);
				itemList.add(item);
			}
		}
		ComboEdit dimSourceCombo = (ComboEdit) this.getControl(DIMSOURCE_KEY);
		ComboEdit metricSourceCombo = (ComboEdit) this.getControl(METRICSOURCENAME_KEY);
		ComboEdit singleMetricCombo = (ComboEdit) this.getControl(SRCSINGLEMETRIC_KEY);

		// One list is shared by all three combos, so dimension sources, metric sources and the
		// single metric offer the same fields.
		dimSourceCombo.setComboItems(itemList);
		metricSourceCombo.setComboItems(itemList);
		singleMetricCombo.setComboItems(itemList);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Validation runs outside the try block, so its messages reach the user unchanged. Any
		// failure inside the try, including a missing source table or target system from
		// getPropValueOfF7Obj, is logged and rethrown with its message in the "check the
		// parameters" text, or with toString() when the message is blank.
		if (args.getSource() instanceof FormOperate) {
			String operation = ((FormOperate) args.getSource()).getOperateKey();
			if ("save".equals(operation)) {
				baseValidate();
				try {
					Long sourceObjId = this.getPropValueOfF7Obj(SOURCEOJB_KEY, "id");
					Long id = (Long) this.getModel().getValue("id");
					// A new plan has id null or 0 and gets a global id before createPlan, so the
					// plan and the saved record share the id. The returned target object, trigger
					// and table name are written back before the save proceeds.
					if (id == null || id == 0) {
						id = DBServiceHelper.genGlobalLongId();
					}
					DataIntegrationPlan plan = DataIntegrationService.getInstance().createPlan(id, this.getModelId(),
							this.getDatasetId(), sourceObjId, (Long) this.getPropValueOfF7Obj(TARGETSYS_KEY, "id"));
					this.getModel().setValue("id", id);
					this.getModel().setValue("targetobj", plan.getTargetObjId());
					this.getModel().setValue("triggerid", plan.getTriggerId());
					this.getModel().setValue("tablename", plan.getTableName());
				} catch (Throwable throwable) {
					String messageString = throwable.getMessage();
					if (StringUtils.isBlank(messageString)) {
						messageString = throwable.toString();
					}
					log.error(throwable);
					throw new KDBizException(
							ResManager.loadResFormat("请检查填入的参数，出现的异常如下：%1", "DataIntegrationPlugin_7",
									"epm-eb-formplugin", messageString));
				}
			}
		}
	}

	/**
	 * 保存前验证
	 */
	private void baseValidate() {
		//编码规则验证
		String number = (String) this.getModel().getValue("number");
		// Checks run in this order: number format, duplicate number, name, dimension rows, then
		// metric rows. The first failure throws and stops the save.
		String checkNumber = NumberCheckUtils.checkNumberRule(number);
		if (StringUtils.isNotBlank(checkNumber)) {
			throw new KDBizException(checkNumber);
		}
		//编码重复验证
		Long id = (Long) this.getModel().getValue("id");
		// Numbers must be unique within a model in eb_integration. An existing record excludes its
		// own id, so re-saving it does not match itself.
		QFilter qf = new QFilter("number", "=", number);
		qf.and(new QFilter("modelid.id", "=", this.getModelId()));
		if (id != null && id > 0) {
			qf.and(new QFilter("id", "!=", id));
		}
		boolean exists = QueryServiceHelper.exists("eb_integration", qf.toArray());
		if (exists) {
			throw new KDBizException(ResManager.loadKDString("存在相同编码。", "DataIntegrationPlugin_6",
					"epm-eb-formplugin"));
		}

		String name = (String) this.getModel().getValue("name");
		if (StringUtils.isBlank(name)) {
			throw new KDBizException(ResManager.loadKDString("请输入名称。", "DataIntegrationPlugin_8",
					"epm-eb-formplugin"));
		}

		DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.TRUE);
		//维度
		DynamicObjectCollection dimMapInfo = dataEntity.getDynamicObjectCollection(DIMMAPENTITY_KEY);
		// Each dimension row needs a source field or a fixed member. The source value is split on
		// whitespace, so for example "a b c d e f" gives six parts and is rejected.
		for (DynamicObject row : dimMapInfo) {
			String dimsource = row.getString(DIMSOURCE_KEY);
			if (StringUtils.isBlank(dimsource) && StringUtils.isBlank(row.getString(DIMMEMBER_KEY))) {
				throw new KDBizException(ResManager.loadKDString(
						"维度映射分录有行未选择源字段且未选择指定的维度成员。", "DataIntegrationPlugin_1", "epm-eb-formplugin"));
			}
			if (StringUtils.isNotBlank(dimsource)) {//维度多选，数量不大于5
				String[] dimsourceArr = StringUtils.split(dimsource);
				if (dimsourceArr.length > 5) {
					throw new KDBizException(ResManager.loadKDString(
							"源字段名称多选不要超过5个值。", "DataIntegrationPlugin_2", "epm-eb-formplugin"));
				}
			}
		}
		//度量必填验证
		String metricType = dataEntity.getString(SRCMETRICTYPE_KEY);
		// Only multiple-metric mode checks the metric grid: it needs at least one row, and each
		// row needs both metricsource and metrictarget.
		if (DataIntegrationMetricType.MUTIPLE.getCode().equals(metricType)) {
			DynamicObjectCollection metricMapInfo = dataEntity.getDynamicObjectCollection(METRICMAPENTITY_KEY);
			if (metricMapInfo.size() == 0) {
				throw new KDBizException(ResManager.loadKDString("度量映射分录未设置", "DataIntegrationPlugin_3",
						"epm-eb-formplugin"));
			}
			for (DynamicObject row : metricMapInfo) {
				if (StringUtils.isBlank(row.getString("metricsource")) || StringUtils.isBlank(
						row.getString("metrictarget"))) {
					throw new KDBizException(ResManager.loadKDString("度量映射分录有行未设置必录项。", "DataIntegrationPlugin_4",
							"epm-eb-formplugin"));
				}
			}
		}
	}

	/**
	 * A new record, with id equal to 0, gets its dimension rows built from the dataset. An
	 * existing record keeps its rows and only gains rows for dimensions added since. In both cases
	 * the metric controls are then shown to match the stored metric type.
	 */
	@Override
	public void afterBindData(EventObject ent) {
		super.afterBindData(ent);
		//假如是新增，此时未生成维度映射分录，手动创建行
		DynamicObject datasetObj = (DynamicObject) this.getModel().getValue(DATASET_KEY);
		if (this.getModel().getValue("id").equals(Long.valueOf(0))) {
			updataDimMapEntity4DataSet(datasetObj);
		} else {
			checkDimChange(datasetObj);//假如是修改，检查维度变化
		}
		String metricType = this.getModel().getDataEntity().getString(SRCMETRICTYPE_KEY);
		setMetriTypeVisible(metricType);
	}

	/**
	 * 检查数据集的维度是否有变化。
	 *
	 * @param datasetObj
	 */
	private void checkDimChange(DynamicObject datasetObj) {
		 // Rows are indexed by dimtarget. Collectors.toMap throws IllegalStateException if two
		 // rows share a dimtarget. Dataset dimensions with no row, other than the metric
		 // dimension, get a new row at the end. Rows whose dimension has left the dataset are
		 // kept.
		 DynamicObjectCollection dimensions = datasetObj.getDynamicObjectCollection("entryentity");
		 DynamicObjectCollection dimMaperList = this.getModel().getEntryEntity(DIMMAPENTITY_KEY);
		 Map<String,DynamicObject> dimMaperMap = dimMaperList.stream().collect(Collectors.toMap(e -> e.getString("dimtarget"), e -> e));
		 for(DynamicObject dim:dimensions){
			String dimNumber = dim.getString("datasetdim.number");
			if(SysDimensionEnum.Metric.getNumber().equals(dimNumber) || dimMaperMap.containsKey(dimNumber)){
				continue;
			}else{
				//新增的维度，
				int newRowIndex = this.getModel().createNewEntryRow(DIMMAPENTITY_KEY);
				this.getModel().setValue("dimtarget", dim.getString("datasetdim.number"), newRowIndex);
				this.getModel().setValue("dimtargetname", dim.getString("datasetdim.name"), newRowIndex);
				this.getModel().setValue("dimtargetid", dim.getLong("datasetdim.id"), newRowIndex);
			}
		 }

	}

	/**
	 * 数据集改变时，更新维度映射分录
	 *
	 * @param newDataSetObj
	 */
	private void updataDimMapEntity4DataSet(DynamicObject newDataSetObj) {

		// Existing rows are deleted first, so a null dataset, a zero id or a dataset with no
		// cached dimensions leaves the grid empty.
		IDataModel dataModel = this.getModel();
		dataModel.deleteEntryData(DIMMAPENTITY_KEY);

		if (newDataSetObj == null) {
			return;
		}
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		long datasetIdLong = newDataSetObj.getLong("id");
		if (datasetIdLong == 0) {
			return;
		}
		List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetIdLong);
		if (CollectionUtils.isEmpty(dimensionList)) {
			return;
		}
		Dimension accountDimension = null;
		Dimension metricDimension = null;
		Map<String, Dimension> otherDimensionMap = new TreeMap<>();

		// Ordering is the account dimension, then the others sorted by number through the TreeMap,
		// then the metric dimension, and only in single-metric mode. For example, account, metric,
		// Z and A give account, A, Z, with metric last in single mode.
		for (Dimension dimension : dimensionList) {
			String dimensionNumberString = dimension.getNumber();
			if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
				accountDimension = dimension;
			} else if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
				metricDimension = dimension;
			} else {
				otherDimensionMap.put(dimensionNumberString, dimension);
			}
		}

		// A dataset without the account dimension fails here, after the old rows were already
		// deleted.
		if (accountDimension == null) {
			throw new KDBizException(ResManager.loadKDString("无法获取科目维度信息。", "DataIntegrationPlugin_5",
					"epm-eb-formplugin"));
		}
		//按科目、其他维度的排序
		List<Dimension> sortDimensionList = new ArrayList<>(dimensionList.size());
		sortDimensionList.add(accountDimension);
		sortDimensionList.addAll(otherDimensionMap.values());
		//度量
		String metricType = dataModel.getDataEntity().getString(SRCMETRICTYPE_KEY);
		if (DataIntegrationMetricType.SINGLE.getCode().equals(metricType) && metricDimension != null) {
			sortDimensionList.add(metricDimension);
		}
		//创建分录
		dataModel.batchCreateNewEntryRow(DIMMAPENTITY_KEY, sortDimensionList.size());
		for (int i = 0; i < sortDimensionList.size(); i++) {
			Dimension dimension = sortDimensionList.get(i);
			dataModel.setValue("dimtarget", dimension.getNumber(), i);
			dataModel.setValue("dimtargetname", dimension.getName(), i);
			dataModel.setValue("dimtargetid", dimension.getId(), i);
		}
		this.getView().updateView(DIMMAPENTITY_KEY);
	}

	/**
	 * Narrows each F7 list: source tables to type TABLE, datasets to the current model, member
	 * mappings to the current row's dimension, and target systems to links whose database type is
	 * "self". Other keys get no filter.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String propKey = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
		switch (propKey) {
		case SOURCEOJB_KEY:
			filterParameter.getQFilters().add(new QFilter("type", "=", "TABLE"));//只显示表
			break;
		case DATASET_KEY:
			filterParameter.getQFilters().add(new QFilter("model", "=", getModelId()));
			break;
		case DIMMEMBMAP_KEY:
			filterParameter.getQFilters().addAll(getDimMembMapListQfilters());
			break;
		case TARGETSYS_KEY:
			filterParameter.getQFilters().add(new QFilter("dblink.database_type", "=", "self"));
			break;
		}
	}

	/**
	 * Filters by model, by the dimension id of the current dimension-grid row, and by the form's
	 * type. The account dimension is also filtered by dataset. Non-system dimensions and the
	 * entity dimension are filtered by the view that dimension has in the dataset, when one is
	 * found. The dataset must be set, since its id is read without a null check.
	 */
	private List<QFilter> getDimMembMapListQfilters() {
		QFBuilder qb = new QFBuilder();
		qb.add("modelid", "=", getModelId());
		int rowIndex = this.getModel().getEntryCurrentRowIndex(DIMMAPENTITY_KEY);
		qb.add("dimtarget", "=", Convert.toLong(this.getModel().getValue("dimtargetid", rowIndex)));
		qb.add("type", "=", this.getModel().getValue("type"));
		//维度映射分录所在行的维度
		DynamicObject datasetObj = (DynamicObject) this.getModel().getValue(DATASET_KEY);
		long datasetId = datasetObj.getLong("id");
		String dimNumber = (String) this.getModel().getValue("dimtarget", rowIndex);
		if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
			qb.add("dataset", "=", datasetId);
		}
		SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
		if (dimEnum == null || dimEnum == SysDimensionEnum.Entity) {//非系统维度（组织维），通过视图过滤
			List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetId);
			kd.epm.eb.common.model.Dimension dimension = dimensions.stream().filter(e -> dimNumber.equals(e.getNumber())).findFirst().orElse(null);
			if (dimension != null) {
				Long viewId = dimension.getViewId();
				qb.add("dimview", "=", viewId);
			}
		}
		return qb.toList();
	}

	@Override
	public Long getModelId() {
		DynamicObject modelObj = (DynamicObject) this.getModel().getValue(MODEL_KEY);
		if (modelObj != null) {
			return modelObj.getLong("id");
		}
		return 0L;
	}

	/**
	 * Returns 0 when no dataset is chosen; callers pass it on to the dataset helpers as is.
	 */
	private long getDatasetId() {
		DynamicObject datasetObj = (DynamicObject) this.getModel().getValue(DATASET_KEY);
		if (datasetObj != null) {
			return datasetObj.getLong("id");
		}
		return 0L;
	}

	/**
	 * Only the member cell of the dimension grid and the target-name cell of the metric grid open
	 * a selector. The current member number is passed so it can be preselected.
	 */
	public void cellClick(CellClickEvent cellClickEvent) {
		String fieldKey = cellClickEvent.getFieldKey();
		int rowIndex = cellClickEvent.getRow();
		if (DIMMEMBER_KEY.equals(fieldKey)) {
			IDataModel dataModel = this.getModel();
			String dimNum = (String) dataModel.getValue("dimtarget", rowIndex);
			String memberNum = (String) dataModel.getValue("dimmembnum", rowIndex);
			showDimMembSelectForm(dimNum, memberNum);
		}// 度量成员F7
		else if ("metrictargetname".equals(fieldKey)) {
			String memberNum = (String) this.getModel().getValue("metrictarget", rowIndex);
			showDimMembSelectForm(SysDimensionEnum.Metric.getNumber(), memberNum);
		}
	}

	/**
	 * 显示语义成员选择界面
	 *
	 * @param dimNum 选择所在维度的编码
	 */
	private void showDimMembSelectForm(String dimNum, String memberNum) {
		// The view id stays 0 when the dimension is not part of the dataset. Dataset dimensions
		// are indexed by number, so duplicate numbers would make toMap throw. The selector allows
		// a single leaf member, skips the permission check and keeps the full tree.
		Long modelId = getModelId();
		Long datasetId = getDatasetId();
		Long busModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
		List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetId);
		Map<String, kd.epm.eb.common.model.Dimension> dimensionMap = dimensions.stream()
				.collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, e -> e));
		kd.epm.eb.common.model.Dimension dimension = dimensionMap.get(dimNum);//所选维度信息
		Long viewId = Long.valueOf(0);
		if (dimension != null) {
			viewId = dimension.getViewId();
		}
		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		Member member = modelCacheHelper.getMember(dimNum, memberNum);
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNum),
				ListSelectedRow.class.getName());

		f7Param.setViewId(viewId);
		f7Param.setBusModelId(busModelId);
		f7Param.setDatasetId(datasetId);

		if(member != null)f7Param.setSelectId(member.getId());
		f7Param.setOnlySelLeaf(true);
		f7Param.setCutTree(false);
		f7Param.setVerifyPermission(false);
		// The dimension number is appended after "!" to the callback id, because closedCallBack
		// recovers it by splitting on that character.
		NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, "dimMemberSelect!" + dimNum));
	}

	public void cellDoubleClick(CellClickEvent cellClickEvent) {

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Null return data means the selector was cancelled and nothing changes. An empty
		// collection clears the field. Otherwise the first selected row's name and number are
		// written.
		super.closedCallBack(closedCallBackEvent);
		String backKey = closedCallBackEvent.getActionId();
		if (backKey.startsWith("dimMemberSelect")) {
			ListSelectedRowCollection backData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (backData == null) {
				return;
			}
			String dimNum = backKey.split("!")[1];
			IDataModel dataModel = this.getModel();
			String metricType = this.getModel().getDataEntity().getString(SRCMETRICTYPE_KEY);

			// A metric member goes to the metric grid only in multiple-metric mode. In single mode
			// the metric is a row of the dimension grid, so it takes the else branch, as every
			// other dimension does.
			if (DataIntegrationMetricType.MUTIPLE.getCode().equals(metricType)
					&& dimNum.equals(SysDimensionEnum.Metric.getNumber())) {
				// The target row is the grid's current row when the dialog closes, which is the
				// row whose cell was clicked.
				int rowIndex = dataModel.getEntryCurrentRowIndex(METRICMAPENTITY_KEY);
				if(backData.isEmpty()){
					dataModel.setValue("metrictargetname", null , rowIndex);
					dataModel.setValue("metrictarget", null, rowIndex);
				}else{
					dataModel.setValue("metrictargetname", backData.get(0).getName(), rowIndex);
					dataModel.setValue("metrictarget", backData.get(0).getNumber(), rowIndex);
				}
			} else {
				int rowIndex = dataModel.getEntryCurrentRowIndex(DIMMAPENTITY_KEY);
				if(backData.isEmpty()){
					dataModel.setValue(DIMMEMBER_KEY, null, rowIndex);
					dataModel.setValue("dimmembnum", null, rowIndex);
				}else{
					dataModel.setValue(DIMMEMBER_KEY, backData.get(0).getName(), rowIndex);
					dataModel.setValue("dimmembnum", backData.get(0).getNumber(), rowIndex);
				}
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Turns off the unsaved-changes prompt, so closing the form drops unsaved edits without
		// asking.
		e.setCheckDataChange(Boolean.FALSE); //关闭时不提示
	}

	/**
	 * 获取基础资料F7中配置的属性值
	 *
	 * @param f7Key
	 * @param propName
	 * @param <T>
	 * @return
	 */
	private <T> T getPropValueOfF7Obj(String f7Key, String propName) {
		// Throws when the F7 field is empty, which during save stops the plan from being created.
		// The cast to T is unchecked, so a wrong type only fails where the caller uses the value.
		DynamicObject f7Obj = (DynamicObject) this.getModel().getValue(f7Key);
		if (f7Obj == null) {
			throw new KDBizException("value of " + f7Key + " is null。");
		}
		return (T) f7Obj.get(propName);
	}

	/**
	 * Points the base plugin at the dataset field as this form's business model key.
	 */
	public String getBizModelKey() {
		return DATASET_KEY;
	}
}
