package kd.epm.eb.olap.api.dataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.utils.OlapCommandInfo;

/**
 * A request to the cube: which model, business model and dataset it concerns, the queries to run
 * or the cells to save, and flags (properties) such as IGNORE_PERM_SAVE.
 */
public interface IKDOlapRequest extends Serializable {

    Long getUserId();

    Long getModelId();

    Long getBizModelId();

    Long getDatasetId();

    Long getReportId();

    Map<String, Long> getViews();

    Properties getProperties();

    OlapQuery getOlapQuery();

    OlapData getOlapData();

    /**
     * Named flags of a request; a flag is on when its value is "true".
     */
    class Properties implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Map<String, IKDValue> values = new HashMap<>(8);

        public void setPropertyValue(String name, IKDValue value) {
            values.put(name, value);
        }

        public IKDValue getPropertyValue(String name) {
            return values.get(name);
        }

        public boolean isTrue(String name) {
            IKDValue value = values.get(name);
            return value != null && "true".equalsIgnoreCase(value.getString());
        }
    }

    /**
     * The dimensions a request is limited to and the fixed members of the other dimensions.
     */
    abstract class DimensionScope implements Serializable {
        private static final long serialVersionUID = 1L;
        private String[] useDimension;
        private Map<String, String> dimensionMap;

        public String[] getUseDimension() {
            return useDimension;
        }

        public void setUseDimension(String[] useDimension) {
            this.useDimension = useDimension;
        }

        /**
         * Dimension number to the member number that dimensions outside useDimension take.
         */
        public Map<String, String> getDimensionMap() {
            return dimensionMap;
        }

        public void setDimensionMap(Map<String, String> dimensionMap) {
            this.dimensionMap = dimensionMap;
        }
    }

    /**
     * The select commands and the float queries of a read request.
     */
    class OlapQuery extends DimensionScope {
        private static final long serialVersionUID = 1L;
        private final List<OlapCommandInfo> commands = new ArrayList<>(4);
        private final List<IKDQuery> queries = new ArrayList<>(4);
        /**
         * On by default, so reads skip cells without a value.
         */
        private boolean excludeNull = true;

        public List<OlapCommandInfo> getCommands() {
            return commands;
        }

        public void addCommand(OlapCommandInfo command) {
            commands.add(command);
        }

        public void addCommand(SelectCommandInfo command) {
            commands.add(OlapCommandInfo.of(null, command));
        }

        public List<IKDQuery> getQueries() {
            return queries;
        }

        public void addQuery(IKDQuery query) {
            queries.add(query);
        }

        /**
         * Removes the select commands and the float queries.
         */
        public void clearQuery() {
            commands.clear();
            queries.clear();
        }

        public boolean isExcludeNull() {
            return excludeNull;
        }

        public void setExcludeNull(boolean excludeNull) {
            this.excludeNull = excludeNull;
        }
    }

    /**
     * The cells of a save request, their member numbers in the order of the request's dimensions.
     */
    class OlapData extends DimensionScope {
        private static final long serialVersionUID = 1L;
        private final Map<String, IKDCell> cells = new LinkedHashMap<>(16);

        public void add(IKDCell cell) {
            cells.put(cell.getKey(), cell);
        }

        public List<IKDCell> getCells() {
            return new ArrayList<>(cells.values());
        }
    }
}
