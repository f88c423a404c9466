// Stand-in for the host platform: the client of the host's search server. No search server is configured here,
// so there is no client (getClient answers null).
package kd.bos.elasticsearch;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;

public class ElasticSearchClient {
    private ElasticSearchClient() {
    }

    /** The configured client, or null when no search server is configured (always, here). */
    public static ElasticSearchClient getClient() {
        return null;
    }

    public boolean ping() {
        return false;
    }

    public SearchResponse search(SearchRequest request) {
        throw new IllegalStateException("no search server configured");
    }
}
