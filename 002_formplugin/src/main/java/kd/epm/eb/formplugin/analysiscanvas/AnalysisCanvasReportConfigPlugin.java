/*
 * Backs a modal form that configures one report item on an analysis canvas: the user picks a
 * model, dataset and template, the entry grid gets one row per page dimension of the template, and
 * each row takes either member picks from an F7 or a link to a dropdown selector. The page cache
 * is the shared state: afterCreateNewData seeds it from the opening parameters, propertyChanged
 * and the close callbacks keep it current, and buildReportModel reads it back into a ReportModel
 * returned to the parent. Choices are also saved through AnalysisCanvasRememberHelper, keyed by
 * canvas, model or dataset, so that reopening the form or switching the model or template restores
 * earlier picks.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 报表配置插件
 */
public class AnalysisCanvasReportConfigPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener {

	/**
	 * Each of customItem, canvasId and usedBoxId is dereferenced with toString, so the caller must
	 * pass all three; they are cached as strings because later handlers (dropdown config, report
	 * build) read them back from the page cache rather than from the parameters.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		getPageCache().put("customItem", params.get("customItem").toString());
		String canvasId = params.get("canvasId").toString();
		getPageCache().put("canvasId", canvasId);
		getPageCache().put("usedBoxId", params.get("usedBoxId").toString());
		//初始数据
		setInitData(canvasId, params);
	}

	//打开界面初始化数据，有加载已配置的情况
	private void setInitData(String canvasId, Map<String, Object> params) {
		// The item's saved configuration sits under the reportModel key of its config object; its
		// presence decides between restoring a saved setup and starting fresh.
		CustomItem customItem = JSON.parseObject(params.get("customItem").toString(), CustomItem.class);
		JSONObject reportModelJson = customItem.getC().getJSONObject("reportModel");
		// With no saved report model, or an item flagged as new, only the remembered model and
		// dataset for this canvas are filled in; the template and the grid stay empty. The dataset
		// lookup uses the remembered model id even when that id is null.
		if (reportModelJson == null || AnalysisCanvasControlHelper.isAdd(customItem)) {
			//旧场景，新增场景
			String modelId = AnalysisCanvasRememberHelper.getModel(getView(), getPageCache().get("canvasId"));
			String datasetId = AnalysisCanvasRememberHelper.getDataset(getPageCache().get("canvasId"), modelId);
			if (modelId != null) {
				getModel().setValue("model", modelId);
				getPageCache().put("model", modelId);
			}
			if (datasetId != null) {
				getModel().setValue("dataset", datasetId);
				getPageCache().put("dataset", datasetId);
			}
			return;
		}

		// Saved ids are converted to Long and written both to the form fields and, as strings, to
		// the page cache, because the handlers below read the cache, not the fields.
		ReportModel reportModel = reportModelJson.toJavaObject(ReportModel.class);
		Long modelId = IDUtils.toLong(reportModel.getModel());
		Long dataSetId = IDUtils.toLong(reportModel.getDataset());
		Long tempId = IDUtils.toLong(reportModel.getTempId());

		getPageCache().put("model", String.valueOf(modelId));
		getModel().setValue("model", modelId);

		getPageCache().put("dataset", String.valueOf(dataSetId));
		getModel().setValue("dataset", dataSetId);

		getPageCache().put("template", String.valueOf(tempId));
		getModel().setValue("template", tempId);
		//存入remember
		AnalysisCanvasRememberHelper.saveModel(canvasId, String.valueOf(modelId));
		AnalysisCanvasRememberHelper.saveDataset(canvasId, String.valueOf(modelId), String.valueOf(dataSetId));

		// A missing view map is replaced by an empty one so each dimension lookup below reads null
		// instead of failing; the map is cached as JSON under dimension_view for the F7 opens and
		// the report build.
		JSONObject dimensionViews = reportModel.getDimensionViews();
		if (dimensionViews == null) {
			dimensionViews = new JSONObject();
		}

		getPageCache().put("dimension_view", dimensionViews.toJSONString());

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
		List<DimensionModel> dims = reportModel.getDims();

		// Old rows are removed, then one row per saved dimension is created in saved order; the
		// counter hands out 0, 1, 2, ... so row i is filled from dims.get(i).
		getModel().deleteEntryData("entryentity");
		if (CollectionUtils.isNotEmpty(dims)) {
			getModel().batchCreateNewEntryRow("entryentity", dims.size());
			AtomicInteger dimRow = new AtomicInteger(0);
			for (DimensionModel dim : dims) {
				Long viewId = IDUtils.toLong(dimensionViews.getString(dim.getDim()));
				//设置单据体Dim信息
				AnalysisCanvasPluginHelper.setTableDim(dim, viewId, modelCache, dimRow.getAndIncrement(), getView());
				//存remember
				AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, String.valueOf(dataSetId), dim.getDim(), dim);
				AnalysisCanvasRememberHelper.saveDimensionView(canvasId, String.valueOf(dataSetId), dim.getDim(), String.valueOf(viewId));
			}
		}

	}

	/**
	 * Routes clicks of the OK, cancel and config buttons and of the dimmember and dimselect entry
	 * fields to click, and F7 opens of model, dataset and template to beforeF7Select.
	 */
	@Override
	public void registerListener(EventObject e) {
		// 注册事件
		super.registerListener(e);
		// 监听确定，取消按钮
		this.addClickListeners("btn_ok", "btn_cancel", "btn_config", "dimmember", "dimselect");
		BasedataEdit model = (BasedataEdit) this.getControl("model");
		model.addBeforeF7SelectListener(this);

		BasedataEdit dataSet = (BasedataEdit) this.getControl("dataset");
		dataSet.addBeforeF7SelectListener(this);

		BasedataEdit template = (BasedataEdit) this.getControl("template");
		template.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Common F7 filtering is delegated to the helper for all three fields; the template F7
		// additionally needs a cached dataset, is limited to templates of that dataset, and passes
		// the model id to the list form.
		AnalysisCanvasPluginHelper.beforeF7Select(e, getView());
		if ("template".equals(e.getProperty().getName())) {
			String datasetId = this.getPageCache().get("dataset");
			// A blank cached dataset aborts the template selection with a message instead of
			// showing an unfiltered list.
			if (!StringUtils.isNotBlank(datasetId)) {
				throw new KDBizException(ResManager.loadKDString("请选择数据集。", "AnalysisCanvasDesignPlugin_15", "epm-eb-formplugin", new Object[]{}));
			}
			e.addCustomQFilter(new QFilter("dataset", "=", IDUtils.toLong(datasetId)));

			e.getFormShowParameter().setCustomParam("analysis.modelId", getModelId());
		}
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is read, for header fields and for entry fields
		// such as dimmember alike.
		String key = e.getProperty().getName();
		if ("model".equals(key)) {
			// A new model brings back the dataset remembered for it on this canvas; clearing the
			// model puts back the model id the view reports, so the field is reset rather than
			// left empty.
			DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (newVal != null) {
				String modelId = newVal.getString("id");
				getPageCache().put("model", modelId);
				//切换模型在remember中带出之前数据集
				String datasetId = AnalysisCanvasRememberHelper.getDataset(getPageCache().get("canvasId"), modelId);
				getModel().setValue("dataset", datasetId);
			} else {
				getModel().setValue("model", String.valueOf(getModelId()));
			}
		} else if ("dataset".equals(key)) {
			DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
			DynamicObject oldVal = (DynamicObject) e.getChangeSet()[0].getOldValue();
			//切换数据集清除缓存Dim的Views
			AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", getView());
			// The new dataset is taken on a switch between two datasets or on a first choice with
			// no cached dataset; clearing the field puts back the dataset held in the page cache
			// (which clears nothing), so the cache stays the source of truth.
			if (newVal != null && (oldVal != null || getPageCache().get("dataset") == null)) {
				// A new dataset clears the template, because templates are filtered by dataset in
				// beforeF7Select and the old one need not belong to it.
				String dataSetId = newVal.getString("id");
				getPageCache().put("dataset", dataSetId);
				getModel().setValue("template", null);
			} else {
				getModel().setValue("dataset", getPageCache().get("dataset"));
			}

		} else if ("template".equals(key)) {
			DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (newVal == null) {
				// Both branches empty the grid and the per-dimension caches; only a chosen
				// template then rebuilds rows from its page dimensions.
				getPageCache().put("template", null);
				clearDimEntry();
			} else {
				String templateId = newVal.getString("id");
				getPageCache().put("template", templateId);
				clearDimEntry();
				initDimEntry(templateId);
			}

		} else if ("dimmember".equals(key)) {
			// A blank member text drops that row's cached picks, so the report build then fails
			// with the "configure members" message unless the row has a linked dropdown.
			String newVal = (String) e.getChangeSet()[0].getNewValue();
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			if (StringUtils.isBlank(newVal)) {
				String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView());
				getPageCache().remove(dimNumber + "_select");
			}
		} else if ("dimselect".equals(key)) {
			// A linked dropdown and manual members exclude each other: linking disables the member
			// field, and clearing the link removes its cached id and enables the field again.
			String newVal = (String) e.getChangeSet()[0].getNewValue();
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			if (StringUtils.isBlank(newVal)) {
				getPageCache().remove("dimselect" + AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView()));
				this.getView().setEnable(true, rowIndex, "dimmember");
			} else {
				this.getView().setEnable(false, rowIndex, "dimmember");
			}
		} else if ("dimmemberismulti".equals(key)) {
			Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
			Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
			// Equal old and new values mean no real change, so the row is left as is.
			if (newVal.equals(oldVal)) {
				return;
			}
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			// Switching a row to single-select disables linking, clears both row fields and
			// removes both cache entries, since the report build ignores the link id for
			// single-select rows.
			if (!newVal) {
				this.getView().setEnable(false, rowIndex, "dimselect");
				getModel().setValue("dimselect", null, rowIndex);
				getModel().setValue("dimmember", null, rowIndex);

				String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView());
				getPageCache().remove(currEntryDim + "_select");
				getPageCache().remove("dimselect" + currEntryDim);
			} else {
				this.getView().setEnable(true, rowIndex, "dimselect");
			}
		}
	}

	@Override
	public Long getModelId() {
		// The model id is resolved by the helper from the view, not from the model entry in the
		// page cache.
		return AnalysisCanvasPluginHelper.getModelId(getView());
	}

	/**
	 * Removes every grid row and, when a model and cached dataset exist, the _select and viewId
	 * cache entries of each dataset dimension, so member picks of the previous template do not
	 * carry into the next one.
	 */
	private void clearDimEntry() {
		getModel().deleteEntryData("entryentity");
		Long modelId = getModelId();
		if (IDUtils.isEmptyLong(modelId)) {
			return;
		}
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		String datasetId = getPageCache().get("dataset");
		if (StringUtils.isNotBlank(datasetId)) {
			List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(datasetId));
			dimensionList.forEach(dimension -> {
				getPageCache().remove(dimension.getNumber() + "_select");
				getPageCache().remove(dimension.getNumber() + "viewId");
			});
		}
	}

	private void initDimEntry(String templateId) {
		// A blank id, or a template without data, leaves the grid empty.
		if (StringUtils.isBlank(templateId)) {
			return;
		}
		DynamicObject template = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(templateId), "eb_templateentity");
		String templateData = template.getString("data");
		if (StringUtils.isBlank(templateData)) {
			return;
		}
		//变量脚本模板及变量模态字段,"1"为变量脚本模板
		String varbaseforeb = template.getString("varbaseforeb");
		// Templates with varbaseforeb "1" are variable-script templates; the field is cleared
		// before the exception so the rejected template does not stay selected. Unparsable data
		// clears the field without a message.
		if ("1".equals(varbaseforeb)) { //如果是变量脚本模板，提示并退出
			getModel().setValue("template", null);
			throw new KDBizException(ResManager.loadKDString("请选择无变量的模板。", "AnalysisCanvasReportConfigPlugin_3", "epm-eb-formplugin", new Object[]{}));
		}
		ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateData);
		if (templateModel == null) {
			getModel().setValue("template", null);
			return;
		}

		List<IPageDimensionEntry> pageMemEntry = templateModel.getPagemembentry();
		if (CollectionUtils.isEmpty(pageMemEntry)) {
			return;
		}
		// Rows are created up front and filled in page-dimension order through the counter. A
		// dimension with a remembered model for this canvas and dataset gets its remembered view
		// copied into dimension_view and its row filled from that model; any other gets only name
		// and number, an empty member text, linking disabled and its cached link id removed.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
		getModel().batchCreateNewEntryRow("entryentity", pageMemEntry.size());
		String canvasId = getPageCache().get("canvasId");
		String datasetId = getPageCache().get("dataset");
		AtomicInteger row = new AtomicInteger(0);
		pageMemEntry.forEach(entry -> {
			String dimNumber = entry.getDimension().getNumber();
			Dimension dimension = modelCache.getDimension(dimNumber);

			int i = row.getAndIncrement();
			//填充选择结果至页面
			DimensionModel dimensionModel = AnalysisCanvasRememberHelper.getDimensionModel(canvasId, datasetId, dimNumber);
			if (dimensionModel != null) {
				String viewId = AnalysisCanvasPluginHelper.setRememberViewIdToPageCache(canvasId, datasetId, dimNumber, "dimension_view", getView());
				//设置单据体Dim信息
				AnalysisCanvasPluginHelper.setTableDim(dimensionModel, IDUtils.toLong(viewId), modelCache, i, getView());
			} else {
				this.getView().setEnable(false, i, "dimselect");
				getModel().setValue("dimmember", "", i);
				getModel().setValue("dimname", dimension.getName(), i);
				getModel().setValue("dimnumber", dimNumber, i);
				getView().getPageCache().remove("dimselect" + dimNumber);
			}
		});
	}


	@Override
	public void click(EventObject evt) {

		// OK builds the report model first; a KDBizException from the build stops before
		// returnDataToParent and close, so the form stays open with the message. Cancel returns
		// only the event marker.
		Control ctrl = (Control) evt.getSource();
		String ctrlKey = ctrl.getKey();
		if ("btn_ok".equals(ctrlKey)) {
			Map<String, Object> returnMap = new HashMap<>();
			returnMap.put("event", "ok");
			ReportModel reportModel = this.buildReportModel();
			returnMap.put("data", reportModel);
			getView().returnDataToParent(returnMap);
			getView().close();
		} else if ("btn_cancel".equals(ctrlKey)) {
			Map<String, Object> returnMap = new HashMap<>();
			returnMap.put("event", "cancel");
			getView().returnDataToParent(returnMap);
			getView().close();
		} else if ("dimmember".equals(ctrlKey)) {
			// A click without a current dimension does nothing; single-select rows open the single
			// F7 and multi-select rows the range F7, both answering through
			// reportMemberCloseCallback.
			String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView());
			if (StringUtils.isBlank(dimNumber)) {
				return;
			}
			boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(getView());
			this.openDimSelect(dimNumber, "reportMemberCloseCallback", !isMulti);
		} else if ("dimselect".equals(ctrlKey)) {
			String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView());
			boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(getView());
			// Linking a dropdown applies only to multi-select rows; the currently cached link id
			// is passed so the selector form can start from it.
			if (!isMulti) {
				return;
			}
			String relateId = getPageCache().get("dimselect" + dimNumber);
			this.openDropdownConfig(dimNumber, relateId);
		}
	}

	private void openDropdownConfig(String dimNumber, String relateId) {
		// The modal answers through dropdownConfigCloseCallback; the item name is parsed from the
		// cached customItem JSON on each open.
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("eb_analysiscanvas_select");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCloseCallBack(new CloseCallBack(this, "dropdownConfigCloseCallback"));
		fsp.setCustomParam("name", JSON.parseObject(getPageCache().get("customItem"), CustomItem.class).getName());
		fsp.setCustomParam("canvasId", getPageCache().get("canvasId"));
		fsp.setCustomParam("dataset", getPageCache().get("dataset"));
		fsp.setCustomParam("model", getModelId());
		fsp.setCustomParam("dimNumber", dimNumber);
		fsp.setCustomParam("relateId",relateId);
		getView().showForm(fsp);
	}

	private ReportModel buildReportModel() {
		// Rejects a missing template and a variable-script template (varbaseforeb "1") before any
		// row is read, so nothing is saved for an invalid template.
		Object template = this.getModel().getValue("template");
		if (template == null) {
			throw new KDBizException(ResManager.loadKDString("请选择模板。", "AnalysisCanvasReportConfigPlugin_1", "epm-eb-formplugin", new Object[]{}));
		}

		String templateId = ((DynamicObject) template).getString("id");
		//判断模板是否变量模板
		DynamicObject templateData = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(templateId), "eb_templateentity");
		if (templateData != null && "1".equals(templateData.getString("varbaseforeb"))) {
			throw new KDBizException(ResManager.loadKDString("请选择无变量的模板。", "AnalysisCanvasReportConfigPlugin_3", "epm-eb-formplugin", new Object[]{}));
		}

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

		String datasetId = getPageCache().get("dataset");
		String canvasId = getPageCache().get("canvasId");
		String boxId = getPageCache().get("usedBoxId");
		JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", getView());

		DynamicObjectCollection dimEntry = this.getModel().getEntryEntity("entryentity");
		List<DimensionModel> dimModels = dimEntry.stream().map(entry -> {
			String dimName = entry.getString("dimname");
			String dimNumber = entry.getString("dimnumber");
			boolean isMulti = entry.getBoolean("dimmemberismulti");
			// A single-select row never uses a link id, even if one is cached. A row without a
			// link must have non-empty cached picks: a missing entry parses to null and throws the
			// same message as an empty list. A linked row needs no picks; the selector's view id
			// replaces that dimension's entry in dimensionViews.
			String relSelectId = isMulti ? this.getPageCache().get("dimselect" + dimNumber) : null;
			List<TextEditSelectItem> selectItemList = Collections.emptyList();
			if (StringUtils.isBlank(relSelectId)) {
				String selectItemStr = this.getPageCache().get(dimNumber + "_select");
				selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
				if (CollectionUtils.isEmpty(selectItemList)) {
					throw new KDBizException(ResManager.loadResFormat("请配置[%1]的维度成员。", "AnalysisCanvasReportConfigPlugin_0", "epm-eb-formplugin", new Object[]{dimName}));
				}
			} else {
				Long selectorViewId = AnalysisCanvasPluginHelper.getSelectorViewId(relSelectId, dimNumber, getView());
				dimensionViews.put(dimNumber, String.valueOf(selectorViewId));
			}
			String dimViewId = dimensionViews.getString(dimNumber);
			// Each pick goes through checkDimension with the dataset, dimension and view ids; its
			// scope text is parsed with Integer.parseInt, so "2" becomes scope 2 and non-numeric
			// text throws NumberFormatException. Linked rows map an empty list, so their mems are
			// empty.
			List<MemberModel> memberModels = selectItemList.stream().map(s -> {
				AnalysisCanvasPluginHelper.checkDimension(modelCache, IDUtils.toLong(datasetId), dimNumber, IDUtils.toLong(dimViewId), s.getNumber());
				MemberModel memberModel = new MemberModel();
				memberModel.setNum(s.getNumber());
				memberModel.setScope(Integer.parseInt(s.getScope()));
				return memberModel;
			}).collect(Collectors.toList());

			DimensionModel dimModel = new DimensionModel();
			dimModel.setDim(dimNumber);
			// The s flag marks single-select, the inverse of the row's multi checkbox.
			dimModel.setS(!isMulti);
			dimModel.setMems(memberModels);
			dimModel.setRelSelectId(relSelectId);

			// Each row is saved under canvas and dataset so initDimEntry can restore it when this
			// template or another one with the same dimension is picked again.
			AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, datasetId, dimNumber, dimModel);
			AnalysisCanvasRememberHelper.saveDimensionView(canvasId, datasetId, dimNumber, dimViewId);
			return dimModel;
		}).collect(Collectors.toList());


		ReportModel reportModel = new ReportModel();
		// The cached dataset id is stored as text and the view map after linked rows overrode it,
		// so the saved views match what setInitData later caches.
		reportModel.setModel(String.valueOf(getModelId()));
		reportModel.setDataset(datasetId);
		reportModel.setDims(dimModels);
		reportModel.setTempId(templateId);
		reportModel.setAdd(false);
		reportModel.setEdit(false);
		reportModel.setDimensionViews(dimensionViews);
		//存入remember
		AnalysisCanvasRememberHelper.saveModel(canvasId, String.valueOf(getModelId()));
		AnalysisCanvasRememberHelper.saveDataset(canvasId, String.valueOf(getModelId()), datasetId);
		// 预加载分析数据集
		AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId), IDUtils.toLong(boxId), IDUtils.toLong(datasetId));
		return reportModel;
	}


	private void openDimSelect(String dimNumber, String callback, boolean singleSelect) {

		// Filters always limit to the model; Account members are further limited to the dataset,
		// and Metric members to currency, non-monetary and rate data types.
		Long modelId = getModelId();
		Long dataSetId = IDUtils.toLong(getPageCache().get("dataset"));
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);

		// 过滤条件
		List<QFilter> qFilters = new ArrayList<>(16);
		qFilters.add(new QFilter("model", "=", modelId));
		if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
			qFilters.add(new QFilter("dataset", "=", dataSetId));
		} else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
			// 过滤文本指标
			qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
		}

		// The view comes from the cached dimension_view map and the earlier picks from the _select
		// entry, so the F7 can open on the current view and choices.
		long viewId = AnalysisCanvasPluginHelper.getViewId(dimNumber, "dimension_view", getView());
		String selectItemStr = this.getPageCache().get(dimNumber + "_select");

		// The single F7 takes the dataset id, while the range F7 takes the business model found
		// for that dataset.
		if (singleSelect) {
			AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, getView(), this);
		} else {
			AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dimNumber, viewId, callback, qFilters, selectItemStr, getView(), this);
		}
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Member picks are cached by cacheSelectedDim; dropdown links are applied by the helper.
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		if ("reportMemberCloseCallback".equals(actionId)) {
			this.cacheSelectedDim(actionId, evt);
		}

		if ("dropdownConfigCloseCallback".equals(actionId)) {
			AnalysisCanvasPluginHelper.setSelectedDim(evt, getView());
		}
	}

	private void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
		// A null return, such as a closed dialog, leaves the row and the cache untouched.
		if (evt.getReturnData() == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		List<TextEditSelectItem> list = new ArrayList<>();
		// The helper fills both the display text and the pick list from the returned data.
		AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, "dimension_view", getView());

		String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView());

		// When the text holds a comma past its first character, its last character is cut off;
		// with no such comma the field is set to an empty string. The list is cached as JSON even
		// when empty, which the report build then rejects.
		getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "",
				AnalysisCanvasPluginHelper.getCurrEntryRow(getView()));
		this.getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
	}
}
