/*
 * Collects the IDs of bills downstream of the current bill so that a budget close can act on them,
 * all as strings in one insertion-ordered, duplicate-free set. getTargetBills draws on three
 * sources in turn: BOTP tracker targets (or, when there are none, a single business relation
 * table), the DAP voucher tracker in the "ai" database, and the "lowerid" values carried in the
 * parameter's business object maps. All inputs come from the IControlParameter held by
 * AbstractControlImpl.
 */
package kd.epm.eb.control.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.utils.BgControlUtils;

public abstract class AbstractCloseBudgetImpl extends AbstractControlImpl {

	private static final Log log = LogFactory.getLog(AbstractCloseBudgetImpl.class);

	public AbstractCloseBudgetImpl(IControlParameter parameter) {
		super(parameter);
	}

	/**
	 * 获取所有的下游数据
	 */
    protected Set<String> getTargetBills() {
		// Linked set keeps the order in which the sources are read and drops an ID that two
		// sources both return.
		Set<String> targetIds = Sets.newLinkedHashSet();

		//找botp关联单据
		try {
			Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper
					.findTargetBills(getParameter().getEntityNumber(), new Long[]{Long.valueOf(getParameter().getBizId())});
			// The relation table is consulted only when BOTP tracking yields no target bills for
			// this entity and ID.
			if (targetBills != null && !targetBills.isEmpty()) {
				log.info("botp-bills:" + JSONObject.toJSONString(targetBills));
				//botp单据，直接取下游数据
				targetBills.values().forEach(_bills -> _bills
						.forEach(_billId -> targetIds.add(String.valueOf(_billId))));
			} else {
				//非botp下游单据，查找对应的业务关系表关联
				Set<String> tables = BgControlUtils.getCRTable(getParameter().getEntityNumber(), getParameter().getBizId());
				if (!tables.isEmpty()) {
					//只允许存在一张业务关联表
					if (tables.size() > 1)
						ControlException.moreControlTable();
					// Exactly one relation table is expected; its matching business IDs for the
					// current bizId are added.
					targetIds.addAll(BgControlUtils.getBizIds(tables.iterator().next(), getParameter().getBizId()));
				}
			}

		} catch (Exception ex) {
			log.error("close budget findDirtTargetBills error.", ex);
			ControlException.errorQueryTarget();
		}

		//GL关联DAP单据
		if (!"gl_voucher".equals(getParameter().getEntityNumber())) {
			String sql = "select fvoucherid from t_ai_daptracker where fsourcebillid = ?";
			try (DataSet ds = DB.queryDataSet("query-GL-REF", DBRoute.of("ai"), sql, new Object[]{IDUtils.toLong(getParameter().getBizId())})){
				if (ds != null)
					for (Row row : ds)
						targetIds.add(row.getString("fvoucherid"));
			} catch (Throwable ex) {
				log.error("query-gl-dap-error", ex);
				ControlException.errorQueryTarget();
			}
		}

		//单据后保存时表单设置关联单据保存
		List<Map<String,Object>> objMaps = getParameter().getBizObjMaps();

		if (objMaps != null) {
			for (Map<String, Object> entry : objMaps) {
				String _lowerId = (String) entry.get("lowerid");

				if (StringUtils.isNotEmpty(_lowerId)) {
					// Only a comma after the first character triggers splitting, so "101, 102"
					// adds "101" and "102" (each trimmed), while ",101" or "101" is added as a
					// single, untrimmed value.
					if (_lowerId.indexOf(",") > 0) {
						String[] tmpStr = _lowerId.split(",");
						for (String tmpLowerId : tmpStr) {
							if (StringUtils.isNotEmpty(tmpLowerId)) {
								targetIds.add(tmpLowerId.trim());
							}
						}
					} else {
						targetIds.add(_lowerId);
					}
				}
			}
		}

		log.info("all-target-bills:" + JSONObject.toJSONString(targetIds));

		return targetIds;
    }

}
