/*
 * Writes spreadsheet values into a budgeting cube in two calls. arrangeParams validates the
 * request, finds the dataset from the account member, orders the members by that dataset's
 * dimensions and appends one cell to out_Cells. It returns a map of model id, dataset id and
 * members that saveOlap takes back. saveOlap writes the gathered cells into the matching dataset
 * under an Excel API audit context, then queues one rule-chain run per cell on a thread pool that
 * carries the caller's trace id. One lazily created instance is shared through getInstance.
 */
package kd.epm.eb.formplugin.excel.formula;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;

public class ExcelSetValue {
    public static volatile ExcelSetValue excelSetValue = null;

    private ExcelSetValue() {

    }

    public static ExcelSetValue getInstance() {
        if (excelSetValue == null) {
            synchronized (ExcelSetValue.class) {
                if (excelSetValue == null) {
                    excelSetValue = new ExcelSetValue();
                }
            }
        }
        return excelSetValue;
    }

    /**
     * Returns null in two cases: validation left a message under the QueryKey, or "Value" was not
     * a BigDecimal, in which case an invalid-value message is stored. A non-null return means a
     * cell was appended.
     */
    public Map<String, String> arrangeParams(Map<String, Object> params, Map<String, Object> out_ResultMap, List<IKDCell> out_Cells) {
        Map<String, String> filterDimMap = (Map<String, String>) params.get("DimensionMembers");
        Map<String, Object> formula = (Map<String, Object>) params.get("Formulas");

        Long modelId = IDUtils.toLong(formula.get("ModelId"));
        String key = (String) ExcelCheckUtil.getValueT(formula, "QueryKey");

        Map<String, String> dimensions = new HashMap<>(20);
        out_ResultMap.putAll(ExcelCheckUtil.checkCellAllowEntered(formula, dimensions, filterDimMap));
        String checkMap = (String) ExcelCheckUtil.getValueT(out_ResultMap, key);
        if (StringUtils.isNotEmpty(checkMap)) {
            return null;
        }

        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);
        // Passing 0L makes getDataSetId always resolve the dataset from the account member.
        Long datasetId = getDataSetId(modelcache, 0L, dimensions.get(SysDimensionEnum.Account.getNumber()));
        String[] dimensionNums = modelcache.getDimensionNums(datasetId);
        String[] memberArr = getDimValueByDimOrd(dimensionNums, dimensions);

        Object fvalue = formula.get("Value");
        BigDecimal writeValue = BigDecimal.ZERO;
        // Only an actual BigDecimal is accepted; an Integer 5 or the string "5" falls through to
        // the error message.
        if (fvalue instanceof BigDecimal) {
            writeValue = (BigDecimal) fvalue;
            out_Cells.add(KDCell.of(memberArr, writeValue));
            Map<String, String> returns = new HashMap<>(5);
            returns.put("ModelId", modelId.toString());
            returns.put("DataSetId", datasetId.toString());
            // The member entries sit beside the two id keys; createCells later strips those ids to
            // rebuild a member map.
            returns.putAll(dimensions);
            return returns;
        }
        out_ResultMap.put(key, ResManager.loadKDString("需要更新的值不合法", "ExcelSetValue_1", "epm-eb-formplugin"));
        return null;
    }

    /**
     * Only the dataset whose id equals DataSetId is written; if none matches, nothing is saved and
     * no rules are queued.
     */
    public void saveOlap(Map<String, String> modelDataSetId, List<IKDCell> cells, Map<String, String> shrekProperties) {
        Long modelId = IDUtils.toLong(modelDataSetId.get("ModelId"));
        Long dataSetId = IDUtils.toLong(modelDataSetId.get("DataSetId"));
        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);
        List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelId);
        for (Dataset dataset : allDatasets) {
            if (dataset.getId().compareTo(dataSetId) == 0) {
                Model model = modelcache.getModelobj();
                String[] dimensionNums = modelcache.getDimensionNums(dataSetId);
                // The audit context is set before saving so this write is recorded as an Excel API
                // event.
                OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.ExcelApi));
                // The saver is closed when the try block exits, so rule tasks are queued only
                // after it has closed.
                try (IShrekSave shrekOlapSave = ShrekOlapServiceHelper.saveData(model, dataset, dimensionNums, shrekProperties);) {
                    for (IKDCell cell : cells) {
                        shrekOlapSave.add(cell.getMeta().getNumber(), cell.getValue().getDecimal());
                    }
                }
                // The trace id is read on the calling thread and set again inside each pool task
                // so rule runs share the request's trace.
                String traceId = RequestContext.getOrCreate().getTraceId();
                for (IKDCell cell : cells) {
                    // Rules run asynchronously, one task per cell; saveOlap returns before they
                    // finish, and exceptions thrown in a task do not reach this caller.
                    EpmThreadPools.RULE_EXECUTION_POOL.execute(
                            () -> {
                                RequestContext.getOrCreate().setTraceId(traceId);
                                RuleExecutionService.getInstance().executeRuleChain(
                                        null, dataSetId, modelId, createCells(modelDataSetId, cell), RuleExecuteTypeEnum.EXCEL_CLIENT.getType()
                                );
                            }
                    );
                }
            }
        }
    }

    /**
     * Returns null when the cell has no decimal value, otherwise a one-element list. The members
     * come from modelDataSetId rather than from the cell, so every cell in one saveOlap call gets
     * the same member map and its own value.
     */
    private List<BGCell> createCells(Map<String, String> modelDataSetId, IKDCell cell) {
        Object fmoney = cell.getValue().getDecimal();
        if (fmoney == null) {
            return null;
        }
        BigDecimal value = ConvertUtils.toDecimal(fmoney);

        List<BGCell> cells = new LinkedList<>();
        Map<String, String> memberMap = Maps.newHashMap();
        // Drops the ModelId and DataSetId keys, leaving only dimension-to-member entries.
        modelDataSetId.forEach((k, v) -> {
            if (!"ModelId".equals(k)) {
                if (!"DataSetId".equals(k)) {
                    memberMap.put(k, v);
                }
            }
        });
        BGCell bgCell = new BGCell(memberMap, value);
        cells.add(bgCell);
        return cells;
    }

    /**
     * Returns members in allDimKey order: dims [Account, Entity] with {Entity: E1, Account: A1}
     * give [A1, E1]. A dimension missing from the map yields null there, and a null or empty map
     * returns null.
     */
    public String[] getDimValueByDimOrd(String[] allDimKey, Map<String, String> ebDimMap) {
        if (ebDimMap == null || ebDimMap.size() == 0) {
            return null;
        }
        String[] returns = new String[allDimKey.length];

        for (int i = 0; i < allDimKey.length; i++) {
            returns[i] = ebDimMap.get(allDimKey[i]);
        }
        return returns;
    }

    /**
     * A positive id is returned unchanged; zero or less looks up the account member and returns
     * its dataset id.
     */
    public Long getDataSetId(IModelCacheHelper modelCacheHelper, Long dataSetId, String accountNumber) {
        if (dataSetId.compareTo(0L) > 0) {
            return dataSetId;
        }
        Dimension dim = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
        return dim.getMember(accountNumber).getDatasetId();
    }
}
