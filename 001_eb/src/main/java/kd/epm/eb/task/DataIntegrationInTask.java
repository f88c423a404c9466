/*
 * Scheduled task that runs the input (collection) integration schemes listed in the
 * comma-separated "number" parameter. It loads those schemes from eb_integration_out and drops the
 * disabled ones. It then loads their queries with schedule status "1" from eb_integration_query.
 * For each matching query and scheme pair, it builds the member parameters, caches the delete-data
 * flag under the scheme's trigger id and calls DataIntegrationInService to sync. Problems with
 * individual numbers are raised as exceptions only after every sync has run.
 */
package kd.epm.eb.task;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.service.DataIntegrationInService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.common.cache.impl.Member;

public class DataIntegrationInTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(DataIntegrationInTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		log.info("数据集成采集定时任务参数：" + JSON.toJSONString(params));
		// A missing "number" key becomes the text "null" through string concatenation, and that
		// text is then searched for as a scheme number.
		String number = params.get("number") + "";

		// Numbers are not trimmed, so "A, B" looks for "A" and " B". The list shrinks as schemes
		// are found, so whatever is left over is the set of unmatched numbers.
		List<String> split = Arrays.stream(number.split(",")).collect(Collectors.toList());
		QFilter qFilter = new QFilter("number", "in", split);
		qFilter.and(new QFilter("type", "=", "input"));
		DynamicObjectCollection diDy = QueryServiceHelper.query("eb_integration_out",
				"id,number,name,status,modelid.id,triggerid.id", qFilter.toArray());

		if (diDy.isEmpty()) {
			throw new KDBizException(
					ResManager.loadResFormat("查询不到启用中的数据集成采集方案：%1", "DataIntegrationInTask_0", "epm-eb-formplugin", number));
		}

		Set<Long> inputSetId = new HashSet<>(16);
		Map<Long, String> inputMap = new HashMap<>(16);
		Iterator<DynamicObject> iterator = diDy.iterator();
		while (iterator.hasNext()) {
			DynamicObject object = iterator.next();
			if (!object.getBoolean("status")) {
				// Removing the disabled scheme here keeps it out of the sync loop below.
				iterator.remove();
			} else {
				inputSetId.add(object.getLong("id"));
			}
			// Every loaded number is removed, enabled or not, so a disabled scheme is skipped
			// without being reported in either error list.
			split.remove(object.getString("number"));
			inputMap.put(object.getLong("id"), object.getString("number"));
		}

		QFilter qFilter2 = new QFilter("integrationid", "in", inputSetId);
		qFilter2.and(new QFilter("schedulestatus", "=", "1"));
		DynamicObjectCollection list = QueryServiceHelper.query("eb_integration_query",
				"id,number,name,queryjson,datasetid,integrationid,isdeletedata", qFilter2.toArray());

		if (list.isEmpty()) {
			throw new KDBizException(ResManager.loadResFormat("没有设置定时任务状态: %1", "DataIntegrationInTask_1", "epm-eb-business", number));
		}

		List<Long> integrationid = list.stream().map(e -> e.getLong("integrationid")).collect(Collectors.toList());
		// Holds the enabled schemes that have no scheduled query. For example, if enabled ids are
		// {1, 2} and queries exist only for 1, this holds scheme 2's number.
		List<String> collect = inputSetId.stream().filter(e -> !integrationid.contains(e)).map(e -> inputMap.get(e))
				.collect(Collectors.toList());

		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("customRegion");

		for (DynamicObject dyQuery : list) {

			// The nested loop pairs each query with its scheme by id, so a scheme with two
			// scheduled queries is synced twice, once per query.
			diDy.forEach(e -> {
				if (dyQuery.getLong("integrationid") == e.getLong("id")) {
					Map<String, List<Member>> paramMap = DataIntegrationService.getParamMap(dyQuery,
							e.getLong("modelid.id"));

					long triggerid = e.getLong("triggerid.id");
					boolean isdeletedata = dyQuery.getBoolean("isdeletedata");
					// The flag is written before syncData and rewritten for each query, so the
					// cached value for a trigger is the one from the query being processed.
					cache(cache, triggerid, isdeletedata);

					DataIntegrationInService.getInstance().syncData(e, paramMap);
				}
			});

		}

		// These checks run only after the loop, so an unmatched number or a scheme without a query
		// does not stop the other schemes from syncing.
		if (!split.isEmpty()) {
			log.warn("查询不到启用中的数据集成采集方案：" + split.toString());
			throw new KDBizException(
					ResManager.loadResFormat("查询不到启用中的数据集成采集方案：%1", "DataIntegrationInTask_0", "epm-eb-formplugin", split.toString()));
		}
		if (!collect.isEmpty()) {
			log.warn("没有设置定时任务状态：" + collect.toString());
			throw new KDBizException(ResManager.loadResFormat("没有设置定时任务状态: %1", "DataIntegrationInTask_1", "epm-eb-business", collect.toString()));
		}

	}

	/**
	 * Stores "1" or "0" under "dataintegrationinisdeletedata" plus the trigger id. For example,
	 * trigger 42 with deletion on gives that prefix followed by 42, with value "1".
	 */
	private void cache(DistributeSessionlessCache cache, Long triggerid, boolean isdeletedata) {
		cache.put("dataintegrationinisdeletedata" + triggerid, isdeletedata ? "1" : "0");
	}
}
