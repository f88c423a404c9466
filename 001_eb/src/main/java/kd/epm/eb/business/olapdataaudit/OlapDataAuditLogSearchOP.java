/*
 * Searches OLAP data-change audit logs in two steps. search first queries the business-event index
 * by time range, cube, users and operation type, and keys the hits by event id. It then queries
 * the data-change index for changes carrying those event ids and any dimension-member filters,
 * paged by page and pageSize. convertAuditLogToBill joins each change with its event, its user
 * loaded from cache and the dimension members resolved by convertNumToDoj, producing AuditLogBill
 * rows. AuditLogQueryParam carries the filters, and both index names derive from the model number
 * and the same start and end time.
 */
package kd.epm.eb.business.olapdataaudit;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.Page;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.elasticsearch.ESDateUtils;
import kd.epm.eb.common.elasticsearch.ElasticSearchService;
import kd.epm.eb.common.elasticsearch.OlapDataAuditESIndexStrategy;
import kd.epm.eb.common.elasticsearch.OlapDataBusinessEvent;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.jetbrains.annotations.NotNull;

public class OlapDataAuditLogSearchOP {

    private static final Log LOG = LogFactory.getLog(OlapDataAuditLogSearchOP.class);

    public static final String FIELD_FORMID = "formId";
    public static final String FIELD_OperateType = "operateType";
    private static final String DATA_INDEX_DATE_FIELD = "created";
    private static final String NUMBER = "number";
    private static final String NAME = "name";

    /**
     * page is 1-based. If either the event query or the data query finds nothing, the method
     * returns a page with total 0 and no records set, and no later step runs.
     */
    public static Page<AuditLogBill> search(long modelId, long datasetId, @NotNull AuditLogQueryParam queryParam, @NotNull Integer page, @NotNull Integer pageSize) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        long start = System.currentTimeMillis();
        // The business query reads up to 10000 events, the search server's default result window
        // (a larger size is refused), so all matching events by time feed the event-id filter of
        // the data query.
        SearchSourceBuilder searchSourceBuilder = buildAuditBusinessSearch(queryParam, 10000);
        // The business query gets 3 seconds and the data query below gets 10.
        searchSourceBuilder.timeout(TimeValue.timeValueSeconds(3L));
        // The index pattern is chosen from the model number and the query's time range, so both
        // searches cover the same period.
        String businessIndexPattern = OlapDataAuditESIndexStrategy.decideSearchIndexName(modelCache.getModelobj().getNumber(), OlapDataAuditESIndexStrategy.OlapDataAuditIndexType.business, queryParam.getStartTime(), queryParam.getEndTime());
        //先查询日志数据
        SearchHits businessHits = doQuery(businessIndexPattern, searchSourceBuilder);
        LOG.info("audit_log_search_business cost time: " + (System.currentTimeMillis() - start));
        if (businessHits.getTotalHits().value == 0L) {
            return new Page<>(page, pageSize, 0L);
        }
        // Event id to event, in the business query's sort order.
        Map<String, OlapDataBusinessEvent> eventIdbusinessDocDict = convertBusinessHits(businessHits);
        start = System.currentTimeMillis();
        //再查询数据变更历史
        SearchSourceBuilder dataSearchSourceBuilder = buildAuditDataSearch(eventIdbusinessDocDict.keySet(), queryParam);
        // from is zero-based: page 3 with pageSize 20 skips 40 hits and returns hits 41 to 60.
        dataSearchSourceBuilder.from((page - 1) * pageSize);
        dataSearchSourceBuilder.size(pageSize);
        dataSearchSourceBuilder.timeout(TimeValue.timeValueSeconds(10L));
        String dataIndexName = OlapDataAuditESIndexStrategy.decideSearchIndexName(modelCache.getModelobj().getNumber(), OlapDataAuditESIndexStrategy.OlapDataAuditIndexType.olap, queryParam.getStartTime(), queryParam.getEndTime());
        SearchHits dataHits = doQuery(dataIndexName, dataSearchSourceBuilder);
        LOG.info("audit_log_search_data cost time: " + (System.currentTimeMillis() - start));
        LOG.info("audit_log_search_data,allHits:" + dataHits.getTotalHits());
        if (dataHits.getTotalHits().value == 0L) {
            return new Page<>(page, pageSize, 0L);
        }
        start = System.currentTimeMillis();
        // Each data hit becomes a plain map keyed by field name, which later steps read by name.
        final List<Map<String, Object>> dataDocs = ElasticSearchService.getInstance().convertHits(dataHits.getHits(), new TypeReference<Map<String, Object>>() {
        });
        List<AuditLogBill> billList = convertAuditLogToBill(modelCache.getModelobj().getId(), datasetId, dataDocs, eventIdbusinessDocDict);
        LOG.info("audit_log_search_convert cost time:" + (System.currentTimeMillis() - start));
        // The total is the data query's hit count, not the number of bills built for this page.
        Page<AuditLogBill> pageResult = new Page<>(page, pageSize, dataHits.getTotalHits().value);
        pageResult.setRecords(billList);
        return pageResult;
    }

    private static Map<String, OlapDataBusinessEvent> convertBusinessHits(SearchHits businessHits) {
        List<OlapDataBusinessEvent> businessDocs = ElasticSearchService.getInstance().convertHits(businessHits.getHits(), new TypeReference<OlapDataBusinessEvent>() {
        });
        return toMap(businessDocs);
    }

    private static Map<String, OlapDataBusinessEvent> toMap(List<OlapDataBusinessEvent> businessDocs) {
        // LinkedHashMap keeps hit order. A repeated event id overwrites the earlier event but
        // keeps its first position.
        Map<String, OlapDataBusinessEvent> eventIdbusinessDocDict = new LinkedHashMap<>(1000);
        // Caps the id filter at 100000 events, above the 10000 the business query reads.
        int maxCount = 100000;
        for (OlapDataBusinessEvent event : businessDocs.subList(0, Math.min(businessDocs.size(), maxCount))) {
            eventIdbusinessDocDict.put(event.getEventId(), event);
        }
        // Logs every event id at info level, so the log line grows with the number of events.
        LOG.info("audit_log_search_business all event ids: {}", String.join(",", eventIdbusinessDocDict.keySet()));
        return eventIdbusinessDocDict;
    }

    private static SearchHits doQuery(String indexPattern, SearchSourceBuilder searchSourceBuilder) {
        ElasticSearchService elasticSearchService = ElasticSearchService.getInstance();
        return elasticSearchService.search(indexPattern, searchSourceBuilder);
    }

    /**
     * pageSize here is the size of the single business read, not the user's page, and from is
     * fixed at 0.
     */
    private static SearchSourceBuilder buildAuditBusinessSearch(AuditLogQueryParam qp, int pageSize) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder conditionBuilder = QueryBuilders.boolQuery();
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder("operateTime");
        // Both ends are formatted as UTC strings, and RangeQueryBuilder bounds are inclusive by
        // default.
        rangeQueryBuilder.from(ESDateUtils.formatUTCDateFormat(qp.getStartTime()));
        rangeQueryBuilder.to(ESDateUtils.formatUTCDateFormat(qp.getEndTime()));
        // The time range goes in as a filter clause, and each must clause added below narrows the
        // result further, since all of them have to match.
        conditionBuilder.filter(rangeQueryBuilder);
        // A null cube number or null user-id array drops that condition; an empty array still adds
        // a terms clause.
        if (Objects.nonNull(qp.getCubeNumber())) {
            conditionBuilder.must(QueryBuilders.termQuery("cubeNumber", qp.getCubeNumber()));
        }
        if (Objects.nonNull(qp.getUserIds())) {
            conditionBuilder.must(QueryBuilders.termsQuery("userId", qp.getUserIds()));
        }
        // The transaction tag is matched against operateType, and an empty string counts the same
        // as null.
        if (StringUtils.isNotEmpty(qp.getTransactionTag())) {
            conditionBuilder.must(QueryBuilders.termsQuery(FIELD_OperateType, new String[]{qp.getTransactionTag()}));
        }
        // The field is read directly; its default false sorts newest first.
        searchSourceBuilder.sort("operateTime", qp.isSortByTimeAsc ? SortOrder.ASC : SortOrder.DESC);
        searchSourceBuilder.query(conditionBuilder);
        searchSourceBuilder.from(0);
        searchSourceBuilder.size(pageSize);
        return searchSourceBuilder;
    }


    private static SearchSourceBuilder buildAuditDataSearch(Set<String> filterEventIds, AuditLogQueryParam qp) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder conditionBuilder = QueryBuilders.boolQuery();
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder(DATA_INDEX_DATE_FIELD);
        rangeQueryBuilder.from(ESDateUtils.formatUTCDateFormat(qp.getStartTime()));
        rangeQueryBuilder.to(ESDateUtils.formatUTCDateFormat(qp.getEndTime()));
        conditionBuilder.filter(rangeQueryBuilder);

        // An empty id set adds no event filter, leaving only the time and member conditions.
        if (!CollectionUtils.isEmpty(filterEventIds)) {
            conditionBuilder.must(QueryBuilders.termsQuery("eventId", filterEventIds));
        }

        //按维度成员过滤
        final Map<String, Set<String>> dimMemberMap = qp.getDimMemberMap();
        if (MapUtils.isNotEmpty(dimMemberMap)) {
            // Each key is used as a field name of the change documents and each set as its allowed
            // values; every listed dimension must match.
            for (Map.Entry<String, Set<String>> entry : dimMemberMap.entrySet()) {
                conditionBuilder.must(QueryBuilders.termsQuery(entry.getKey(), entry.getValue()));
            }
        }
        // Sorted on the change's created time, in the same direction as the event query.
        searchSourceBuilder.sort(DATA_INDEX_DATE_FIELD, qp.isSortByTimeAsc ? SortOrder.ASC : SortOrder.DESC);
        searchSourceBuilder.query(conditionBuilder);

        if (LOG.isDebugEnabled()) {
            LOG.debug("audit_log_query condition:" + conditionBuilder.toString());
        }

        return searchSourceBuilder;
    }

    private static List<AuditLogBill> convertAuditLogToBill(long modelId, long datasetId, List<Map<String, Object>> dataDocs, Map<String, OlapDataBusinessEvent> eventIdBusinessDocDict) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        final List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        // Member objects are resolved once per dimension for all documents of the page, not per
        // document.
        final Map<String, Map<String, DynamicObject>> dimMemberDojMap = convertNumToDoj(dataDocs, modelCache, datasetId);

        // User ids are strings on the events. Empty ones are skipped, and the rest are parsed to
        // Long and de-duplicated so bos_user is loaded from cache in one call.
        final Long[] userIds = eventIdBusinessDocDict.values().stream()
                .map(OlapDataBusinessEvent::getUserId)
                .filter(StringUtils::isNotEmpty)
                .map(Long::parseLong)
                .distinct()
                .toArray(Long[]::new);
        final Map<Object, DynamicObject> userCache = BusinessDataServiceHelper.loadFromCache(userIds, "bos_user");

        // Raw documents are logged per row only when the system property epm.auditlog.islog parses
        // as true.
        boolean isShowAuditLogData = Boolean.parseBoolean(System.getProperty("epm.auditlog.islog", "false"));
        return dataDocs.stream().map(dataDoc -> {
            AuditLogBill logBill = new AuditLogBill();
            String eventId = (String) dataDoc.get("eventId");
            if (isShowAuditLogData) {
                LOG.info("audit_log_search_log: eventId:{} {}", eventId, JsonUtils.getJsonString(dataDoc));
            }
            logBill.setEventId(eventId);
            logBill.setDataDocId((String) dataDoc.get("_id"));
            // A change whose event id is not in the dictionary keeps trace, user, IP and types
            // unset and only logs the id.
            OlapDataBusinessEvent businessDoc = eventIdBusinessDocDict.get(eventId);
            if (Objects.nonNull(businessDoc)) {
                logBill.setTraceId(businessDoc.getTraceId());
                final String userId = businessDoc.getUserId();
                if (StringUtils.isNotEmpty(userId)) {
                    logBill.setUserDy(userCache.get(Long.parseLong(userId)));
                }
                logBill.setIp(businessDoc.getIp());
                logBill.setOperateType(businessDoc.getOperateType());
                logBill.setTransactionType(businessDoc.getFormId());
                // Reached when the event has no user id or the user was not found in the cache.
                if (Objects.isNull(logBill.getUserDy())) {
                    LOG.info("audit_log_search_blank business: {}", JsonUtils.getJsonString(businessDoc));
                }
            } else {
                LOG.info("audit_log_search_without_business: eventID[{}], is involved into filter event ids: {}", eventId, eventIdBusinessDocDict.containsKey(eventId));
            }

            // An unparseable created value leaves the operate time null instead of failing the
            // whole page.
            try {
                logBill.setOperateTime(ESDateUtils.parseUTCDate((String) dataDoc.get(DATA_INDEX_DATE_FIELD)));
            } catch (Exception e) {
                LOG.error("failed_to_parse_es_dat_formate: " + dataDoc.get(DATA_INDEX_DATE_FIELD), e);
                logBill.setOperateTime(null);
            }
            // Numbers non-preset dimensions c1, c2 and so on in dimensionList order, restarting
            // for each document so keys line up across bills. For example, preset Entity and
            // Account followed by two custom dimensions give entity, account, c1 and c2.
            final AtomicInteger atomicInteger = new AtomicInteger(0);
            final Map<String, DynamicObject> dimMemberToDojMap = Maps.newHashMapWithExpectedSize(dimensionList.size());
            logBill.setDimMemberToDojMap(dimMemberToDojMap);
            for (Dimension dimension : dimensionList) {
                final String dimNumber = dimension.getNumber();

                final Map<String, DynamicObject> memberDojMap = dimMemberDojMap.get(dimNumber);
                // A document without this dimension yields the text "null", which is looked up
                // like any other member number.
                final String memberNumber = String.valueOf(dataDoc.get(dimNumber));
                DynamicObject memberDoj = memberDojMap.get(memberNumber);
                // An unmatched number gets a new object of the loaded members' type holding that
                // number and an empty name. If no member was loaded for the dimension, it gets
                // null.
                if (memberDoj == null) {
                    memberDoj = getMockDoj(memberDojMap, memberNumber);
                }

                if (!dimension.isPreset()) {
                    final int i = atomicInteger.incrementAndGet();
                    dimMemberToDojMap.put("c" + i, memberDoj);
                } else {
                    dimMemberToDojMap.put(dimNumber.toLowerCase(), memberDoj);
                }
            }
            // Missing old or new values become empty strings; other values are shown with
            // String.valueOf.
            logBill.setOldValue(Objects.isNull(dataDoc.get("oldValue")) ? "" : String.valueOf(dataDoc.get("oldValue")));
            logBill.setNewValue(Objects.isNull(dataDoc.get("newValue")) ? "" : String.valueOf(dataDoc.get("newValue")));
            logBill.setTypeChange(dataDoc.get("typeChange"));
            return logBill;
        }).collect(Collectors.toList());
    }

    private static Map<String, Map<String, DynamicObject>> convertNumToDoj(List<Map<String, Object>> dataDocs, IModelCacheHelper modelCache, long datasetId) {

        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        final Map<String, Map<String, DynamicObject>> dimMemberDojMap = Maps.newHashMapWithExpectedSize(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            final String dimNumber = dimension.getNumber();
            // Collects the distinct member numbers this dimension takes across all documents,
            // skipping documents without the key.
            final Set<String> memberNums = dataDocs.stream()
                    .filter(x -> x.containsKey(dimNumber))
                    .map(x -> (String) x.get(dimNumber))
                    .collect(Collectors.toSet());

            // An empty map rather than null, so the caller's lookup and getMockDoj both yield null
            // for this dimension.
            if (memberNums.isEmpty()) {
                dimMemberDojMap.put(dimNumber, Collections.emptyMap());
                continue;
            }

            final List<QFilter> memberFilters = new ArrayList<>(4);
            memberFilters.add(new QFilter("model", "=", modelCache.getModelobj().getId()));
            // With 100 or more distinct numbers the number filter is dropped and every member of
            // the dimension in this model is loaded. For example, 99 numbers filter with in, while
            // 100 numbers load all members.
            if (memberNums.size() < 100) {
                memberFilters.add(new QFilter(NUMBER, "in", memberNums));
            }
            memberFilters.add(new QFilter("dimension", "=", dimension.getId()));

            // Only id, number and name are read through the cache, and the loaded members are
            // keyed by number.
            final Map<String, DynamicObject> members = BusinessDataServiceHelper.loadFromCache(dimension.getMemberModel(), "id,number,name", memberFilters.toArray(new QFilter[0])).values().stream()
                    .collect(Collectors.toMap(doj -> doj.getString(NUMBER), doj -> doj));

            dimMemberDojMap.put(dimNumber, members);
        }
        return dimMemberDojMap;
    }

    /**
     * Creates an unsaved object of the same dynamic type as any loaded member, so it has the same
     * fields. With no member to take the type from, it returns null.
     */
    private static DynamicObject getMockDoj(Map<String, DynamicObject> indexData, Object memberNumber) {
        if (indexData == null || indexData.isEmpty()) {
            return null;
        }
        DynamicObject sample = indexData.values().iterator().next();
        DynamicObject newDy = sample.getDynamicObjectType().createInstance();
        newDy.set(NUMBER, memberNumber);
        newDy.set(NAME, "");
        return newDy;
    }

    /**
     * Filters for search. A null cubeNumber or userIds, or an empty transactionTag or
     * dimMemberMap, means no filter of that kind. modelId is only carried here, since search takes
     * the model id as its own argument.
     */
    public static class AuditLogQueryParam {
        private Long modelId;
        private String cubeNumber;
        private long userIds[];
        private Date startTime;
        private Date endTime;
        private String transactionTag;
        private Map<String, Set<String>> dimMemberMap;
        /**
         * False by default, which sorts newest first in both queries.
         */
        private boolean isSortByTimeAsc = false;

        public AuditLogQueryParam() {

        }

        public AuditLogQueryParam(Long modelId, String cubeNumber, Date startTime, Date endTime) {
            this.modelId = modelId;
            this.cubeNumber = cubeNumber;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public Long getModelId() {
            return modelId;
        }

        public void setModelId(Long modelId) {
            this.modelId = modelId;
        }

        public long[] getUserIds() {
            return userIds;
        }

        public void setUserIds(long[] userIds) {
            this.userIds = userIds;
        }

        public String getCubeNumber() {
            return cubeNumber;
        }

        public void setCubeNumber(String cubeNumber) {
            this.cubeNumber = cubeNumber;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }

        public String getTransactionTag() {
            return transactionTag;
        }

        public void setTransactionTag(String transactionTag) {
            this.transactionTag = transactionTag;
        }

        public Map<String, Set<String>> getDimMemberMap() {
            return dimMemberMap;
        }

        public void setDimMemberMap(Map<String, Set<String>> dimMemberMap) {
            this.dimMemberMap = dimMemberMap;
        }

        public boolean isSortByTimeAsc() {
            return isSortByTimeAsc;
        }

        public void setSortByTimeAsc(boolean sortByTimeAsc) {
            isSortByTimeAsc = sortByTimeAsc;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            // EqualsBuilder compares arrays element by element, so params whose user-id arrays
            // hold the same values are equal.
            org.apache.commons.lang3.builder.EqualsBuilder equalsBuilder = new EqualsBuilder()
                    .append(isSortByTimeAsc, ((AuditLogQueryParam) o).isSortByTimeAsc)
                    .append(modelId, ((AuditLogQueryParam) o).modelId)
                    .append(cubeNumber, ((AuditLogQueryParam) o).cubeNumber)
                    .append(userIds, ((AuditLogQueryParam) o).userIds)
                    .append(startTime, ((AuditLogQueryParam) o).startTime)
                    .append(endTime, ((AuditLogQueryParam) o).endTime)
                    .append(transactionTag, ((AuditLogQueryParam) o).transactionTag)
                    .append(dimMemberMap, ((AuditLogQueryParam) o).dimMemberMap);
            return equalsBuilder.isEquals();
        }

        @Override
        public int hashCode() {
            // HashCodeBuilder also hashes array contents, so equal params give equal hash codes;
            // the same eight fields are used, in a different order.
            return new HashCodeBuilder(17, 37)
                    .append(modelId)
                    .append(cubeNumber)
                    .append(userIds)
                    .append(startTime)
                    .append(endTime)
                    .append(transactionTag)
                    .append(dimMemberMap)
                    .append(isSortByTimeAsc)
                    .toHashCode();
        }
    }
}
