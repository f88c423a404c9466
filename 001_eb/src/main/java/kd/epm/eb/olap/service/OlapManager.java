package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * Checks and raw reads of a dataset's cube.
 */
public class OlapManager {

    /**
     * The holder class creates the single instance on first use, and the JVM's class loading makes
     * that creation thread-safe.
     */
    private static class InnerClass {
        private static final OlapManager instance = new OlapManager();
    }

    public static OlapManager getInstance() {
        return InnerClass.instance;
    }

    private OlapManager() {
    }

    /**
     * True when the scope cannot be read: a dimension of the dataset has no member in it.
     */
    public boolean checkDimensionNoError(List<Dimension> dimensionList, Map<String, Set<String>> memberInfo) {
        // A missing dimension list or member map counts as unreadable.
        if (dimensionList == null || memberInfo == null) {
            return true;
        }
        for (Dimension dimension : dimensionList) {
            Set<String> members = memberInfo.get(dimension.getNumber());
            // One dimension without members makes the whole scope unreadable. An empty dimension
            // list gives false.
            if (members == null || members.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The stored cells of the scope as rows: the value, then the member numbers in the dataset's
     * dimension order.
     */
    public BgmdOlapReader queryReader(QueryRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        // A non-empty dimension list on the request sets the column order. Otherwise the dataset's
        // dimensions from the model cache are used.
        String[] dims = request.getDimensions() != null && !request.getDimensions().isEmpty()
                ? request.getDimensions().toArray(new String[0]) : modelCache.getDimensionNums(request.getDatasetId());
        List<Object[]> rows = new ArrayList<>(16);
        for (BGCell cell : OlapCommService.getInstance().queryList(request)) {
            // The value goes in column 0 and the member of dims[i] in column i+1, so 3 dimensions
            // make 4 columns. A cell with no member for a dimension gets null there.
            Object[] row = new Object[dims.length + 1];
            row[0] = cell.getValue();
            for (int i = 0; i < dims.length; i++) {
                row[i + 1] = cell.getMemberMap().get(dims[i]);
            }
            rows.add(row);
        }
        return new BgmdOlapReader(rows);
    }
}
