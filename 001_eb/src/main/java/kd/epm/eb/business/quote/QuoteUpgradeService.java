/*
 * Rebuilds member quote records for every model whose report type column is '7' and whose id is
 * not yet found in t_eb_memberquote. updateMemberQuote loads those models and the existing model
 * ids, then walks each pending model's dimensions. For each dimension it reads t_eb_member_quote
 * rows by model and dimension number and maps each row's resource code, member number and quote
 * number to ids. It then saves MemberQuoteDao records through the MemberQuoteService business
 * service. Resource ids are queried once per resource type and kept in resourceMap, so every model
 * and dimension handled by one instance shares them.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

public class QuoteUpgradeService {
	
	private QuoteUpgradeService() {}

	/**
	 * Returns a fresh instance on each call, so resourceMap starts empty and its cache lives only
	 * as long as the caller keeps that instance.
	 */
	public static QuoteUpgradeService get() {
		return new QuoteUpgradeService();
	}
	
	/**
	 * Both queries run before the empty check. Models whose id is already among the quoted model
	 * ids are only logged with their show number; the others are rebuilt one at a time.
	 */
	public void updateMemberQuote(@NotNull LogStats stats) {
		List<Map<String, Object>> models = null;
		try (DataSet ds = DB.queryDataSet("queryModel", BgBaseConstant.epm,
				"select fid, fshownumber, freporttype from t_eb_model where freportType = '7'")) {
			if (ds != null) {
				models = CommonServiceHelper.transDataSet(ds);
			}
		}
		Set<Long> existModelIds = new LinkedHashSet<>(500);
		try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm,
				"select distinct fmodelid from t_eb_memberquote")) {
			if (ds != null) {
				for (Row row : ds) {
					existModelIds.add(row.getLong("fmodelid"));
				}
			}
		}
		if (models == null || models.isEmpty()) {
			stats.addInfo("no-models");
			return;
		}
		stats.addInfo("model.size = " + models.size());
		for (Map<String, Object> model : models) {
			if (!existModelIds.contains(model.get("fid"))) {
				updateMemberQuoteByModel(model, stats);
			} else {
				stats.addInfo("model is upgrade." + model.get("fshownumber"));
			}
		}
	}
	
	/**
	 * Resolves the model cache before reading dimensions. A model with no dimension rows is logged
	 * by its number and gets no quotes.
	 */
	private void updateMemberQuoteByModel(Map<String, Object> model, LogStats stats) {
		if (model == null || model.isEmpty()) {
			stats.addInfo("model data is null.");
			return;
		}
		Long modelId = IDUtils.toLong(model.get("fid"));
		String modelNumber = (String) model.get("fshownumber");
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		List<Map<String, Object>> dimensions = null;
		try (DataSet ds = DB.queryDataSet("queryDimension", BgBaseConstant.epm,
				"select fid, fnumber from t_eb_dimension where fmodelid = ?", new Object[]{modelId})) {
			if (ds != null) {
				dimensions = CommonServiceHelper.transDataSet(ds);
			}
		}
		if (dimensions == null || dimensions.isEmpty()) {
			stats.addInfo("model dimension is null. modelNumber = " + modelNumber);
			return;
		}
		for (Map<String, Object> dimension : dimensions) {
			updateMemberQuoteByDimension(modelCacheHelper, dimension);
		}
	}
	
	/**
	 * Returns without writing when the dimension row is empty, when the model cache has no
	 * dimension with that number, or when its member model starts with "bcm".
	 */
	private void updateMemberQuoteByDimension(IModelCacheHelper modelCacheHelper, Map<String, Object> dimension) {
		if (dimension == null || dimension.isEmpty()) {
			return;
		}
		Dimension modelDimension = modelCacheHelper.getDimension((String) dimension.get("fnumber"));
		if (modelDimension == null) {
			return;
		}
		if (modelDimension.getMemberModel() != null && modelDimension.getMemberModel().startsWith("bcm")) {
			return;
		}
		Long modelId = modelCacheHelper.getModelobj().getId();
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fmembernumber, fquotenumber, fresource from t_eb_member_quote "
				+ "where fmodelnumber = ? and fdimensionnumber = ?",
				new Object[]{ modelCacheHelper.getModelobj().getNumber(), modelDimension.getNumber() });
		List<MemberQuoteDao> quotes = new LinkedList<>();
		// These three flags choose the record form below: only BGMD or BG report types on the
		// Account dimension carry the member's dataset id.
		boolean hasBgmd = ApplicationTypeEnum.isBGMD(modelCacheHelper.getModelobj().getReportType());
		boolean hasNewBg = ApplicationTypeEnum.BG.getIndex().equals(
				modelCacheHelper.getModelobj().getReportType());
		boolean hasAccount = SysDimensionEnum.Account.getNumber().equals(modelDimension.getNumber());
		try (DataSet ds = DB.queryDataSet("queryMemberQuote", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					Member member = modelDimension.getMember(row.getString("fmembernumber"));
					// Skips rows whose member number is unknown to the cached dimension, or equals
					// the dimension's own number.
					if (member == null || modelDimension.getNumber().equals(member.getNumber())) {
						continue;
					}
					MemberQuoteResourceEnum resource = getNewResource(row.getString("fresource"));
					if (resource == null) {
						continue;
					}
					// The first row of each resource type triggers one query across all models for
					// that type. Later rows, dimensions and models reuse that map, keyed by model
					// id and then by resource number.
					Map<Long, Map<String, Long>> resourceIdMap = resourceMap.computeIfAbsent(
							resource.getType(), key -> queryResourceIds(resource));
					// If this model has no resources of this type, the row is dropped.
					Map<String, Long> resourceIds = resourceIdMap.get(modelId);
					if (resourceIds == null) {
						continue;
					}
					Long resourceId = resourceIds.get(row.getString("fquotenumber"));
					// Business rules get a second lookup with a prefix: quote number R1, if not
					// found, is tried again as "Account:R1".
					if (resourceId == null && resource == MemberQuoteResourceEnum.BizRule) {
						resourceId = resourceIds.get("Account:" + row.getString("fquotenumber"));
					}
					if (resourceId == null) {
						continue;
					}
					if ((hasBgmd || hasNewBg) && hasAccount) {
						// In this branch, members without a dataset id produce no record.
						if (IDUtils.isNotNull(member.getDatasetId())) {
							quotes.add(new MemberQuoteDao(modelId, member.getDatasetId(),
									modelDimension.getId(), member.getId(), resource, resourceId));
						}
					} else {
						quotes.add(new MemberQuoteDao(modelId, modelDimension.getId(), member.getId(),
								resource, resourceId));
					}
					// Flushes the buffer once it passes 50000 records, that is at the 50001st,
					// then empties it. Whatever remains is saved after the loop.
					if (quotes.size() > 50000) {
						DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save",
								new Object[]{quotes});
						quotes.clear();
					}
				}
				if (!quotes.isEmpty()) {
					DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save",
							new Object[]{quotes});
				}
			}
		}
	}
	
	/**
	 * Cache of resource type to model id to resource number to id. It is filled lazily through
	 * queryResourceIds and never cleared by this class.
	 */
	private final Map<Integer, Map<Long, Map<String, Long>>> resourceMap = Maps.newLinkedHashMap();
	
	/**
	 * Reads id, number and model.id of every record of the resource's entity with no filter,
	 * grouping numbers under their model id. If a number repeats within one model, the id read
	 * last wins.
	 */
	private Map<Long, Map<String, Long>> queryResourceIds(MemberQuoteResourceEnum resource) {
		Map<Long, Map<String, Long>> resourceIdMap = new LinkedHashMap<>();
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryResource", resource.getEntityNumber(),
				"id, number, model.id", null, null)) {
			if (ds != null) {
				for (Row row : ds) {
					Map<String, Long> resourceIds = resourceIdMap.computeIfAbsent(row.getLong("model.id"),
							key -> new LinkedHashMap<>());
					resourceIds.put(row.getString("number"), row.getLong("id"));
				}
			}
		}
		return resourceIdMap;
	}
	
	/**
	 * Maps the old resource code to the new enum; codes 05, 07, 09, 10, unknown codes and null
	 * give null, so those rows are skipped. Task list is matched as "06".
	 */
	private MemberQuoteResourceEnum getNewResource(String oldResourceValue) {
		if (oldResourceValue == null) {
			return null;
		}
		MemberQuoteResourceEnum resource = null;
		switch (oldResourceValue) {
		case "01":	// 报表模板
			resource = MemberQuoteResourceEnum.Template;
			break;
		case "02":	// 分摊业务规则
			resource = MemberQuoteResourceEnum.BizRule;
			break;
		case "03":	// 预审方案
			resource = MemberQuoteResourceEnum.Examine;
			break;
		case "04":	// 反写规则
			resource = MemberQuoteResourceEnum.OffsetRule;
			break;
		case "06":	// 任务清单
			resource = MemberQuoteResourceEnum.TaskList;
			break;
		case "08":	// 滚动规则
			resource = MemberQuoteResourceEnum.RollInit;
			break;
		case "11":	// 成员锁定方案
			resource = MemberQuoteResourceEnum.Scheme;
			break;
		case "05":
		case "07":
		case "09":
		case "10":
		default:
			break;
		}
		return resource;
	}
	
}
