/*
 * Builds cube requests as private KDOlapRequest instances. Each carries the ids, an optional view
 * map and three parts created with the request: properties, a query part that holds select
 * commands and the excludeNull switch, and a data part that holds cells to save. Save requests
 * fill only the data part. Read requests add commands to the query part and leave the data part
 * empty. The of overloads chain toward a few full forms, passing null for the ids they do not
 * take; the IKDQuery overload instead wraps an area key with its float row and column dimensions.
 */
package kd.epm.eb.olap.impl.utils;

import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.query.IKDQuery;

/**
 * Builds cube requests: read requests from select commands, save requests from cells, and the
 * float queries of report areas.
 */
public class KDOlapRequestUtils {

    private KDOlapRequestUtils() {
    }

    /** Save request of the given user. */
    public static IKDOlapRequest of(Long userId, Long modelId, Long bizModelId, Long datasetId, List<IKDCell> cells) {
        // Cells are added in list order; a null list gives a request with no cells, and the report
        // and views stay null.
        KDOlapRequest request = new KDOlapRequest(userId, modelId, bizModelId, datasetId, null, null);
        if (cells != null) {
            // The method reference calls getOlapData once, so every cell goes into this request's
            // single data part.
            cells.forEach(request.getOlapData()::add);
        }
        return request;
    }

    /** Save request of the current user. */
    public static IKDOlapRequest of(Long modelId, Long bizModelId, Long datasetId, List<IKDCell> cells) {
        return of(null, modelId, bizModelId, datasetId, cells);
    }

    /** Read request of one select command; excludeNull leaves out cells without a value. */
    public static IKDOlapRequest of(Long modelId, Long datasetId, SelectCommandInfo command, boolean excludeNull) {
        // A read request of this form has no user, business model, report or views; only its one
        // command and excludeNull are set.
        KDOlapRequest request = new KDOlapRequest(null, modelId, null, datasetId, null, null);
        request.getOlapQuery().addCommand(command);
        request.getOlapQuery().setExcludeNull(excludeNull);
        return request;
    }

    public static IKDOlapRequest of(IModelCacheHelper modelCache, Long modelId, Long datasetId, SelectCommandInfo command,
                                    Map<String, Long> views) {
        // Delegates with no business model and no report, so both ids stay null on the request.
        return of(modelCache, modelId, null, datasetId, null, command, views);
    }

    public static IKDOlapRequest of(IModelCacheHelper modelCache, Long modelId, Long bizModelId, Long datasetId,
                                    SelectCommandInfo command, Map<String, Long> views) {
        return of(modelCache, modelId, bizModelId, datasetId, null, command, views);
    }

    public static IKDOlapRequest of(IModelCacheHelper modelCache, Long modelId, Long bizModelId, Long datasetId, Long reportId,
                                    SelectCommandInfo command, Map<String, Long> views) {
        KDOlapRequest request = new KDOlapRequest(null, modelId, bizModelId, datasetId, reportId, views);
        // A null command gives a request with an empty query part; excludeNull is not set, so it
        // keeps the query part's own default.
        if (command != null) {
            request.getOlapQuery().addCommand(command);
        }
        return request;
    }

    public static IKDOlapRequest of(IModelCacheHelper modelCache, Long modelId, Long bizModelId, Long datasetId, Long reportId,
                                    OlapCommandInfo[] commands, Map<String, Long> views, boolean excludeNull) {
        KDOlapRequest request = new KDOlapRequest(null, modelId, bizModelId, datasetId, reportId, views);
        if (commands != null) {
            // Commands are added in array order.
            for (OlapCommandInfo command : commands) {
                request.getOlapQuery().addCommand(command);
            }
        }
        // excludeNull is set even when commands is null.
        request.getOlapQuery().setExcludeNull(excludeNull);
        return request;
    }

    /** The float query of one report area. */
    public static IKDQuery of(String areaKey, List<Dimension[]> floatRowDims, List<Dimension> floatColDims) {
        return new KDQuery(areaKey, floatRowDims, floatColDims);
    }

    private static class KDOlapRequest implements IKDOlapRequest {
        private static final long serialVersionUID = 1L;
        private final Long userId;
        private final Long modelId;
        private final Long bizModelId;
        private final Long datasetId;
        private final Long reportId;
        private final Map<String, Long> views;
        /**
         * Created together with the request and never replaced; callers fill them through the
         * getters.
         */
        private final Properties properties = new Properties();
        private final OlapQuery olapQuery = new OlapQuery();
        private final OlapData olapData = new OlapData();

        KDOlapRequest(Long userId, Long modelId, Long bizModelId, Long datasetId, Long reportId, Map<String, Long> views) {
            this.userId = userId;
            this.modelId = modelId;
            this.bizModelId = bizModelId;
            this.datasetId = datasetId;
            this.reportId = reportId;
            this.views = views;
        }

        @Override
        public Long getUserId() {
            return userId;
        }

        @Override
        public Long getModelId() {
            return modelId;
        }

        @Override
        public Long getBizModelId() {
            return bizModelId;
        }

        @Override
        public Long getDatasetId() {
            return datasetId;
        }

        @Override
        public Long getReportId() {
            return reportId;
        }

        @Override
        public Map<String, Long> getViews() {
            return views;
        }

        @Override
        public Properties getProperties() {
            return properties;
        }

        @Override
        public OlapQuery getOlapQuery() {
            return olapQuery;
        }

        @Override
        public OlapData getOlapData() {
            return olapData;
        }
    }

    private static class KDQuery implements IKDQuery {
        private static final long serialVersionUID = 1L;
        private final String areaKey;
        private final List<Dimension[]> floatRowDims;
        private final List<Dimension> floatColDims;
        /**
         * Null until setFloatColSection is called; the row and column dimension lists are kept as
         * passed.
         */
        private List<Member[]> floatColSection;

        KDQuery(String areaKey, List<Dimension[]> floatRowDims, List<Dimension> floatColDims) {
            this.areaKey = areaKey;
            this.floatRowDims = floatRowDims;
            this.floatColDims = floatColDims;
        }

        @Override
        public String getAreaKey() {
            return areaKey;
        }

        @Override
        public List<Dimension[]> getFloatRowDims() {
            return floatRowDims;
        }

        @Override
        public List<Dimension> getFloatColDims() {
            return floatColDims;
        }

        @Override
        public List<Member[]> getFloatColSection() {
            return floatColSection;
        }

        @Override
        public void setFloatColSection(List<Member[]> floatColSection) {
            this.floatColSection = floatColSection;
        }
    }
}
