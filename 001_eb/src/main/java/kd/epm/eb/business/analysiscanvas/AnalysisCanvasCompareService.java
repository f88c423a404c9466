/*
 * Compares one chart or indicator item across every box of a canvas by recalculating it once per
 * box. Each box runs as a task on the compare pool: the items are deep-copied, narrowed to the
 * variable items that carry changes for that box, calculated, and read back into maps keyed by
 * label and then by box id. The caller waits on the tasks in submission order, merges their maps
 * into insertion-ordered totals and wraps them into a CompareModel. Task failures are logged and
 * rethrown, keeping AnalysisCanvasException when it is the cause.
 */
package kd.epm.eb.business.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.ChartAxisModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.ChartSerialModel;
import kd.epm.eb.business.analysiscanvas.model.CompareModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.business.analysiscanvas.query.AnalysisPools;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * @Description 比较组件
 */
public class AnalysisCanvasCompareService {

	private static final Log log = LogFactory.getLog(AnalysisCanvasCompareService.class);
	private static class InnerClass {
		private static final AnalysisCanvasCompareService instance = new AnalysisCanvasCompareService();
	}

	public static AnalysisCanvasCompareService getInstance() {
		return InnerClass.instance;
	}

	private  AnalysisCanvasCompareService() {

	}

	public CompareModel getBoxCompareData(long canvasId, List<CustomItem> otherItemList, CustomItem item, IFormView formView) {
		List<AnalysisCanvasBox> canvasBoxList = AnalysisCanvasBoxService.getInstance().loadByCanvas(canvasId);
		// Box labels join id and name with a dash; box 7 named Base becomes "7-Base".
		List<String> boxList = canvasBoxList.stream().map(d->d.getId()+"-"+d.getName()).collect(Collectors.toList());
		List<Future<BoxResultModel>> futureList = new ArrayList<>(canvasBoxList.size());
		for (AnalysisCanvasBox canvasBox : canvasBoxList) {
			// The caller's request context is passed along with each task.
			Future<BoxResultModel> future = AnalysisPools.COMPARE_POOL.submit(() -> {
				String boxId = String.valueOf(canvasBox.getId());
				//计算类型
				AnalysisCanvasConstants.CalcType calcType;
				// Base boxes are calculated with CalcType.BASE, all others with CALC.
				if (ModelHelper.isBaseBox(canvasBox)) {
					calcType = AnalysisCanvasConstants.CalcType.BASE;
				} else {
					calcType = AnalysisCanvasConstants.CalcType.CALC;
				}
				// The JSON round trip gives each task its own copy, because buildCalcItemList and
				// calc change the items and tasks run in parallel.
				CustomItem compareItem = JSON.parseObject(JSON.toJSONString(item), CustomItem.class);
				List<CustomItem> copyItemList = JSON.parseArray(JSON.toJSONString(otherItemList), CustomItem.class);
				List<CustomItem> itemList = buildCalcItemList(compareItem, copyItemList, canvasBox, formView);
				// Slider items are picked out before calc but read after it, so their values
				// reflect this box's calculation.
				List<CustomItem> sliderItemList = ModelHelper.getItems("slider", itemList);
				//计算
				AnalysisService.getInstance().calc(canvasBox.getId(), itemList, calcType, AnalysisCanvasConstants.OptType.ALL, formView);
				//比较滑块数据
				Map<String, Map<String, Object>> boxSliderMap = buildSliderCompareData(boxId, sliderItemList);
				Set<String> boxSerialList = new LinkedHashSet<>(16);
				Map<String, Map<String, Object>> boxResultMap = new LinkedHashMap<>(16);
				// Only chart and bizindicator items produce result rows; other types leave
				// boxResultMap and boxSerialList empty.
				if ("chart".equals(compareItem.getType())) {
					buildChartCompareData(compareItem, boxSerialList, boxResultMap, boxId);
				} else if ("bizindicator".equals(compareItem.getType())) {
					buildBizCompareData(compareItem, boxResultMap, boxId);
				}
				BoxResultModel result = new BoxResultModel();
				result.boxSerialList = boxSerialList;
				result.boxSliderMap = boxSliderMap;
				result.boxResultMap = boxResultMap;
				return result;
			}, RequestContext.getOrCreate());
			futureList.add(future);
		}
		//合并数据
		Set<String> serialList = new LinkedHashSet<>(16);
		Map<String, Map<String, Object>> totalSliderMap = new LinkedHashMap<>(16);
		Map<String, Map<String, Object>> totalResultMap = new LinkedHashMap<>(16);
		// Each get waits up to 60 seconds, so the total wait grows with the number of boxes;
		// reading in submission order keeps labels in order of first appearance.
		for (Future<BoxResultModel> future : futureList) {
			try {
				BoxResultModel boxResultModel = future.get(60, TimeUnit.SECONDS);
				if (CollectionUtils.isNotEmpty(boxResultModel.boxSerialList)) {
					serialList.addAll(boxResultModel.boxSerialList);
				}
				if (MapUtils.isNotEmpty(boxResultModel.boxSliderMap)) {
					boxResultModel.boxSliderMap.forEach((k,v) -> {
						// Each label's inner map collects one entry per box id, e.g. "Revenue"
						// ends up as {"7": 100, "8": 120}.
						Map<String, Object> dataMap = totalSliderMap.computeIfAbsent(k, p -> new HashMap<>(20));
						dataMap.putAll(v);
					});
				}
				if (MapUtils.isNotEmpty(boxResultModel.boxResultMap)) {
					boxResultModel.boxResultMap.forEach((k,v) -> {
						Map<String, Object> dataMap = totalResultMap.computeIfAbsent(k, p -> new HashMap<>(20));
						dataMap.putAll(v);
					});
				}
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				log.error(e.getMessage(), e);
				// For an ExecutionException the cause is the exception thrown inside the task.
				if(e.getCause() instanceof AnalysisCanvasException){
					throw new AnalysisCanvasException(e, new ErrorCode("AnalysisService", e.getMessage()), e.getMessage());
				}
				throw new KDBizException(e, new ErrorCode("AnalysisService", e.getMessage()), e.getMessage());
			}
		}
		//构建var比较数据
		List<Map<String,Map<String,Object>>> totalVarList = new ArrayList<>(totalSliderMap.size());
		// Each label becomes a single-entry map so the merged order survives as a list.
		totalSliderMap.forEach((k,v) -> {
			totalVarList.add(ImmutableMap.of(k, v));
		});
		List<Map<String,Map<String,Object>>> totalResultList = new ArrayList<>(totalResultMap.size());
		totalResultMap.forEach((k,v) -> {
			totalResultList.add(ImmutableMap.of(k, v));
		});
		CompareModel compareModel = new CompareModel();
		compareModel.setBoxList(boxList);
		compareModel.setSerialList(new ArrayList<>(serialList));
		compareModel.setBoxVarList(totalVarList);
		compareModel.setBoxResultList(totalResultList);
		return compareModel;
	}

	/**
	 * The first bizConfig entry is the main member and must exist; its member name, found by
	 * dimension, view and number, becomes the row label.
	 */
	private void buildBizCompareData(CustomItem item, Map<String, Map<String, Object>> boxResultMap, String boxId) {
		BizModel bizModel =  ModelHelper.getModel(item, BizModel.class);
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(bizModel.getModel()));
		BizValue mainMem = bizModel.getBizConfig().get(0);
		if (mainMem != null) {
			JSONObject dimensionViews = mainMem.getDimensionViews();
			Long viewId = IDUtils.toLong(dimensionViews.getString(mainMem.getDim()));
			Member member = modelCache.getMember(mainMem.getDim(), viewId,mainMem.getNum());
			if (member != null) {
				Map<String, Object> resultMap = boxResultMap.computeIfAbsent(member.getName(), k -> new HashMap<>(1));
				resultMap.put(boxId, formatCompareData(mainMem.getValue(), mainMem.getDt()));
			}
		}
		// The sub member is added only when there are exactly two entries; further entries are
		// ignored.
		if (bizModel.getBizConfig().size() == 2) {
			BizValue subMem = bizModel.getBizConfig().get(1);
			JSONObject dimensionViews = subMem.getDimensionViews();
			Long viewId = IDUtils.toLong(dimensionViews.getString(subMem.getDim()));
			Member member = modelCache.getMember(subMem.getDim(), viewId,subMem.getNum());
			if (member != null) {
				Map<String, Object> resultMap = boxResultMap.computeIfAbsent(member.getName(), k -> new HashMap<>(1));
				resultMap.put(boxId, formatCompareData(subMem.getValue(), subMem.getDt()));
			}
		}
	}

	/**
	 * Adds each serial's axis values under the axis name and, for progress charts, an extra
	 * percentage row.
	 */
	private void buildChartCompareData(CustomItem item, Set<String> boxSerialList, Map<String, Map<String, Object>> boxResultMap, String boxId) {
		ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
		List<ChartSerialModel> dataList = chartModel.getSerVals();
		if (CollectionUtils.isEmpty(dataList)) {
			return;
		}
		AtomicBoolean isProgressChart = new AtomicBoolean(false);
		List<ChartAxisModel> progressAxisList = new ArrayList<>(2);
		dataList.forEach(chartSerialModel -> {
			// Pie, annular and progress serials add no series name, but their axis values are
			// still recorded.
			if (!("pie".equals(chartSerialModel.getType()) || "annular".equals(chartSerialModel.getType()) || "progress".equals(chartSerialModel.getType()))) {
				boxSerialList.add(chartSerialModel.getSerial());
			}
			List<ChartAxisModel> axisList = chartSerialModel.getAxisList();
			axisList.forEach(axis -> {
				Map<String, Object> resultMap = boxResultMap.computeIfAbsent(axis.getName(), k -> new HashMap<>(1));
				Object val = formatCompareData(axis.getValue(), axis.getDt());
				// Several values for the same axis name within one box are joined with "|", e.g.
				// "10|12".
				resultMap.merge(boxId, val, (a,b) -> a+"|"+b);
			});
			if ("progress".equals(chartSerialModel.getType())) {
				isProgressChart.set(true);
				if (axisList.size() > 0) {
					// Only the first axis of each progress serial is kept; the first kept value is
					// read as the target and the second as the current value.
					progressAxisList.add(axisList.get(0));
				}
			}
		});
		if (isProgressChart.get()) {
			String axisLabel = ResManager.loadKDString("百分比", "AnalysisService_23", "epm-eb-business", new Object[0]);
			String axisValue = "";
			String dataType = "";
			// Example: current 45 and target 60 give 45/60 = 0.7500000000, times 100 gives
			// "75.0000000000%"; a zero target gives "-", and a null value leaves the text empty.
			if (progressAxisList.size() == 2) {
				dataType = progressAxisList.get(1).getDt();
				if (!MetricDataTypeEnum.RATE.getIndex().equals(dataType)) {
					Object currVal = progressAxisList.get(1).getValue();
					Object targetVal = progressAxisList.get(0).getValue();
					if (currVal != null && targetVal != null) {
						BigDecimal currDecimal = new BigDecimal(currVal.toString());
						BigDecimal targetDecimal = new BigDecimal(targetVal.toString());
						if (targetDecimal.compareTo(new BigDecimal(0)) != 0) {
							axisValue = currDecimal.divide(targetDecimal, 10, RoundingMode.HALF_UP).multiply(new BigDecimal(100)) + "%";
						} else {
							axisValue = "-";
						}
					}
				}
			}
			// With fewer than two progress axes dataType stays empty, so the percentage row is
			// still added with an empty value.
			if (!MetricDataTypeEnum.RATE.getIndex().equals(dataType)) {
				Map<String, Object> resultMap = boxResultMap.computeIfAbsent(axisLabel, k -> new HashMap<>(1));
				resultMap.merge(boxId, axisValue, (a,b) -> a+"|"+b);
			}
		}
	}

	/**
	 * Collects slider variables as variable name, then box id, then formatted value.
	 */
	private Map<String, Map<String, Object>> buildSliderCompareData(String boxId, List<CustomItem> sliderItemList) {
		//var与box关联 {var: [box1:(sliderVar),box2:(sliderVar)]}
		Map<String, Map<String, Object>> boxSliderMap = new LinkedHashMap<>(16);
		if (CollectionUtils.isEmpty(sliderItemList)) {
			return boxSliderMap;
		}
		sliderItemList.forEach(sliderItem -> {
			VarModel varModel = ModelHelper.getModel(sliderItem, VarModel.class);
			varModel.getVars().forEach(varRange -> {
				Map<String, Object> varValueMap = boxSliderMap.computeIfAbsent(varRange.getName(), k -> new HashMap<>(1));
				varValueMap.put(boxId, formatCompareData(varRange.getV(), varRange.getDt()));
			});
		});
		return boxSliderMap;
	}

	/**
	 * Builds the items that one box is calculated with: variable items first, then the select
	 * filters, then the compared item last.
	 */
	private List<CustomItem> buildCalcItemList(CustomItem item, List<CustomItem> copyItemList, AnalysisCanvasBox canvasBox, IFormView formView) {
		List<CustomItem> filterItemList = ModelHelper.getItems("select", copyItemList);
		List<CustomItem> sliderItemList = ModelHelper.getItems("slider", copyItemList);
		List<CustomItem> dupontItemList = ModelHelper.getItems("dupontnode", copyItemList);
		List<CustomItem> reportItemList = ModelHelper.getItems("report", copyItemList);
		//清除非全局维度
		sliderItemList.forEach(sliderItem -> {
			VarModel varModel = ModelHelper.getModel(sliderItem, VarModel.class);
			varModel.setChangeMembers(null);
			varModel.getVars().forEach(varRange -> {
				varRange.setC(Boolean.FALSE);
			});
			ModelHelper.updateModel(sliderItem, varModel);
		});
		dupontItemList.forEach(dupontItem -> {
			DupontModel dupontModel = ModelHelper.getModel(dupontItem, DupontModel.class);
			dupontModel.setChangeMembers(null);
			dupontModel.getDupontConfig().forEach(config -> {
				config.setC(Boolean.FALSE);
			});
			ModelHelper.updateModel(dupontItem, dupontModel);
		});
		reportItemList.forEach(reportItem -> {
			ReportModel reportModel = ModelHelper.getModel(reportItem, ReportModel.class);
			reportModel.setChangeMembers(null);
			reportModel.setChangeCells(Collections.emptyList());
			ModelHelper.updateModel(reportItem, reportModel);
		});
		List<CustomItem> varItemList = new ArrayList<>(sliderItemList.size()+dupontItemList.size()+reportItemList.size());
		varItemList.addAll(sliderItemList);
		varItemList.addAll(dupontItemList);
		varItemList.addAll(reportItemList);
		// After getItemDataFromBox runs for this box, sliders are always kept, while dupont and
		// report items are kept only if they now carry change members.
		AnalysisService.getInstance().getItemDataFromBox(varItemList, canvasBox, formView);
		List<CustomItem> itemList = varItemList.stream().filter(varItem -> {
			List<Map<String, Object>> changeMembers = null;
			if ("slider".equals(varItem.getType())) {
				return true;
			} else if ("dupontnode".equals(varItem.getType())) {
				DupontModel varModel = ModelHelper.getModel(varItem, DupontModel.class);
				changeMembers = varModel.getChangeMembers();
			} else if ("report".equals(varItem.getType())) {
				ReportModel varModel = ModelHelper.getModel(varItem, ReportModel.class);
				changeMembers = varModel.getChangeMembers();
			}
			return CollectionUtils.isNotEmpty(changeMembers);
		}).collect(Collectors.toList());
		itemList.addAll(filterItemList);
		itemList.add(item);
		return itemList;
	}


	/**
	 * Rate values are scaled to 10 decimals, multiplied by 100 and suffixed with "%", e.g. 0.125
	 * becomes "12.5000000000%"; other values pass through unchanged.
	 */
	private Object formatCompareData(Object val, String dataType){
		if(MetricDataTypeEnum.RATE.getIndex().equals(dataType)){
			BigDecimal bigDecimal;
			if (val instanceof BigDecimal) {
				bigDecimal = (BigDecimal) val;
			} else {
				bigDecimal = new BigDecimal(val.toString());
			}
			bigDecimal = bigDecimal.setScale(10, RoundingMode.HALF_UP);
			return bigDecimal.multiply(new BigDecimal(100)) + "%";
		}else {
			return val;
		}
	}

	/**
	 * Carries one box's series names, slider values and result values back from its pool task.
	 */
	private static class BoxResultModel {
		Set<String> boxSerialList;
		Map<String, Map<String, Object>> boxSliderMap;
		Map<String, Map<String, Object>> boxResultMap;
	}

}
