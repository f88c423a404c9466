/*
 * Builds the grid of a difference analysis from stored cube cells. `drill` collects the row,
 * column and common dimensions through `addDims`, reads the stored cells of that scope through
 * `OlapCommService.queryList`, and folds them into one running sum per row-and-column member
 * combination. It parses each data row's expression once, then fills one value slot per data row
 * for every combination, either from the summed cell or from the expression evaluated against all
 * the sums. The singleton holds no state between calls.
 */
package kd.epm.eb.olap.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.ext.expr.AnalyseExprParse;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.EmptyExpr;
import kd.epm.eb.olap.impl.metadata.DataRow;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.request.DrillQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * The reads of a difference analysis grid.
 */
public class DiffAnalyzeService {

    /**
     * The holder class is initialised only on the first `getInstance` call, and the JVM's class
     * initialisation makes that single creation thread-safe.
     */
    private static class InnerClass {
        private static final DiffAnalyzeService instance = new DiffAnalyzeService();
    }

    public static DiffAnalyzeService getInstance() {
        return InnerClass.instance;
    }

    private DiffAnalyzeService() {
    }

    /**
     * Reads the members of the row, column and common dimensions and gives, for each combination
     * of row and column members, one value per data row. The keys hold the row then the column
     * dimensions' member numbers from position 1 (position 0 stays empty); the values of the
     * dimensions the request does not name are summed. A data row with an expression is worked
     * out from the other cells of its key; one without takes the cell's value.
     */
    public Map<MembersKey, Object[]> drill(DrillQueryRequest request) {
        // Only row and column dimensions become key positions; common dimensions only narrow the
        // read, so their members are summed away.
        List<String> keyDims = new ArrayList<>(8);
        Map<String, Set<String>> memberInfo = new LinkedHashMap<>(16);
        // Row dimensions are added before column dimensions, which fixes the key order. A
        // dimension named twice keeps its first position and the union of its members.
        addDims(request.getRowDims(), keyDims, memberInfo, true);
        addDims(request.getColDims(), keyDims, memberInfo, true);
        addDims(request.getCommDims(), keyDims, memberInfo, false);

        QueryRequest query = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getViewMap(), memberInfo, null);
        Map<MembersKey, IKDCell> dataMap = new HashMap<>(64);
        for (BGCell cell : OlapCommService.getInstance().queryList(query)) {
            // Slot 0 stays null and the members start at slot 1. For example, row dimension Entity
            // and column dimension Account give keys [null, E1, A1] and numbers [E1, A1].
            Object[] keys = new Object[keyDims.size() + 1];
            String[] numbers = new String[keyDims.size()];
            for (int i = 0; i < keyDims.size(); i++) {
                keys[i + 1] = cell.getMemberMap().get(keyDims.get(i));
                numbers[i] = (String) keys[i + 1];
            }
            MembersKey key = new MembersKey(keys);
            IKDCell sum = dataMap.get(key);
            // Cells that differ only in non-key dimensions share a key and are added up; for
            // example, stored values 10 and 5 under [null, E1, A1] become one cell holding 15.
            BigDecimal value = toDecimal(cell.getValue());
            if (sum != null) {
                value = value.add(toDecimal(sum.getValue().getValue()));
            }
            // The map entry is replaced by a new cell carrying the running total.
            dataMap.put(key, KDCell.of(numbers, value));
        }

        // Each dimension maps to its 1-based slot in the key arrays, so expressions can find a
        // dimension's member inside a key.
        Map<String, Integer> dimIndexMap = new HashMap<>(keyDims.size());
        for (int i = 0; i < keyDims.size(); i++) {
            dimIndexMap.put(keyDims.get(i), i + 1);
        }
        // With no data rows the expression list stays empty, and each key gets a single slot
        // holding its summed value.
        List<IDataRow> dataRows = request.getDataRows() == null ? new ArrayList<>(0) : request.getDataRows();
        Map<String, IDataRow> dataRowMap = new HashMap<>(dataRows.size());
        dataRows.forEach(row -> dataRowMap.put(row.getIndex(), row));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<IAnalyseExpr> exprs = new ArrayList<>(dataRows.size());
        for (IDataRow dataRow : dataRows) {
            IAnalyseExpr expr = null;
            // A null or blank expression leaves `expr` null, so that data row simply shows the
            // summed cell value.
            if (dataRow != null && dataRow.getExpression() != null && !dataRow.getExpression().trim().isEmpty()) {
                DataRow row = new DataRow();
                row.setIndex(dataRow.getIndex());
                row.setDataRowType(dataRow.getDataRowType());
                row.setExpression(dataRow.getExpression());
                expr = AnalyseExprParse.parse(row, modelCache, dataRowMap, null);
            }
            // An `EmptyExpr` on a DATA row is turned into null so the row reads the cell value,
            // while an `EmptyExpr` on any other row type is kept and evaluated. A null data row
            // short-circuits here without dereferencing.
            exprs.add(expr instanceof EmptyExpr && dataRow.getDataRowType() == DataRowEnum.DATA ? null : expr);
        }

        Map<MembersKey, Object[]> result = new LinkedHashMap<>(dataMap.size());
        for (Map.Entry<MembersKey, IKDCell> entry : dataMap.entrySet()) {
            // At least one slot is always allocated, so keys still carry their value when there
            // are no data rows.
            Object[] values = new Object[Math.max(exprs.size(), 1)];
            if (exprs.isEmpty()) {
                values[0] = entry.getValue().getValue().getValue();
            }
            for (int i = 0; i < exprs.size(); i++) {
                IAnalyseExpr expr = exprs.get(i);
                // Expressions receive the whole summed map, so they can read the cells of other
                // keys as well as their own.
                values[i] = expr == null ? entry.getValue().getValue().getValue() : expr.calc(entry.getKey(), dataMap, dimIndexMap);
            }
            result.put(entry.getKey(), values);
        }
        return result;
    }

    /**
     * A dimension with no members still gets an empty set, and `queryList` applies no filter to an
     * empty set. The `key` flag decides whether the dimension also becomes a key position.
     */
    private static void addDims(List<Dimension> dims, List<String> keyDims, Map<String, Set<String>> memberInfo, boolean key) {
        if (dims == null) {
            return;
        }
        for (Dimension dimension : dims) {
            Set<String> members = memberInfo.computeIfAbsent(dimension.getNumber(), k -> new LinkedHashSet<>());
            if (dimension.getMembers() != null) {
                for (Member member : dimension.getMembers()) {
                    members.add(member.getNumber());
                }
            }
            if (key && !keyDims.contains(dimension.getNumber())) {
                keyDims.add(dimension.getNumber());
            }
        }
    }

    /**
     * Null and the empty string count as zero. Any other non-`BigDecimal` value is parsed from its
     * trimmed text, so non-numeric text throws `NumberFormatException`.
     */
    private static BigDecimal toDecimal(Object value) {
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
