/*
 * Collects, for one model, the ids of data that must go along with it, keyed by entity or form
 * name in the caller's map: the model's dimensions, its default dataset, the default views of
 * business models, the base views, and the default members of those views. The order of steps
 * matters: business-model views use ids the caller has already put under "eb_businessmodel";
 * addViewIds merges base views into the view set built before it; and the view-member query
 * filters on that finished view set. Member numbers found in the base-dimension member forms are
 * reused as the number filter for view members.
 */
package kd.epm.eb.formplugin.dataModelTrans.Part;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DataModelViewUtil {

	 private DataModelViewUtil(){
    }

    /**
     * Holder idiom: the instance is built lazily and thread-safely on first getInstance call.
     */
    private static class InnerClass{
        private static DataModelViewUtil instance = new DataModelViewUtil();
    }

    public static DataModelViewUtil getInstance(){
        return DataModelViewUtil.InnerClass.instance;
    }
    
    /**
     * 获取视图、方案的默认值
     * @param modelId
     */
	public void getViewAndDataSetDefaultIds(final Long modelId, Map<String, Set<Long>> out) {
		// With no output map there is nowhere to put results, so nothing is queried.
		if (out == null) {
			return;
		}
		// Base views are queried first; they are merged into the view set only after
		// business-model views have been added.
		Map<Long, Long> baseViewIds = this.queryBaseViewIds(modelId);

		// 模型下的维度 范围: epm_dimension
		this.addDimensionIds(modelId, out);
		// 默认方案的默认值 范围: eb_dataset
		this.addDefaultDataSetId(modelId, out);

		// 业务模型的默认视图 范围: eb_dimensionview
		this.addBizModelViewIds(modelId, IDUtils.toLongs(out.get("eb_businessmodel")), out);
		// 基础视图与已收集的视图
		// 范围: eb_dimensionview
		this.addViewIds(baseViewIds, out);
		// 视图与方案对应的成员默认值
		// 基础维度默认成员范围: 各成员表单
		// 其他维度视图默认成员范围: eb_viewmember
		this.addViewAndDataSetDefaultIds(modelId, out);
	}

	/** 模型下的维度ID */
	private void addDimensionIds(final Long modelId, Map<String, Set<Long>> out) {
		// The key is created even when the model has no dimensions, so callers see an empty set
		// instead of no entry.
		Set<Long> dimenstionIds = out.computeIfAbsent("epm_dimension", k -> new HashSet<>(16)); // dimension

		SqlBuilder sqlFilters = new SqlBuilder();
		// The query also selects fnumber, but only fid is kept.
		sqlFilters.append(StringUtils.join(new Serializable[] { "select fid,fnumber from t_eb_dimension where fmodelid = ", modelId }));

		// try-with-resources closes the DataSet even if reading a row fails.
		try (DataSet ds = DB.queryDataSet(DataModelICUtil.class.getName(), BgFormConstant.DBROUTE, sqlFilters)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				dimenstionIds.add(row.getLong("fid"));
			}
		}
	}

    /** 模型中默认方案的ID */
	private void addDefaultDataSetId(final Long modelId, Map<String, Set<Long>> out) {
		QFilter qFilter = new QFilter("model", QCP.equals, modelId);
		// Only the dataset whose number is exactly "default" counts as the model's default.
		qFilter.and("number", QCP.equals, "default");

		DynamicObject queryone = QueryServiceHelper.queryOne("eb_dataset", "id,number", qFilter.toArray());
		// If the model has no default dataset, no "eb_dataset" key is created at all.
		if (queryone != null) {
			Set<Long> dataset = out.computeIfAbsent("eb_dataset", k -> new HashSet<>(16));
			dataset.add(queryone.getLong("id"));
		}
	}

	/** 业务模型默认视图 */
	private void addBizModelViewIds(final Long modelId, Set<Long> busModelIds, Map<String, Set<Long>> out) {
		if (CollectionUtils.isEmpty(busModelIds)) {
			return;
		}
		QFBuilder qb = new QFBuilder();
		qb.add(new QFilter("id", QCP.in, busModelIds));
		// Source "0" limits the view entries to default views.
		qb.add("viewentry.view.source", QCP.equals, "0"); // 默认视图

		// The view set is created before querying so later steps can add to it even if no business
		// model has a default view.
		Set<Long> viewIds = out.computeIfAbsent("eb_dimensionview", k -> new HashSet<>(16));
		DynamicObjectCollection queryIds = QueryServiceHelper.query("eb_businessmodel", "viewentry.dimension, viewentry.dimension.number,viewentry.view", qb.toArray()); // 查询每个模型对应的默认视图
		if (queryIds != null && queryIds.size() > 0) {
			for (DynamicObject dy : queryIds) {
				viewIds.add(dy.getLong("viewentry.view"));
			}
		}
	}

	/** 过滤引用维度中的视图 */
	private void addViewIds(Map<Long, Long> baseViewIds, Map<String, Set<Long>> out) {
		if (baseViewIds == null || baseViewIds.size() == 0) {
			return;
		}

		// Values of the dimension-to-view map are the base view ids.
		Set<Long> filterViewIds = new HashSet<>(baseViewIds.size());
		for (Map.Entry<Long, Long> entry : baseViewIds.entrySet()) {
			filterViewIds.add(entry.getValue());
		}

		// 把默认业务模型的视图添加进来
		if (out.get("eb_dimensionview") != null) {
			out.get("eb_dimensionview").forEach((e) -> {
				filterViewIds.add(e);
			});
		}

		// The merged ids are queried again; ids the query returns are added, while ids already in
		// the set stay whether or not they are found.
		QFilter qFilter = new QFilter("id", QCP.in, filterViewIds);
		DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id,number,dimension,source",
				qFilter.toArray());
		if (query == null) {
			return;
		}
		Set<Long> views = out.computeIfAbsent("eb_dimensionview", k -> new HashSet<>(16));
		for (DynamicObject q : query) {
			views.add(q.getLong("id"));
		}
	}

	/**
	 * Keyed by dimension id; if one dimension had two base views, the one read last would be kept.
	 */
	private Map<Long, Long> queryBaseViewIds(final Long modelId) {
		Map<Long, Long> baseViewIds = new HashMap<>(16);
		QFilter qFilter = new QFilter("model", QCP.equals, modelId);
		qFilter.and("source", QCP.equals, "1"); // 基础视图
		DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id,number,dimension,source",
				qFilter.toArray());
		if (query == null) {
			return baseViewIds;
		}
		for (DynamicObject q : query) {
			// k-dimension v-view
			baseViewIds.put(q.getLong("dimension"), q.getLong("id"));
		}
		return baseViewIds;
	}


	/**
	 * 视图与方案对应的成员默认值
	 */
	private void addViewAndDataSetDefaultIds(final Long modelId, Map<String, Set<Long>> out) {
		/**
		 * 基础维度默认成员范围: 各成员表单
		 */
		Set<String> defaultNumbers = this.getBaseViewDefaultIds(modelId, out);
		/**
		 * 非base视图默认成员范围: eb_viewmember
		 */
		this.getNoBaseViewDefaultIds(modelId, defaultNumbers, out);
	}

	/** 其他维度视图默认成员范围 */
	private void getNoBaseViewDefaultIds(final Long modelId, Set<String> defaultNumbers, Map<String, Set<Long>> out) {
		if (out == null || out.size() == 0) {
			return;
		}

		
		// Adds the configured defaults to the set built from base-dimension member numbers, which
		// becomes the number filter below.
		defaultNumbers.addAll(DataModelConfig.icDefaults);

		QFilter qFilter = new QFilter("model", QCP.equals, modelId);

		qFilter.and("number", QCP.in, defaultNumbers);
		// Filters on the view set built by the earlier steps, so this must run after them.
		qFilter.and("view", QCP.in, out.get("eb_dimensionview"));
		DynamicObjectCollection viewMembers = QueryServiceHelper.query("eb_viewmember", "id,number,view.id ",
				qFilter.toArray());

		// 维度与模型对应的默认成员 id
		Set<Long> ids = out.computeIfAbsent("eb_viewmember", k -> new HashSet<>(16));
		for (DynamicObject viewMember : viewMembers) {
			ids.add(viewMember.getLong("id"));
		}
		
	}

	/** 默认视图范围: 基本视图 默认成员 */
	private Set<String> getBaseViewDefaultIds(final Long modelId, Map<String, Set<Long>> out) {
		Set<String> returns = new HashSet<>(16);
		// Only level-2 main table forms for partial output that also appear in needForms are
		// scanned.
		List<String> forms = DataModelTransEnum.getMainTableFormIDByLevel(2,OutputTypeEnum.PARTIAL.getCode());
		for(String form : forms){
			if (DataModelConfig.needForms.contains(form)) {
				returns.addAll(this.getBaseViewDefaultIds(modelId, form, out));
			}
		}
		return returns;
	}
	
	private Set<String> getBaseViewDefaultIds(final Long modelId, String formId, Map<String, Set<Long>> out) {
		Set<String> returns = new HashSet<>(16);
		QFilter qFilter = new QFilter("model", QCP.equals, modelId);
		// Member source '1' picks base-dimension members.
		qFilter.and("membersource", QCP.equals, '1'); // 基础维度
		DynamicObjectCollection viewMembers = QueryServiceHelper.query(formId, "id,number ", qFilter.toArray());

		// Ids are stored under the form's own id as key, and the numbers are returned for the
		// view-member lookup.
		Set<Long> ids = out.computeIfAbsent(formId, k -> new HashSet<>(16));
		for (DynamicObject viewMember : viewMembers) {
			ids.add(viewMember.getLong("id"));
			returns.add(viewMember.getString("number"));
		}
		return returns;
	}
}
