/*
 * Saves cells to a dataset and reports which of them changed. `doService` first reads the stored
 * values across the union of the incoming cells' members and keys them by dimension order. It then
 * builds one save cell per input in the dataset's dimension order and compares each input with its
 * earlier value. All the cells are saved in one call, and only the changed ones are returned.
 */
package kd.epm.eb.olap.service.biztemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * The save of cells to a dataset: stores the cells and gives back those whose value changed, the
 * cells whose dependent rules are to run.
 */
public class SaveBizTemplate {

    private SaveBizTemplate() {
    }

    public static SaveBizTemplate newInstance() {
        return new SaveBizTemplate();
    }

    public List<BGCell> doService(SaveRequest request) {
        List<BGCell> cells = request.getCells();
        // A null or empty request saves nothing and returns an empty list.
        if (cells == null || cells.isEmpty()) {
            return new ArrayList<>(0);
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        String[] dims = modelCache.getDimensionNums(request.getDatasetId());

        // the stored values before the save, to tell the changed cells
        Map<String, Set<String>> scope = new HashMap<>(dims.length);
        // The scope is the per-dimension union of members, so the read can return cells beyond the
        // ones being saved; only keys that match the saved cells are used afterwards.
        for (BGCell cell : cells) {
            for (String dim : dims) {
                scope.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(cell.getMemberMap().get(dim));
            }
        }
        Map<String, Object> before = new HashMap<>(cells.size());
        for (BGCell stored : OlapCommService.getInstance().queryList(new QueryRequest(request.getModelId(), request.getDatasetId(), scope))) {
            before.put(key(dims, stored.getMemberMap()), stored.getValue());
        }

        List<IKDCell> saveCells = new ArrayList<>(cells.size());
        List<BGCell> changed = new ArrayList<>(cells.size());
        for (BGCell cell : cells) {
            String[] numbers = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                numbers[i] = cell.getMemberMap().get(dims[i]);
            }
            saveCells.add(KDCell.of(numbers, cell.getValue()));
            // A cell with nothing stored before compares against null, so any non-null new value
            // counts as changed, while null to null does not.
            if (!sameValue(before.get(key(dims, cell.getMemberMap())), cell.getValue())) {
                changed.add(cell);
            }
        }
        Long bizModelId = modelCache.getBusModelByDataSet(request.getDatasetId());
        // Every cell is saved, whether it changed or not.
        new OlapServiceCaller().save(KDOlapRequestUtils.of(request.getModelId(), bizModelId, request.getDatasetId(), saveCells));
        return changed;
    }

    /**
     * Members are joined in dimension order with a trailing separator. For example, dims [Entity,
     * Account] with E1 and A1 give "E1|A1|".
     */
    private static String key(String[] dims, Map<String, String> members) {
        StringBuilder key = new StringBuilder();
        for (String dim : dims) {
            key.append(members.get(dim)).append('|');
        }
        return key.toString();
    }

    private static boolean sameValue(Object before, Object after) {
        // Numbers are compared by decimal value, so Integer 10 and BigDecimal 10.00 are the same.
        // A number and the text "10" fall through to `equals` and differ.
        if (before instanceof Number && after instanceof Number) {
            return new java.math.BigDecimal(before.toString()).compareTo(new java.math.BigDecimal(after.toString())) == 0;
        }
        return Objects.equals(before, after);
    }
}
