/*
 * Runs a batch check of member calculation factors over stored models. checkMemberFactorsInternal
 * reads models from t_eb_model, skips EB-type ones, and passes each to checkModel, which wraps
 * checkModelInternal with step logging. checkModelInternal loads the model's business models and
 * checks each with checkBusModel under one model cache, which is removed afterwards. checkBusModel
 * walks the business model's datasets that have a cube, then each of their dimensions, calling
 * checkDataset, which verifies through a lazily created ShrekMember shared by the instance. Errors
 * nest as model number → business model number → dataset number → dimension number → member
 * numbers, and only non-empty branches are kept.
 */
package kd.epm.eb.business.check;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.impl.ShrekMember;
import kd.epm.eb.common.shrek.service.interfaces.IShrekMember;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

public class BudgetMemFactoryCheckTask {

    private static final Log log = LogFactory.getLog(BudgetMemFactoryCheckTask.class);

    public BudgetMemFactoryCheckTask() {
    }

    /**
     * 执行
     *
     * @return boolean
     */
    public boolean execute() {
        // The return value is true whatever the check returns.
        final Map<String, Map<String, Map<String, Map<String, Set<String>>>>> checkFactors = this.checkMemberFactors(null);
        if (checkFactors != null && !checkFactors.isEmpty()) {

        }

        return true;
    }

    public Map<String, Map<String, Map<String, Map<String, Set<String>>>>> checkMemberFactors(Long modelId) {
        return null;
    }

    private Map<String, Map<String, Map<String, Map<String, Set<String>>>>> checkMemberFactorsInternal(Long modelId) {
        // Without a model id every row of t_eb_model is read; with one, the query is filtered by
        // fid using a bound parameter.
        final SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fshownumber, freporttype from t_eb_model");
        if (IDUtils.isNotNull(modelId)) {
            sql.append(" where fid = ?", modelId);
        }
        final List<Map<String, Object>> rst;
        // try-with-resources closes the DataSet once transDataSet has copied its rows into a list
        // of maps.
        try (final DataSet ds = DB.queryDataSet("queryModel", BgBaseConstant.epm, sql)) {
            rst = CommonServiceHelper.transDataSet(ds);
        }
        // A LinkedHashMap keeps the models in query order in the result.
        final Map<String, Map<String, Map<String, Map<String, Set<String>>>>> modelErrMap = Maps.newLinkedHashMap();
        //模型循环
        //key: model.number   value:key: busModel.number    value:key:dataset.number    value:key:dimension.number value:member.number
        if (rst.isEmpty()) {
            return modelErrMap;
        }
        for (final Map<String, Object> model : rst) {
            final String reportType = (String) model.get("freporttype");
            // EB-type models are skipped, matching the rule in BudgetMemFactoryCheckListener.
            if (ApplicationTypeEnum.isEB(reportType)) {
                //eb model 不做校验
                continue;
            }
            Map<String, Map<String, Map<String, Set<String>>>> busModelErrMap = checkModel(model);
            if (busModelErrMap == null || busModelErrMap.isEmpty()) {
                //无错误，不输出
                continue;
            }
            // Only models with errors get an entry, keyed by fshownumber rather than id.
            modelErrMap.put((String) model.get("fshownumber"), busModelErrMap);
        }
        return modelErrMap;
    }

    private Map<String, Map<String, Map<String, Set<String>>>> checkModel(@NotNull final Map<String, Object> model) {
        // Each model gets its own LogStats, written once in finally. There is no catch here, so an
        // exception reaches the loop in checkMemberFactorsInternal.
        final LogStats stats = new LogStats("budget-factory-check-log:");
        stats.addInfo("begin-BudgetMemFactoryCheckTask.");
        stats.addInfo("modelId=" + model.get("fid"));
        stats.addInfo("modelNumber=" + model.get("fshownumber"));

        try {
            return checkModelInternal(model, stats);
        } finally {
            stats.addInfo("end-checkMemberFactors.");
            log.info(stats.toString());
        }
    }

    private Map<String, Map<String, Map<String, Set<String>>>> checkModelInternal(@NotNull final Map<String, Object> model, @NotNull final LogStats stats) {
        // The casts rely on fid and fshownumber keeping the Long and String types returned by the
        // query.
        final Long modelId = (Long) model.get("fid");
        final String modelNumber = (String) model.get("fshownumber");
        final SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber, fname from t_eb_businessmodel where fmodelid = ?", modelId);
        final Map<Long, Map<String, Object>> busModelMap = Maps.newLinkedHashMap();
        try (final DataSet ds = DB.queryDataSet("queryBusModel", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (final Row row : ds) {
                    // Rows are keyed by business model id, so a repeated id refills the same map
                    // instead of adding an entry.
                    final Map<String, Object> busModel = busModelMap.computeIfAbsent(row.getLong("fid"), f -> Maps.newLinkedHashMap());
                    busModel.put("id", row.getLong("fid"));
                    busModel.put("number", row.getString("fnumber"));
                    busModel.put("name", row.getString("fname"));
                }
            }
        }
        if (busModelMap.isEmpty()) {
            // Returns null rather than an empty map; the caller treats both the same way.
            return null;
        }
        Map<String, Map<String, Map<String, Set<String>>>> busModelErrMap = Maps.newLinkedHashMapWithExpectedSize(busModelMap.size());

        try {
            // One cache serves all business models of the model. The finally block removes it even
            // if a business model check throws.
            final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            for (final Map<String, Object> busModelItem : busModelMap.values()) {
                stats.addInfo("begin-check-busModel." + modelNumber + '@' + busModelItem.get("number"));
                try {
                    final Map<String, Map<String, Set<String>>> datasetErrMap = checkBusModel(modelCacheHelper, busModelItem, stats);
                    if (datasetErrMap == null || datasetErrMap.isEmpty()) {
                        continue;
                    }
                    busModelErrMap.put((String) busModelItem.get("number"), datasetErrMap);
                } finally {
                    // The end marker is logged on every path, including the continue above.
                    stats.addInfo("end-check-busModel.");
                }
            }
        } finally {
            ModelCacheContext.removeModel(modelId);
        }
        return busModelErrMap;
    }

    private Map<String, Map<String, Set<String>>> checkBusModel(@NotNull final IModelCacheHelper modelCacheHelper, @NotNull final Map<String, Object> busModel, @NotNull LogStats stats) {
        //业务模型取数据集

        final Long busModelId = IDUtils.toLong(busModel.get("id"));

        final Model model = modelCacheHelper.getModelobj();
        // The default config is read once per business model and reused for every dataset and
        // dimension.
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
        Map<String, Map<String, Set<String>>> errors = null;
        stats.addInfo("begin-checkBusModel." + busModel.get("number"));
        try {
            final List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(busModelId);
            if (datasetIds == null || datasetIds.isEmpty()) {
                // errors is still null here, so a business model without datasets yields null.
                return errors;
            }
            errors = Maps.newLinkedHashMapWithExpectedSize(datasetIds.size());
            //取数据集，判断是否有数据，查询维度
            for (final Long datasetId : datasetIds) {
                final DynamicObject datasetObj = BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset", "id,number");
                if (datasetObj == null) {
                    continue;
                }
                stats.addInfo("begin-check-dataset." + datasetObj.getString("number"));
                try {
                    final Dataset dataset = Dataset.of(datasetObj);
                    // Datasets without a cube are skipped before any dimension is checked.
                    if (!ShrekOlapServiceHelper.existCube(model, dataset)) {
                        continue;
                    }
                    String[] dimNumbers = modelCacheHelper.getDimensionNums(datasetId);
                    for (final String dimNumber : dimNumbers) {
                        final Map<String, Set<String>> dimErrors = checkDataset(modelCacheHelper, dataset, dimNumber, config);
                        if (dimErrors == null || dimErrors.isEmpty()) {
                            continue;
                        }
                        // verifyMemberFactors returns dataset number → member numbers for one
                        // dimension; this loop regroups the result. For example, {"DS01": {"A1"}}
                        // for dimension "Account" becomes errors["DS01"]["Account"] = {"A1"}.
                        // Empty sets are dropped.
                        for (final Map.Entry<String, Set<String>> dimEntry : dimErrors.entrySet()) {
                            if (dimEntry.getValue() == null || dimEntry.getValue().isEmpty()) {
                                continue;
                            }
                            final Map<String, Set<String>> dimData = errors.computeIfAbsent(dimEntry.getKey(), f -> Maps.newLinkedHashMap());
                            dimData.put(dimNumber, dimEntry.getValue());
                        }
                    }
                } catch (final Exception ex) {
                    // A failing dataset is logged and the loop moves to the next dataset.
                    // Dimensions already merged for that dataset stay in errors.
                    log.error("checkBusModel-error:", ex);
                } finally {
                    stats.add("end-check-dataset.");
                }
            }
        } finally {
            stats.addInfo("end-checkBusModel.");
        }

        return errors;
    }

    private Map<String, Set<String>> checkDataset(@NotNull final IModelCacheHelper modelCacheHelper, @NotNull final Dataset dataset, @NotNull final String dimNumber, ShrekConfig config) {
        // Passes null as the member set, whereas the listener passes the changed member numbers;
        // each call covers one dataset and one dimension.
        return getShrekMember().verifyMemberFactors(modelCacheHelper, Collections.singletonList(dataset), dimNumber, null, true, config);
    }

    /**
     * Created on first use and then reused for every dataset and dimension this instance checks.
     */
    private IShrekMember shrekMember = null;

    private IShrekMember getShrekMember() {
        if (shrekMember == null) {
            shrekMember = new ShrekMember();
        }
        return shrekMember;
    }
}
