/*
 * Provides the shared steps for submitting and withdrawing budget adjustment bills. verify rejects
 * bills with no detail rows and, when the model's control setting forbids negatives, rejects
 * entries whose final amount is below zero. getAdjustData turns the negative amounts of detail
 * rows into BgData cells, fills in fixed system members and custom dimensions, and sums rows that
 * share a data key. submitByEb writes those cells to the model's cube as increments. submitByBgm
 * instead hands each bill to AdjustHelper, and queryBillStatus reads bill statuses by id.
 */
package kd.epm.eb.business.adjust;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.EbBatchSave;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.model.utils.ModelUtil;

public abstract class AbstractAdjust {

	/**
	 * 获取模型缓存
	 * @param modelId 模型ID
	 * @return 模型缓存
	 */
	protected IModelCacheHelper getModelCacheHelper(Long modelId) {
		return ModelCacheContext.getOrCreate(modelId);
	}

	/**
	 * 获取提交/撤销提交的调整数据
	 * @param billObjs 调整单据
	 * @param isSubmit true:提交,false:撤销提交
	 * @return 按维度合并后的调整数据
	 */
	protected List<BgData> getAdjustData(DynamicObject[] billObjs, IModelCacheHelper cacheHelper, boolean isSubmit) {
		// Returns an empty list, not null, when the bills or the cache are missing.
		if (billObjs == null || billObjs.length == 0 || cacheHelper == null)
			return Collections.emptyList();
		Long modelId = cacheHelper.getModelobj().getId();
		// The list keeps first-seen order while the map finds an existing cell by key. Both hold
		// the same BgData objects, so a sum written through the map also shows in the list.
		List<BgData> list = Lists.newLinkedList();
		Map<String, BgData> map = new HashMap<String, BgData>(16);
		String submitValueField = getValueField(isSubmit);
		// EB models use six custom dimension slots, other models use eight.
		int len = cacheHelper.getModelobj().isModelByEB() ? 6 : 8;
		List<Dimension> customDims = Lists.newArrayListWithCapacity(16);
		for (Dimension dim : cacheHelper.getDimensionList()) {
			// customDims keeps the cache's dimension order, and slot i on a detail row maps to its
			// entry i-1.
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
				customDims.add(dim);
			}
		}
		for (DynamicObject billObj : billObjs) {

			//年数字
			String yearNumber = billObj.getDynamicObject("year").getString("number");
			//版本数字
			String versionNumber = billObj.getDynamicObject("version").getString("number");
			//币种数字
			String currencyNumber = billObj.getDynamicObject("currency").getString("number");

			DynamicObjectCollection entryCol = billObj.getDynamicObjectCollection("adjdetailentity");
			for (DynamicObject dataRow : entryCol) {
				BigDecimal val = dataRow.getBigDecimal(submitValueField);
				// Only negative amounts are carried; empty, zero and positive values are skipped
				// on both submit and withdraw.
				if (val == null || val.compareTo(BigDecimal.ZERO) >= 0)
					continue;

				BgData data = new BgData(modelId);
				//设置维度
				data.setMember(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
				data.setMember(SysDimensionEnum.Process.getNumber(), "IRpt");
				data.setMember(SysDimensionEnum.ChangeType.getNumber(), "CurrentPeriod");
				data.setMember(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
				data.setMember(SysDimensionEnum.DataType.getNumber(), "Budget");
				data.setMember(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");

				//期间
				data.setMember(SysDimensionEnum.Period.getNumber(), dataRow.getDynamicObject("period").getString("number"));

                //实体
				data.setMember(SysDimensionEnum.Entity.getNumber(), dataRow.getDynamicObject("entity").getString("number"));
				//科目
				data.setMember(SysDimensionEnum.Account.getNumber(), dataRow.getDynamicObject("account").getString("number"));

				//年数字
				data.setMember(SysDimensionEnum.Year.getNumber(), yearNumber);
				//版本数字
				data.setMember(SysDimensionEnum.Version.getNumber(), versionNumber);
				//币种数字
				data.setMember(SysDimensionEnum.Currency.getNumber(), currencyNumber);

				//设置自定义维度，未填写时取默认成员
				for (int i = 1; i <= len; i++) {
					DynamicObject dim = dataRow.getDynamicObject("customdim" + i);
					// A filled slot sets that custom dimension's member. An empty slot falls back
					// to the dimension's none member, but only for slots within the number of
					// custom dimensions.
					if (dim != null) {
						data.setMember(customDims.get(i - 1).getNumber(), dim.getString("number"));
					} else if (i <= customDims.size()) {
						Dimension customDim = customDims.get(i - 1);
						if(customDim!=null) {
							data.setMember(customDim.getNumber(), customDim.getNoneNumber());
						}
					}
				}

				//提交取原值，撤销提交取反
				if (isSubmit)
					data.setValue(val);
				else
					data.setValue(val.negate());

				// Rows with the same key are merged by adding their values. For example, submitted
				// rows of -100 and -50 on the same members become one cell of -150; on withdraw
				// the same rows give 150.
				if (map.containsKey(data.getDataKey(cacheHelper.getDimensionNums()))) {
					BgData oldData = map.get(data.getDataKey(cacheHelper.getDimensionNums()));
					BigDecimal value = oldData.getValue().add(data.getValue());
					oldData.setValue(value);
				} else {
					map.put(data.getDataKey(cacheHelper.getDimensionNums()), data);
					list.add(data);
				}
			}
		}

		return list;
	}

	/**
	 * Submit reads the adjustment amount, and withdraw reads the value stored at submission.
	 */
	protected String getValueField(boolean isSubmit) {
		return isSubmit ? "adjustdata" : "submitvalue";
	}

	protected void verify(DynamicObject[] billObjs, boolean isSubmit) {
		if (billObjs == null || billObjs.length == 0)
			return;

		for (DynamicObject billObj : billObjs) {
			String formNumber = "";
			DynamicObjectCollection entryCol = billObj.getDynamicObjectCollection("adjdetailentity");
			long modelId = billObj.getLong("model.id");
			// The bill type becomes the form number that is passed to the negative-amount control
			// setting lookup.
			if (StringUtils.isEmpty(formNumber)) {
				formNumber = billObj.getString("billtype");
			}
			//分录不允许为空
			if (entryCol == null || entryCol.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("调整、调剂单分录不允许为空", "Adjust_Submit_4", "epm-eb-business"));
			}

			boolean isEqBgModel = ModelUtil.isEbOrBgModel(modelId);

			//是否允许调整后为负
			boolean allowMinus = ControlParamsSettingUtil.adjustAllowNegative(modelId, formNumber, isEqBgModel);
			// Entry checks run only when the model and bill type do not allow negative results.
			if (!allowMinus) {
				for (DynamicObject entryRow : entryCol) {
					verifyEntry(entryRow, isSubmit);
				}
			}
		}

	}

	protected void verifyEntry(DynamicObject dataRow, boolean isSubmit) {
		// Only submission is checked, so withdrawing never throws here. A missing final amount is
		// rejected the same way as one below zero.
		if (dataRow == null) return;
		BigDecimal val;
		if (isSubmit) {
			val = dataRow.getBigDecimal("finaldata");
			if (val == null || val.compareTo(BigDecimal.ZERO) < 0)
				throw new KDBizException(ResManager.loadKDString("预算金额调整后不能小于0", "Adjust_Submit_1", "epm-eb-business"));
		}
	}

	/**
	 * 提交预算数据
	 *
	 * @param datas       调整数据
	 * @param cacheHelper 模型缓存
	 * @param isSubmit    true:提交,false:撤销提交
	 */
	protected void submitByEb(List<BgData> datas, IModelCacheHelper cacheHelper, boolean isSubmit) {
		// Nothing is opened when there is no data or no cache.
		if (datas == null || datas.isEmpty() || cacheHelper == null) return;
		List<String> dimNumbs = Arrays.asList(cacheHelper.getModelobj().getDimensionNums());
		//写入olap
		EbBatchSave batchSave = EbOlapServiceHelper.getBatchSave();
		try {
			SaveCommandInfo cmd = new SaveCommandInfo();
			// Dimensions are registered in the model's own order, and add receives the same order
			// with each cell.
			cmd.addDimensions(cacheHelper.getModelobj().getDimensionNums());
			cmd.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
			// In increment mode each value is added to what the cube already holds, so withdraw
			// writes the opposite sign of the submitted amount to undo it.
			cmd.setIncrement(true);
			batchSave.open(cacheHelper.getModelobj().getCubeNumber(), cmd);
			for (BgData bd : datas) {
				// On withdraw this filter is skipped, so the positive values produced by negation
				// in getAdjustData all reach the cube.
				if (isSubmit && (bd.getValue() == null || bd.getValue().compareTo(BigDecimal.ZERO) >= 0))
					continue;//提交时只写入小于0的金额
				batchSave.add(dimNumbs, bd);
			}
			// flush sends the buffered cells, and close in finally releases the batch even when
			// opening or adding fails.
			batchSave.flush();
		} finally {
			batchSave.close();
		}
	}

	protected Map<Long, String> queryBillStatus(List<Object> billIds, String entityName) {
		if (billIds == null || billIds.isEmpty() || StringUtils.isEmpty(entityName))
			return Collections.emptyMap();
		// Ids that match no bill are simply absent from the result.
		Map<Long, String> bills = Maps.newHashMapWithExpectedSize(billIds.size());
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("id", QCP.in, billIds));
		// The data set is closed by try-with-resources.
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryBillStatus", entityName, "id, billstatus", builder.toArrays(), null)) {
			if (ds != null) {
				for (Row row : ds) {
					bills.put(row.getLong("id"), row.getString("billstatus"));
				}
			}
		}
		return bills;
	}

	/**
	 * 提交预算数据
	 *
	 * @param billObjs 调整单据
	 * @param cacheHelper    模型缓存数据
	 * @param isSubmit 是否状态，提交&撤销提交
	 */
	protected void submitByBgm(DynamicObject[] billObjs, IModelCacheHelper cacheHelper, boolean isSubmit) {
		// Each bill is written separately through AdjustHelper with the same cache and direction.
		// Unlike the other entry points, billObjs must not be null here.
		for (DynamicObject billObj : billObjs) {
			AdjustHelper.saveOccupationData2Olap(billObj, cacheHelper, isSubmit);
		}
	}

}
