/*
 * Scheduled task that runs the single output integration scheme named by "number". If the scheme
 * exists and is enabled, each of its queries with schedule status "1" is turned into member
 * parameters and synced through DataIntegrationOutService. A missing or disabled scheme, or one
 * with no scheduled query, is only logged as a warning and the task returns without throwing.
 */
package kd.epm.eb.task;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.service.DataIntegrationOutService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.common.cache.impl.Member;

public class DataIntegrationOutTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(DataIntegrationOutTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		log.info("定时任务参数：" + JSON.toJSONString(params));
		Object number = params.get("number");

		// The raw parameter is compared with "=", so only one scheme is looked up, and queryOne
		// returns a single row.
		QFilter qFilter = new QFilter("number", "=", number);
		qFilter.and(new QFilter("type", "=", "output"));
		DynamicObject diDy = QueryServiceHelper.queryOne("eb_integration_out", "id,number,name,status,modelid.id",
				qFilter.toArray());
		if (diDy == null || !diDy.getBoolean("status")) {
			log.warn("查询不到启用中的数据集成输出方案：" + number);
			return;
		}

		QFilter qFilter2 = new QFilter("integrationid", "=", diDy.getLong("id"));
		qFilter2.and(new QFilter("schedulestatus", "=", "1"));
		DynamicObjectCollection list = QueryServiceHelper.query("eb_integration_query",
				"id,number,name,queryjson,datasetid", qFilter2.toArray());

		if (list.isEmpty()) {
			log.warn("没有设置定时任务状态：" + number);
			return;
		}

		// Read once because every query of this scheme shares the same model.
		long modelId = diDy.getLong("modelid.id");

		// Each scheduled query produces its own sync call, always passing the same scheme row.
		for (DynamicObject dyQuery : list) {
			Map<String, List<Member>> paramMap = DataIntegrationService.getParamMap(dyQuery, modelId);

			DataIntegrationOutService.getInstance().syncData(diDy, paramMap);
		}
	}
}
