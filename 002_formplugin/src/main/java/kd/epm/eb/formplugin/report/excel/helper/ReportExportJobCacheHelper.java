/*
 * Tracks the report export jobs a user has started for a model in the distributed sessionless
 * cache region "epm". One key per user and model holds a JSON list of single-entry maps, each
 * mapping a job id to the hashCode values of that job's export requests. cache appends a job after
 * reading the current list, and remove drops a job's entries. clear deletes the key, and
 * getJobInfoHashCodeList reads the list back.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.JobInfo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

import org.apache.commons.collections4.CollectionUtils;

public class ReportExportJobCacheHelper {
    /**
     * Combines the current request user id and the model id, so each user's jobs are kept apart
     * per model.
     */
    public static String getReportExportJobInfoCacheKey(Long modelId) {
        return "epm-eb-reportexport-" + RequestContext.get().getCurrUserId() + "#" + modelId;
    }

    /**
     * 集合转hash码
     */
    public static Set<Integer> convertToHashCodeSet(List<ReportExportDataRequest> reportExportDataRequests){
        // Requests with equal hashCode values collapse into one entry.
        Set<Integer> result = new HashSet<>(16);
        for (ReportExportDataRequest reportExportDataRequest : reportExportDataRequests) {
            result.add(reportExportDataRequest.hashCode());
        }
        return result;
    }

    /**
     * 清理缓存
     */
    public static void clear(String cacheKey){
        // Deletes the whole list for the key, dropping every tracked job at once.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").remove(cacheKey);
    }

    /**
     * 移除指定job
     */
    public static void remove(String cacheKey, JobInfo jobInfo){
        if (jobInfo == null) {
            return;
        }
        String id = jobInfo.getId();
        List<Map<String, List<Integer>>> jobInfoHashCodeList = getJobInfoHashCodeList(cacheKey);
        if (CollectionUtils.isNotEmpty(jobInfoHashCodeList)) {
            // Every map holding the job id is removed, so a job cached twice disappears
            // completely.
            jobInfoHashCodeList.removeIf(t -> t.get(id) != null);
        }
        // The list is written back even when empty; if the key held nothing, an empty JSON list is
        // stored.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").put(cacheKey, SerializationUtils.toJsonString(jobInfoHashCodeList));
    }

    private static List<ReportExportDataRequest> getRequestFromJob(JobInfo jobInfo){
        if (jobInfo == null) {
            return new ArrayList<>(16);
        }
        Map<String, Object> params = jobInfo.getParams();
        if (params == null) {
            return new ArrayList<>(16);
        }
        // Requests travel in the job parameters as a JSON string under exportDataRequestList; a
        // missing job, parameter map or entry yields an empty list.
        Object exportDataRequestListStr = params.get("exportDataRequestList");
        if (exportDataRequestListStr == null) {
            return new ArrayList<>(16);
        }
        return SerializationUtils.fromJsonStringToList(exportDataRequestListStr.toString(), ReportExportDataRequest.class);

    }

    /**
     * 缓存job和相对应的请求参数
     */
    public static void cache(String cacheKey, JobInfo jobInfo){
        Map<String,Set<Integer>> cacheInfo = new HashMap<>(16);
        String exportReportJobInfoListStr = (String) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").get(cacheKey);
        List<ReportExportDataRequest> reportExportDataRequests = getRequestFromJob(jobInfo);
        Set<Integer> result = convertToHashCodeSet(reportExportDataRequests);

        List<Map<String,Set<Integer>>> cacheList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(exportReportJobInfoListStr)) {
            // Existing entries are kept and the new job is appended, so caching one job twice adds
            // two entries.
            cacheList = SerializationUtils.fromJsonString(exportReportJobInfoListStr, List.class);
        }
        cacheInfo.put(jobInfo.getId(), result);
        cacheList.add(cacheInfo);
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").put(cacheKey, SerializationUtils.toJsonString(cacheList));
    }

    public static List<Map<String,List<Integer>>>  getJobInfoHashCodeList(String cacheKey){
        String exportReportJobInfoListStr = (String) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").get(cacheKey);
        // A missing or empty cache value gives a new empty list; otherwise entries come back as
        // raw maps parsed from JSON.
        if (StringUtils.isEmpty(exportReportJobInfoListStr)) {
            return new ArrayList<>(16);
        } else {
            return SerializationUtils.fromJsonStringToList(exportReportJobInfoListStr, Map.class);
        }
    }
}
