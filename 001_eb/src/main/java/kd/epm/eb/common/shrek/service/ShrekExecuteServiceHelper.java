package kd.epm.eb.common.shrek.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

/**
 * Runs work on the cube of a dataset.
 */
public class ShrekExecuteServiceHelper {

    private ShrekExecuteServiceHelper() {
    }

    public static IShrekSave saveData(Model model, Dataset dataset, String[] dimensionNums, Map<String, String> idCodes) {
        return ShrekOlapServiceHelper.saveData(model, dataset, dimensionNums, idCodes);
    }

    /**
     * For each dimension of the range, the members of the range that hold data in the dataset's
     * cube (a dimension with none is left out). The connection, when given, is the caller's and
     * stays open.
     */
    public static Map<String, Set<String>> analyzeRange(Model model, Dataset dataset, OlapConnection connection, Map<String, Set<String>> range) {
        // Sized to the range. A null range gives an empty map, never null, so callers can iterate
        // without a check.
        Map<String, Set<String>> result = new LinkedHashMap<>(range == null ? 0 : range.size());
        if (range == null) {
            return result;
        }
        // The lookup takes a list of datasets; a one-element list limits it to the cube of this
        // dataset.
        List<Dataset> datasets = java.util.Collections.singletonList(dataset);
        range.forEach((dimNumber, members) -> {
            Set<String> found = ShrekOlapServiceHelper.getExistDataMember(model, datasets, dimNumber, members);
            if (!found.isEmpty()) {
                result.put(dimNumber, found);
            }
        });
        return result;
    }
}
