/*
 * Rewrites the analysis canvas item JSON during model import, and supports export filtering and
 * existence checks for canvas boxes. The import method parses the current line's value into
 * CustomItem entries. For each model, dataset and dimension view reference it asks
 * DataModelImportGetNewValue for the target-side id, writes the positive results back into the
 * item, and re-serializes the whole list into the same line. The model check, used by the export
 * side, decides from a row's FITEM JSON whether the row is skipped, and the box check looks up the
 * row's FID.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;

public class DMSpecialFieldExecAnalysisCanvas {

	/**
	 * Eagerly created shared instance; the class holds no other state.
	 */
	private static final DMSpecialFieldExecAnalysisCanvas instance = new DMSpecialFieldExecAnalysisCanvas();

	public static DMSpecialFieldExecAnalysisCanvas getInstance() {
		return instance;
	}

	/**
	 * 处理分析画布导入
	 * 
	 * 将模型、数据集、维度视图映射为导入到的模型中的数据
	 */
	public void getSpecialFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globalParams) {

		DataModelCurrentLine currentLine = innerParam.getCurrentLine();
		Object value = currentLine.getValue();
		// A null or blank value leaves the line unchanged and no JSON parsing is attempted.
		if (value == null || StringUtils.isEmpty(value.toString())) {
			return;
		}

		// 解析 json
		List<CustomItem> customItems = JSON.parseArray(value.toString(), CustomItem.class);

		customItems.forEach(item -> {

			// Items for which ModelHelper yields no model carry no references to remap and are
			// written back as parsed.
			BaseModel baseModel = ModelHelper.getModel(item);

			if (baseModel == null) {
				return;
			}

			// 模型 ID
			Long modelId = DataModelImportGetNewValue.getInstance()
					.getTargetValue(baseModel.getModel(), "t_eb_model", globalParams, innerParam);

			// Only a positive id replaces the reference, and a null or non-positive result keeps
			// the source value. For example, model "100" mapped to 205 becomes "205", while mapped
			// to 0 it stays "100".
			if (modelId != null && modelId.compareTo(0L) > 0) {
				baseModel.setModel(modelId.toString());
			}

			// 数据集 ID
			Long datasetId = DataModelImportGetNewValue.getInstance().getTargetValue(baseModel.getDataset(),
					"t_eb_dataset", globalParams, innerParam);

			if (datasetId != null && datasetId.compareTo(0L) > 0) {
				baseModel.setDataset(datasetId.toString());
			}

			// 维度视图
			if (baseModel.getDimensionViews() != null) {
				for (Map.Entry<String, Object> view : baseModel.getDimensionViews().entrySet()) {

					Long viewId = DataModelImportGetNewValue.getInstance().getTargetValue(view.getValue().toString(),
							"t_eb_dimensionview", globalParams, innerParam);

					if (viewId != null && viewId.compareTo(0L) > 0) {
						// Dimension view values are replaced with the Long id itself, not its
						// string form, so after serialization they become JSON numbers while model
						// and dataset stay strings.
						view.setValue(viewId);
					}
				}
			}

			// Chart, biz and Dupont models keep per-config dimension views besides the top-level
			// ones, and the same lookup and positive-id rule is applied to each entry of every
			// config that has such a map.
			if (baseModel instanceof ChartModel) { // 图表模型
				List<ChartConfigModel> chartConfigModels = ((ChartModel) baseModel).getChartConfig();

				chartConfigModels.forEach(config -> {
					if (config.getDimensionViews() == null) {
						return;
					}

					// The raw double cast lets the entry set be iterated as String-to-Object
					// entries so setValue can store the Long id.
					for (Map.Entry<String, Object> view : (Set<Map.Entry<String, Object>>) (Set) config.getDimensionViews().entrySet()) {
						Long viewId = DataModelImportGetNewValue.getInstance()
								.getTargetValue(view.getValue().toString(), "t_eb_dimensionview", globalParams,
										innerParam);

						if (viewId != null && viewId.compareTo(0L) > 0) {
							view.setValue(viewId);
						}
					}
				});
			}

			if (baseModel instanceof BizModel) {
				List<BizValue> bizValues = ((BizModel) baseModel).getBizConfig();

				bizValues.forEach(config -> {
					if (config.getDimensionViews() == null) {
						return;
					}

					for (Map.Entry<String, Object> view : (Set<Map.Entry<String, Object>>) (Set) config.getDimensionViews().entrySet()) {
						Long viewId = DataModelImportGetNewValue.getInstance()
								.getTargetValue(view.getValue().toString(), "t_eb_dimensionview", globalParams,
										innerParam);

						if (viewId != null && viewId.compareTo(0L) > 0) {
							view.setValue(viewId);
						}
					}
				});
			}

			if (baseModel instanceof DupontModel) {
				List<BizValue> bizValues = ((DupontModel) baseModel).getDupontConfig();

				bizValues.forEach(config -> {
					if (config.getDimensionViews() == null) {
						return;
					}

					for (Map.Entry<String, Object> view : (Set<Map.Entry<String, Object>>) (Set) config.getDimensionViews().entrySet()) {
						Long viewId = DataModelImportGetNewValue.getInstance()
								.getTargetValue(view.getValue().toString(), "t_eb_dimensionview", globalParams,
										innerParam);

						if (viewId != null && viewId.compareTo(0L) > 0) {
							view.setValue(viewId);
						}
					}
				});
			}

			// Copies the edited model back into the item; without it the remapped ids would not
			// reach the serialized output.
			ModelHelper.updateModel(item, baseModel);
		});
		// The whole list, including items without a model, is written back as one JSON array.
		currentLine.setValue(JSON.toJSONString(customItems));
	}

	/**
	 * 校验所有项是否数据都引用当前模型 为 FALSE 时表示不需要过滤数据
	 *
	 * @param rowData  当前行数据
	 * @param dmParam 模型
	 * @return boolean
	 */
	public boolean checkAllItemMatchCurrenModel(Row rowData, DataModelExportParam dmParam) {
		String modelId = dmParam.getModelid().toString();
		List<CustomItem> customItems = JSON.parseArray(rowData.getString("FITEM"), CustomItem.class);
		// An empty item list returns true, which the export side treats as a line to skip.
		if (CollectionUtils.isEmpty(customItems)) {
			return true;
		}
		// Returns true when at least one item with a model points to another model id, since items
		// without a model count as matching. Example: current model 10 with items of models "10"
		// and "11" makes allMatch false, so the result is true.
		return !customItems.stream().allMatch(item -> {
			BaseModel baseModel = ModelHelper.getModel(item);// 获取模型
			// 没有模型的项视为满足当前模型
			return baseModel == null || modelId.equals(baseModel.getModel());
		});
	}
	
	/**
	 * 检查盒子是否存在
	 * @param lineData 当前行数据
	 * @return boolean true 存在, false 不存在
	 */
	public boolean checkAnalysisCanvasBoxExisted(DataModelCurrentLine lineData) {
		// The box id is the FID column read from the line's JSON, resolved against the table's
		// column list.
		String boxId = DataModelCommon.getInstance().getFieldValueFromJson(lineData.getLineJsonObj(), "FID", lineData.getTableEntity().getColumns());
		return QueryServiceHelper.exists("eb_analysiscanvas_box", boxId);
	}

}
