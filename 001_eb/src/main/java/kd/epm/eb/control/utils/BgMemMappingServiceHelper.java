/*
 * Loads member-mapping headers from t_eb_dimmembermapping and their active entries from
 * t_eb_membermapping, and serves them through three levels: an in-process Guava cache, a shared
 * cache-service map of JSON strings keyed by mapping id, and the database. A shared timestamp map
 * keyed by the same id ties the levels together: the in-process object is reused only while its
 * locally recorded timestamp equals the shared one. clearCacheByMapping removes ids from both
 * shared maps, so the next query stamps a new timestamp, misses the JSON map and reloads from the
 * database. Database results are written back as JSON with fresh nanoTime stamps.
 */
package kd.epm.eb.control.utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.impl.model.BgItemMapping;

public class BgMemMappingServiceHelper {
	
	private static final Log log = LogFactory.getLog(BgMemMappingServiceHelper.class);
	
	/**
	 * 映射关系查询列表
	 */
	public static final String FIELDS = "fid, "  //id
			+ "number, "
			+ "name, "
			+ "useassistdata, "
			+ "isexitnoleaf, "
			+ "businessbasedataext, " //关联维度实体标识
			+ "entryentity.id, " //分录主键
			+ "entryentity.bizmember, "  //业务模型成员
			+ "entryentity.biznumber, "  //业务模型成员code
			+ "entryentity.showbizmemberext, "
			+ "entryentity.biznumberext, "
			+ "entryentity.bizmemberext, "
			+ "entryentity.range,"  //范围
			+ "entryentity.dimmemnumber, "  //预算模型成员code
			+ "entryentity.showdimmember,"  //预算模型成员
			+ "entryentity.budimmemnumber, " //预算模型成员code(仅原预算模型)
			+ "entryentity.bushowdimmember"; //预算模型成员(仅原预算模型)

	/**
	 * 加载指定的映射关系
	 */
	public static Map<Long, BgItemMapping> loadMapping(Set<Long> mappingIds) {
		// Keyed by mapping id; requested ids with no header row are simply absent from the result,
		// and null or empty input returns an empty map without touching the database.
		Map<Long, BgItemMapping> mappings = new HashMap<Long, BgItemMapping>();
		if (mappingIds == null || mappingIds.isEmpty()) {
			return mappings;
		}
		BgItemMapping mapping = null;
		// Both queries reuse this list for their IN clause, so headers and entries are read for
		// exactly the same ids.
		List<Object> mappingIdList = new ArrayList<Object>(mappingIds);
		long begin = System.nanoTime();
		StringBuilder logStr = new StringBuilder();
		logStr.append("begin-load-mapping.").append("\r\n");
		logStr.append("mappingIds=").append(JSONUtils.toString(mappingIds)).append("\r\n");
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fid, fnumber, fdim, fbusinessbasedata, fuseassistdata, fisexitnoleaf, fbusinessbasedataext from t_eb_dimmembermapping where ", new Object[0]);
		sql.appendIn("fid", mappingIdList);
		try (DataSet ds = DB.queryDataSet("loadMapping", BgBaseConstant.epm, sql)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				mapping = new BgItemMapping();
				mapping.setId(row.getLong("fid"));
				mapping.setNumber(row.getString("fnumber"));
				mapping.setBizData(row.getString("fbusinessbasedata"));
				mapping.setUseAssistData(row.getBoolean("fuseassistdata"));
				mapping.setExitNoLeaf(row.getBoolean("fisexitnoleaf"));
				mapping.setBizDataExt(row.getString("fbusinessbasedataext"));
				mapping.setDim(row.getString("fdim"));
				// Headers are collected first so the second query can attach entries to them by
				// fid.
				mappings.put(mapping.getId(), mapping);
			}
		}
		long end = System.nanoTime();
		logStr.append("end-load-ref. use=").append(LogUtils.use(begin, end)).append("\r\n");
		// Restarting the clock here makes the final log figure cover only the entry query, not
		// both.
		begin = end;
		sql = new SqlBuilder();
		sql.append("select fid, fentryid, fbizmemberid, fbiznumber, fbizname, frange, ", new Object[0]);
		sql.append("fbizmemberiextid, fbiznumberext, fbiznameext, ", new Object[0]);
		sql.append("fdimmemberid, fdimmemnumber, fdimmemname, ", new Object[0]);
		sql.append("fbudimmemberid, fbudimmemnumber, fbudimmemname, fmorebussdata, fwildcardstatus from t_eb_membermapping where ", new Object[0]);
		sql.appendIn("fid", mappingIdList);
		// Only entries whose status is '1' are attached; entries with any other status are left
		// out of the mapping.
		sql.append(" and fentrystatus = '1'", new Object[0]);
		try (DataSet ds = DB.queryDataSet("loadMappingEntry", BgBaseConstant.epm, sql)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				// An entry row whose fid had no header row in the first query has no mapping to
				// join and is dropped.
				mapping = mappings.get(row.getLong("fid"));
				if (mapping != null) {
					mapping.addEntry(row.getLong("fentryid"), row.getString("fmorebussdata"),
							row.getString("fbizmemberid"), row.getString("fbiznumber"), row.getString("fbizname"),
							row.getString("frange"), row
							.getString("fbizmemberiextid"), row.getString("fbiznumberext"), row.getString("fbiznameext"),
							row.getString("fdimmemberid"), row.getString("fdimmemnumber"), row.getString("fdimmemname"),
							row.getString("fbudimmemberid"), row.getString("fbudimmemnumber"), row.getString("fbudimmemname"),
							row.getString("fwildcardstatus"));
				}
			}
		}
		logStr.append("end-load-mapping. use=").append(LogUtils.use(begin));
		log.info(logStr.toString());
		return mappings;
	}
	
	/**
	 * Fetches the shared JSON map lazily and at most once per query: callers pass back the
	 * previous result, and a non-null argument is returned unchanged. When the cache holds
	 * nothing, a new empty map is returned, which queryCacheByMapping later writes back.
	 */
	private static Map<String, String> getCacheMap(Map<String, String> cacheMap) {
		if (cacheMap != null) return cacheMap;
		long beginTotal = System.nanoTime();
		StringBuilder logStr = new StringBuilder();
		cacheMap = CacheServiceHelper.get("CONTROL_MAPPING_CACHE1", Map.class);
		if (cacheMap == null) {
			cacheMap = new HashMap<String, String>();
		}
		logStr.append("query-cache-mapping.get mapping cache, use=").append(LogUtils.use(beginTotal));
		log.info(logStr.toString());
		return cacheMap;
	}
	
	/**
	 * 查询映射关系，优先从缓存获取，缓存中没有的从数据库加载并写入缓存
	 */
	public static Map<Long, BgItemMapping> queryCacheByMapping(BizModel model, Set<Long> mappingIds) {
		// Returns mappings keyed by id; a null model or an empty id set yields an empty map, and
		// the model is otherwise not read here.
		Map<Long, BgItemMapping> mappings = new HashMap<Long, BgItemMapping>();
		if (model == null || mappingIds == null || mappingIds.isEmpty()) {
			return mappings;
		}
		long beginTotal = System.nanoTime();
		StringBuilder logStr = new StringBuilder();
		Map<String, String> cacheMap = null;
		// The shared timestamp map is read once for the whole call; changes to it are written back
		// at the end or immediately for ids that had no stamp.
		Map<String, String> cacheTimeMap = CacheServiceHelper.get("CONTROL_MAPPING_TIMESTAMP_CACHE1", Map.class);
		if (cacheTimeMap == null) {
			cacheTimeMap = new HashMap<String, String>();
		}
		logStr.append("query-cache-mapping.get time cache, use=").append(LogUtils.use(beginTotal));
		log.info(logStr.toString());
		Set<Long> queryIds = Sets.newHashSetWithExpectedSize(mappingIds.size());
		for (Long mappingId : mappingIds) {
			String mappingKey = String.valueOf(mappingId);
			BgItemMapping itemMapping = null;
			Object cacheTimestamp = cacheTimeMap.get(mappingKey);
			// An id with no shared stamp, such as one just cleared, gets a nanoTime stamp and the
			// whole map is written back at once.
			if (cacheTimestamp == null) {
				cacheTimestamp = String.valueOf(System.nanoTime());
				cacheTimeMap.put(mappingKey, (String) cacheTimestamp);
				CacheServiceHelper.put("CONTROL_MAPPING_TIMESTAMP_CACHE1", cacheTimeMap);
			}
			// Example: shared stamp "500" and local stamp "500" reuse the in-process object; after
			// a clear the shared stamp becomes a new value, the comparison fails and the JSON copy
			// or the database is used instead.
			if (cacheTimestamp != null && cacheTimestamp.equals(mappingTimestampMap.get(mappingKey))) {
				itemMapping = getCentralizedMap().getIfPresent(mappingKey);
			}
			if (itemMapping == null) {
				// Reached when the timestamps differ or the in-process cache no longer holds the
				// id, since it keeps at most eight entries.
				cacheMap = getCacheMap(cacheMap);
				Object cache = cacheMap.get(mappingKey);
				String cacheData = null;
				if (cache instanceof String) {
					cacheData = (String) cache;
					// Non-string or empty values count as misses, leaving itemMapping null so the
					// id is queued for the database.
					if (StringUtils.isNotEmpty(cacheData)) {
						logStr = new StringBuilder();
						long begin = System.nanoTime();
						try {
							// A JSON string that does not parse is also treated as a miss and sent
							// to the database below.
							itemMapping = JSONUtils.parse(cacheData, BgItemMapping.class);
							if (itemMapping != null) {
								mappings.put(mappingId, itemMapping);
							}
						} catch(Exception e) {
							// 解析失败时忽略，随后从数据库重新加载
						}
						// A parsed in-process entry and its timestamp are recorded together so the
						// equality check above stays consistent; a failed parse still records the
						// timestamp.
						if (itemMapping != null) {
							mappingMap.put(mappingKey, itemMapping);
						}
						mappingTimestampMap.put(mappingKey, (String) cacheTimestamp);
						logStr.append("load-cache-mapping. id=").append(mappingKey).append(", use=").append(LogUtils.use(begin));
						log.info(logStr.toString());
					}
				}
			} else {
				// In-process hit: neither the JSON map nor the database is consulted for this id.
				mappings.put(mappingId, itemMapping);
				log.info("load-static-cache-mapping.id=" + mappingKey);
			}
			// Collects every id that neither cache could supply, so the database is queried once
			// for all of them.
			if (itemMapping == null) {
				queryIds.add(mappingId);
			}
		}
		
		if (!queryIds.isEmpty()) {
			logStr = new StringBuilder();
			long begin = System.nanoTime();
			// Database results are not put into the in-process cache here; that happens on a later
			// call when their JSON is parsed.
			Map<Long, BgItemMapping> loadedMappings = loadMapping(queryIds);
			for (BgItemMapping loadedMapping : loadedMappings.values()) {
				cacheMap = getCacheMap(cacheMap);
				cacheMap.put(String.valueOf(loadedMapping.getId()), JSONUtils.toString(loadedMapping));
				// Each loaded id gets a fresh stamp, which differs from any older local stamp and
				// so invalidates a stale in-process copy on its next lookup.
				cacheTimeMap.put(String.valueOf(loadedMapping.getId()), String.valueOf(System.nanoTime()));
			}
			mappings.putAll(loadedMappings);
			// Both shared maps are written back only when something was loaded; ids absent from
			// the database get no JSON entry and are queried again on every call.
			CacheServiceHelper.put("CONTROL_MAPPING_CACHE1", cacheMap);
			CacheServiceHelper.put("CONTROL_MAPPING_TIMESTAMP_CACHE1", cacheTimeMap);
			logStr.append("load-db-mapping. id=").append(queryIds).append(", use=").append(LogUtils.use(begin));
			log.info(logStr.toString());
		}
		logStr = new StringBuilder();
		logStr.append("query-cache-mapping. id=").append(mappingIds).append(", use=").append(LogUtils.use(beginTotal));
		log.info(logStr.toString());
		return mappings;
	}
	
	/**
	 * Null and 0 are ignored; otherwise the single id is wrapped in a set and passed to the set
	 * version.
	 */
	public synchronized static void clearCacheByMapping(Long mappingId) {
		if (mappingId == null || mappingId == 0L) return;
		Set<Long> mappingIds = new HashSet<>();
		mappingIds.add(mappingId);
		clearCacheByMapping(mappingIds);
	}

	/**
	 * Removes each id from both shared maps and writes them back; the in-process cache is not
	 * touched, because the missing shared stamp already prevents its entries from being reused.
	 */
	@SuppressWarnings("unchecked")
	public synchronized static void clearCacheByMapping(Set<Long> mappingIds) {
		if (mappingIds == null || mappingIds.isEmpty()) return;
		Map<String, Map<String, List<String>>> mapCache = CacheServiceHelper.get("CONTROL_MAPPING_CACHE1", Map.class);
		if (mapCache == null) {
			mapCache = new HashMap<String, Map<String, List<String>>>();
		}
		Map<String, Map<String, String>> mapTimeCache = CacheServiceHelper.get("CONTROL_MAPPING_TIMESTAMP_CACHE1", Map.class);
		if (mapTimeCache == null) {
			mapTimeCache = new HashMap<String, Map<String, String>>();
		}
		for (Long mappingId : mappingIds) {
			mapCache.remove(String.valueOf(mappingId));
			mapTimeCache.remove(String.valueOf(mappingId));
		}
		CacheServiceHelper.put("CONTROL_MAPPING_CACHE1", mapCache);
		CacheServiceHelper.put("CONTROL_MAPPING_TIMESTAMP_CACHE1", mapTimeCache);
	}
	
	/**
	 * Holds, per process, the shared stamp that was current when each in-process entry was parsed;
	 * queryCacheByMapping compares against it.
	 */
	private volatile static Map<String, String> mappingTimestampMap = Collections.synchronizedMap(new HashMap<String, String>());
	
	/**
	 * Keeps at most eight parsed mappings, each dropped two hours after its last access; this
	 * class only reads it with getIfPresent and fills it with put.
	 */
	private volatile static LoadingCache<String, BgItemMapping> mappingMap =
	        CacheBuilder.newBuilder()
	        .maximumSize(8L)
	        .expireAfterAccess(2, TimeUnit.HOURS)
	        .build(new CacheLoader<String, BgItemMapping>() {
				@Override
				public BgItemMapping load(String str) {
					// The loader returns no mapping, so entries exist only where
					// queryCacheByMapping puts them explicitly.
					return $loadMapping(str);
				}
			});
	
	private static LoadingCache<String, BgItemMapping> getCentralizedMap() {
    	return mappingMap;
    }

	/**
	 * 注意：此方法仅为防止没有初始化
	 */
	protected static BgItemMapping $loadMapping(String mappingId) {
		return null;
	}

}
