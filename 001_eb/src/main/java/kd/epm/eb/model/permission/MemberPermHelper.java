/*
 * Works out which models a user may manage. A model counts when an entry of its epm_modelperm
 * record (modelpermentry.eusers) names the user or one of the user's groups. The overloads build
 * that same filter for the current user, a user id given as text, or a long id. They can narrow it
 * to one application's report type, and BGBD widens this to EB, BGMD and BG.
 * ifUserHasRootPermByModel answers the same question for a single model by scanning its permission
 * rows.
 */
package kd.epm.eb.model.permission;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.serviceHelper.UserDistributeServiceHelper;

public class MemberPermHelper {
	
	/**
	 * 维度授权的父子关系按列表传入下，建立以父为索引值，子为列表的DOM树
	 * @param doc 为授权后的维度列表
	 * @return 返回一个MAP，Key为parent，Value为子成员列表
	 */
	public static Map<Long, List<Long>> BuildPCRelation(DynamicObjectCollection doc){
		// Delegates to MemberPermSpreadLogic, which does the grouping.
		MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
		return mp.BuildPCRelation(doc);
	}

	public static QFilter getModelPermFilter(String filterField){
		// The in-list is the current user's model ids across all application types.
		return new QFilter(filterField, QCP.in,getLimitedModelListByUser());
	}
	/**
	 * Wraps the single filter in the array form that the query call takes.
	 */
	private static QFilter[] getRptModelQFilter(QFilter filter){
		QFilter[] limitModelFilters = new QFilter[1];
		limitModelFilters[0] = filter;
		return limitModelFilters;
	}


	public static Set<Long> getLimitedModelListByUser(){
		// A null application adds no report type condition.
		return getLimitedModelListByUser(null);
	}

	public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
		long userId = UserUtils.getUserId();
		Set<Long> modelIds = new HashSet<>();

		// The user's own id is added to the group ids, so permission entries that name the user
		// directly match as well as group entries.
		Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
		groupIds.add(userId);

		QFilter filter = new QFilter("modelpermentry.eusers", QCP.in, groupIds.toArray());
		if (application != null) {
			// For BGBD, a model passes if its report type is any one of EB, BGMD or BG; any other
			// application must match its own index exactly.
			if (application == ApplicationTypeEnum.BGBD) {
				QFilter bgbd = new QFilter("model.reporttype",QCP.equals,ApplicationTypeEnum.EB.getIndex());
				bgbd.or("model.reporttype",QCP.equals,ApplicationTypeEnum.BGMD.getIndex());
				bgbd.or("model.reporttype",QCP.equals,ApplicationTypeEnum.BG.getIndex());
				filter.and(bgbd);
			}else {
				filter.and(new QFilter("model.reporttype",QCP.equals,application.getIndex()));
			}

		}
		// Collecting into a HashSet removes duplicate model ids, which arise when several
		// permission entries of one model match.
		QueryServiceHelper.query("epm_modelperm","model",filter.toArray())
				.forEach(p->modelIds.add(p.getLong("model")));
		return modelIds;
	}
	public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, String userId) {
		Set<Long> modelIds = new HashSet<>();
		// Long.parseLong throws NumberFormatException for text that is not a number, before any
		// query runs.
		ThreadCache.remove("usergroup" + Long.parseLong(userId));//每次加载前先清空用户组缓存

		Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(Long.parseLong(userId));
		groupIds.add(Long.parseLong(userId));

		QFilter filter = new QFilter("modelpermentry.eusers", QCP.in, groupIds.toArray());
		if(application!=null){
			if(application==ApplicationTypeEnum.BGBD){
				QFilter bgbd = new QFilter("model.reporttype",QCP.equals,ApplicationTypeEnum.EB.getIndex());
				bgbd.or("model.reporttype",QCP.equals,ApplicationTypeEnum.BGMD.getIndex());
				bgbd.or("model.reporttype",QCP.equals,ApplicationTypeEnum.BG.getIndex());
				filter.and(bgbd);	
			}else{
				filter.and(new QFilter("model.reporttype",QCP.equals,application.getIndex()));	
			}

		}
		QFilter[] filters = getRptModelQFilter(filter);
		QueryServiceHelper.query("epm_modelperm","model",filters).forEach(p->modelIds.add(p.getLong("model")));
		return modelIds;
	}
	public static boolean isModelManager(Long modelId){
		// True when the current user's permitted model set, taken over every application type,
		// contains the id.
		Set<Long> ids = getLimitedModelListByUser();
		return ids.contains(modelId);
	}

	/**
	 * 判断用户是否有某模型的管理员权限 (the model id given as text)
	 */
	public static boolean ifUserHasRootPermByModel(Long userId, String modelId) {
		// The text id is converted with IDUtils.toLong before the Long overload does the check.
		return ifUserHasRootPermByModel(userId, kd.epm.eb.common.utils.IDUtils.toLong(modelId));
	}

	/**
	 * 判断用户是否有某模型的管理员权限
	 */
	public static boolean ifUserHasRootPermByModel(Long userId,Long modelId) {
		// When the isGalaxySystem system property is "true", in any letter case, the answer is
		// always false and no query runs.
		String isGalaxySystem = System.getProperty("isGalaxySystem");
		if(isGalaxySystem!=null&&isGalaxySystem.equalsIgnoreCase("true")) {
			return false;
		}
		// 根据ModelId+UserId查询权限管理
		Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
		groupIds.add(userId);
		QFilter filter1 = new QFilter("model", "=", modelId);
		// Each row pairs a permission record of the model with one user or group it grants, and
		// try-with-resources closes the DataSet on the early return too.
		try(DataSet ds = QueryServiceHelper.queryDataSet("MemberPermHelper.ifUserHasRootPermByModel","epm_modelperm",
				"id,modelpermentry.eusers.id", new QFilter[]{filter1}, null)){
			Iterator<Row> iterator = ds.iterator();
			while (iterator.hasNext()){
				Row row = iterator.next();
				// The first row naming the user or one of the user's groups gives true; if no row
				// matches, or there are no rows, the result is false.
				if(groupIds.contains(row.getLong("modelpermentry.eusers.id"))){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Same as the no-argument form, but for a given user id, with no thread cache entry removed
	 * first.
	 */
	public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, long userId) {
		Set<Long> modelIds = new HashSet<>();
		Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
		groupIds.add(userId );

		QFilter filter = new QFilter("modelpermentry.eusers", QCP.in, groupIds.toArray());
		if (application != null) {
			if (application == ApplicationTypeEnum.BGBD) {// 预算维护来源EB,BGMD,BG
				QFilter bgbd = new QFilter("model.reporttype",QCP.equals,ApplicationTypeEnum.EB.getIndex());
				bgbd.or("model.reporttype",QCP.equals,ApplicationTypeEnum.BGMD.getIndex());
				bgbd.or("model.reporttype",QCP.equals,ApplicationTypeEnum.BG.getIndex());
				filter.and(bgbd);
			} else {
				filter.and(new QFilter("model.reporttype", QCP.equals, application.getIndex()));
			}

		}

		QueryServiceHelper.query("epm_modelperm", "model", filter.toArray())
				.forEach(p -> modelIds.add(p.getLong("model")));
		return modelIds;
	}
}
