package kd.epm.eb.common.elasticsearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.elasticsearch.ElasticSearchClient;
import kd.bos.exception.KDBizException;

/**
 * Runs the searches that callers build with the elasticsearch query builders on the host's search
 * client, and turns the hits into objects.
 */
public class ElasticSearchService {

    /**
     * Created when the class loads; every caller shares this one instance and its mapper.
     */
    private static final ElasticSearchService INSTANCE = new ElasticSearchService();

    /**
     * Source fields with no matching property are skipped instead of failing the conversion, so
     * documents with extra fields still load.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private ElasticSearchService() {
    }

    public static ElasticSearchService getInstance() {
        return INSTANCE;
    }

    public static String getEsConfigError() {
        return ResManager.loadKDString("未配置Elasticsearch服务或服务不可用，请检查Elasticsearch配置。",
                "ElasticSearchService_0", "epm-eb-common");
    }

    /**
     * Whether the host has a search server configured and it answers.
     */
    public boolean checkEsAlive() {
        ElasticSearchClient client = ElasticSearchClient.getClient();
        // False when no client is configured, so callers can show getEsConfigError instead of
        // hitting the exception from search.
        return client != null && client.ping();
    }

    /**
     * Searches the given indices (comma separated, wildcards allowed) and returns the hits.
     */
    public SearchHits search(String indexPattern, SearchSourceBuilder searchSourceBuilder) {
        ElasticSearchClient client = ElasticSearchClient.getClient();
        // No client is reported as a business error with the configuration message rather than a
        // null pointer.
        if (client == null) {
            throw new KDBizException(getEsConfigError());
        }
        // Names are split on commas only; spaces around them stay part of the name. A null pattern
        // throws NullPointerException.
        SearchRequest request = new SearchRequest(indexPattern.split(","));
        request.source(searchSourceBuilder);
        SearchResponse response = client.search(request);
        return response.getHits();
    }

    /**
     * Each hit's source converted to the given type; the hit id is added to the source as "_id".
     */
    public <T> List<T> convertHits(SearchHit[] hits, TypeReference<T> type) {
        // A null array throws NullPointerException; an empty array gives an empty list.
        List<T> result = new ArrayList<>(hits.length);
        for (SearchHit hit : hits) {
            // Copied so adding _id changes only this map and not the hit's own.
            Map<String, Object> source = new HashMap<>(hit.getSourceAsMap());
            // The hit id replaces any _id field already in the source.
            source.put("_id", hit.getId());
            result.add(mapper.convertValue(source, type));
        }
        return result;
    }
}
