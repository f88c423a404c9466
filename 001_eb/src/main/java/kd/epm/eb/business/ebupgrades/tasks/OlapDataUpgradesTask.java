/*
 * Copies the money data of each model being upgraded into a rebuilt cube for the model's default
 * dataset. execute first drops the cube and then creates it again. updateData then builds one
 * query from the new model's dimensions. It runs that query once per leaf Entity member through a
 * reader bound to an EB-typed copy of the model. Each cell's member numbers are converted into the
 * new model's dimension order before being saved, with Period, ChangeType, Metric and BudgetPeriod
 * members remapped on the way. rollBack drops the rebuilt cubes again.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.OldDataContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.common.cache.ModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekExecuteServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;

public class OlapDataUpgradesTask extends AbstractUpgradesTask {

    @Override
    public void execute() {
        UpgradesContext globalContext = getGlobalContext();
        List<Long> toUpModelIds = globalContext.getToUpModelIds();
        // Each model is dropped, recreated and filled before the next one starts, and any
        // exception stops the loop, so later models in the list are left as they were.
        for (Long modelId : toUpModelIds) {
            ModelContext modelInfo = globalContext.getModelInfo(modelId);
            if (modelInfo == null) {
                throw new KDBizException("model cache is empty:" + modelId);
            }
            Model modelCache = modelInfo.getModelCache();
            // Only models for which isModelByEB is false are accepted; a null cache or an EB model
            // aborts the whole run.
            if (modelCache == null || modelCache.isModelByEB()) {
                throw new KDBizException("model type error:" + modelId);
            }

            //删除数据
            Dataset dataset = Dataset.of(BusinessDataServiceHelper.loadSingle(modelInfo.getDefaultDataset().getId(), "eb_dataset"));
            // The drop must come before createCube and before updateData writes, since the writes
            // target the newly created cube.
            ShrekOlapServiceHelper.dropCube(modelCache, Collections.singletonList(dataset));

            //生成cube
            ShrekOlapServiceHelper.createCube(modelCache, dataset, new ModelCacheHelper(modelCache), ShrekConfigServiceHelper.getBgMDConfig());

            updateData(modelInfo, dataset);
        }
    }

    @Override
    public void backData() {

    }

    /**
     * 更新报表数据
     */
    private void updateData(ModelContext modelContext, Dataset newDataset) {
        // The query's dimension order drives the conversion: dimNumIndex maps each queried
        // dimension number to its position, and getNewMembStrs uses that position to pick a member
        // out of each cell's number array.
        SelectCommandInfo queryInfo = buildCommandInfo(modelContext);

        Model modelCache = modelContext.getModelCache();

        Map<String, Integer> dimNumIndex = new HashMap<>(queryInfo.getDimensions().size());
        int seq = 0;
        for (String dimNum : queryInfo.getDimensions()) {
            dimNumIndex.put(dimNum, seq++);
        }

        // Whether the new ChangeType dimension has a DataIntegration_1 member decides where old
        // DataIntegration cells are written in getNewMembStrs.
        boolean hasNewChangeType = modelCache.getDimension(SysDimensionEnum.ChangeType.getNumber()).getMember("DataIntegration_1") != null;


        //老期间映射新期间
        Map<String, String> periodMembMap = getPeriodMembMap(modelContext);

        // A minimal model with the real id, data source, number and cube number but typed as EB;
        // reads go through it, while saves use modelCache.
        Model oldModel = new Model();
        oldModel.setId(modelCache.getId());
        oldModel.setDataSourceId(modelCache.getDataSourceId());
        oldModel.setReportType(ApplicationTypeEnum.EB.getIndex());
        oldModel.setNumber(modelCache.getNumber());
        oldModel.setCubeNumber(modelCache.getCubeNumber());

        LogStats logStats = new LogStats("OlapDataUpgradesTask");
        Dimension entityDim = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
        List<String> entityMembFilters = null;

        StringBuilder logInfo = new StringBuilder();
        logInfo.append("model:").append(oldModel.getNumber()).append(',');
        logInfo.append("membCount:{");
        // The Entity filter's value list is kept for the per-entity loop, and every other filter
        // adds its member count to the log instead, e.g. a filter with five members logs its
        // number followed by :5.
        for (DimensionFilterItem filterItem : queryInfo.getFilter()) {
            if (filterItem.getName().equals(SysDimensionEnum.Entity.getNumber())) {
                entityMembFilters = filterItem.getValues();
            } else {
                logInfo.append(filterItem.getName()).append(":").append(filterItem.getValues().size()).append(',');
            }
        }
        // Without an Entity filter nothing is copied and no log line is added.
        if (entityMembFilters == null) {
            return;
        }

        int entityMembCount = 0;
        int olapDataCount = 0;
        // Non-leaf entities are neither queried nor counted in entityMembCount.
        for (Member entityMemb : entityDim.getAllMembers()) {
            if (!entityMemb.isLeaf()) {
                continue;
            }
            // The per-entity query works by overwriting slot 0 of the Entity filter's value list
            // in place, replacing the single placeholder set in addDimMembInfo; the same queryInfo
            // object is reused for every entity.
            entityMembFilters.set(0, entityMemb.getNumber());
            entityMembCount++;
            try (ShrekOlapReader reader = EbShrekOlapServiceHelper.queryReader(oldModel, queryInfo, logStats)) {
                // A save session is opened only when the reader returns at least one row, so
                // entities without data open no writer; reader and writer are both closed when
                // each entity is done.
                if (reader.hasNext()) {
                    try (IShrekSave shrekOlapSave = ShrekExecuteServiceHelper.saveData(modelCache, newDataset, modelCache.getDimensionNums(), ShrekIdCodeUtils.getDefaultIdCodes(null))) {
                        do {
                            IKDCell cell = KDCell.of(reader.next());
                            // Cells without a value are skipped and are not counted in
                            // olapDataCount.
                            if (cell == null || cell.getValue() == null) {
                                continue;
                            }
                            String[] numbers = cell.getMeta().getNumber();
                            // The old member numbers become one member per new-model dimension,
                            // and the cell's value is saved under that key.
                            String[] newMembStrs = getNewMembStrs(numbers, dimNumIndex, modelCache, periodMembMap, hasNewChangeType);

                            shrekOlapSave.add(newMembStrs, cell.getValue().getValue());
                            olapDataCount++;
                        } while (reader.hasNext());
                    }
                }
            }
        }

        // The log ends with the number of leaf entities queried and cells written, for example 12
        // entities and 3400 cells.
        logInfo.append(SysDimensionEnum.Entity.getNumber()).append(":").append(entityMembCount).append("},");
        logInfo.append("olapDataCount:").append(olapDataCount).append("|");
        addLogInfo(logInfo.toString());
    }

    /**
     * 获取老期间映射新期间
     */

    private Map<String, String> getPeriodMembMap(ModelContext modelContext) {
        // Suffixes are tested in the order shown: a leaf numbered X_Q3 maps to M_M07, and X_HF2
        // also maps to M_M07. Non-leaf rows and numbers with any other ending get no entry and
        // keep their number later.
        Map<String, String> result = new HashMap<>(16);

        OldDataContext oldPeriodData = modelContext.getOldDataContext(SysDimensionEnum.Period.getMemberTreemodel());

        for (DynamicObject obj : oldPeriodData.getOldData()) {
            if (!obj.getBoolean("isleaf")) {
                continue;
            }
            String number = obj.getString("number");

            String matchNum = null;
            if (number.endsWith("_HF1")) {
                matchNum = "M_M01";
            } else if (number.endsWith("_HF2")) {
                matchNum = "M_M07";
            } else if (number.endsWith("_Q1")) {
                matchNum = "M_M01";
            } else if (number.endsWith("_Q2")) {
                matchNum = "M_M04";
            } else if (number.endsWith("_Q3")) {
                matchNum = "M_M07";
            } else if (number.endsWith("_Q4")) {
                matchNum = "M_M10";
            }

            if (matchNum != null) {
                result.put(number, matchNum);
            }
        }

        return result;
    }

    /**
     * 构建Cube查询条件
     */
    private SelectCommandInfo buildCommandInfo(ModelContext modelContext) {
        Model modelCache = modelContext.getModelCache();
        SelectCommandInfo queryInfo = new SelectCommandInfo();

        // The queried dimensions are the new model's dimensions minus Metric and BudgetPeriod,
        // with Scenario, Process, Year and Period appended in that order. Only the money field is
        // read as the measure.
        List<String> oldDimNums = modelCache.getDimension().stream().filter(dimension -> !(SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber()) ||
                SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())))
                .map(BaseCache::getNumber).collect(Collectors.toList());
        oldDimNums.add(SysDimensionEnum.Scenario.getNumber());
        oldDimNums.add(SysDimensionEnum.Process.getNumber());
        oldDimNums.add(SysDimensionEnum.Year.getNumber());
        oldDimNums.add(SysDimensionEnum.Period.getNumber());

        queryInfo.setDimensions(oldDimNums);
        addDimMembInfo(queryInfo, oldDimNums, modelContext);

        queryInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        return queryInfo;
    }


    private String[] getNewMembStrs(String[] oldMembNums, Map<String, Integer> dimNumIndex, Model newModelCache,
                                    Map<String, String> peridMembMap, boolean hasNewChangeType) {
        // Year, Period and ChangeType must all be queried dimensions; otherwise dimNumIndex.get
        // returns null and unboxing it throws.
        String peridMemb = oldMembNums[dimNumIndex.get(SysDimensionEnum.Period.getNumber())];
        String yearMemb = oldMembNums[dimNumIndex.get(SysDimensionEnum.Year.getNumber())];
        String changeType = oldMembNums[dimNumIndex.get(SysDimensionEnum.ChangeType.getNumber())];

        // An old period X_Q2 becomes M_M04 and then M04. An unmapped period keeps its number with
        // every M_ substring removed, e.g. M_M05 becomes M05.
        String newPeridMemb = peridMembMap.getOrDefault(peridMemb, peridMemb);
        newPeridMemb = newPeridMemb.replace("M_", "");


        // One member per new-model dimension, filled in the order of newModelCache's dimension
        // list.
        String[] nums = new String[newModelCache.getDimension().size()];

        int seq = 0;
        for (Dimension dimension : newModelCache.getDimension()) {
            String dimNum = dimension.getNumber();

            String membNum = null;
            Integer index = dimNumIndex.get(dimNum);
            // Metric and BudgetPeriod are not queried, so they are derived. Metric is always
            // Money, and BudgetPeriod joins the year and the converted period, e.g. year Y and
            // period M04 give Y.M04.
            if (index == null) {
                if (SysDimensionEnum.Metric.getNumber().equals(dimNum)) {
                    membNum = "Money";
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum)) {
                    membNum = yearMemb + "." + newPeridMemb;
                }
            } else {
                // ActualChanges becomes DataIntegration. DataIntegration becomes DataIntegration_1
                // only when the new model has that member. Any other change type is kept as is.
                if (SysDimensionEnum.ChangeType.getNumber().equals(dimNum)) {
                    if ("ActualChanges".equals(changeType)) {
                        membNum = "DataIntegration";
                    } else if ("DataIntegration".equals(changeType) && hasNewChangeType) {
                        membNum = "DataIntegration_1";
                    } else {
                        membNum = changeType;
                    }
                } else {
                    membNum = oldMembNums[index];
                }
            }
            nums[seq++] = membNum;
        }

        return nums;
    }

    private void addDimMembInfo(SelectCommandInfo queryInfo, List<String> dimNums, ModelContext modelContext) {
        // One filter is added per queried dimension. Scenario and Process get fixed members, Year
        // and Period get the numbers of old leaf members, Entity gets a placeholder, and all other
        // dimensions get the new model's leaf members.
        for (String dimNumber : dimNums) {
            String[] memberArray;

            if (SysDimensionEnum.Scenario.getNumber().equals(dimNumber)) {
                memberArray = new String[]{"NoScenario"};
            } else if (SysDimensionEnum.Process.getNumber().equals(dimNumber)) {
                memberArray = new String[]{"IRpt"};
            } else if (SysDimensionEnum.Year.getNumber().equals(dimNumber)
                    || SysDimensionEnum.Period.getNumber().equals(dimNumber)) {

                SysDimensionEnum dimensionEnum = SysDimensionEnum.Period.getNumber().equals(dimNumber) ?
                        SysDimensionEnum.Period : SysDimensionEnum.Year;

                OldDataContext oldDatas = modelContext.getOldDataContext(dimensionEnum.getMemberTreemodel());
                // Missing old Year or Period data throws here, which also stops the upgrade of all
                // later models in execute.
                if (oldDatas != null) {
                    List<DynamicObject> membObjs = oldDatas.getOldData().stream().filter(obj -> obj.getBoolean("isleaf")).collect(Collectors.toList());
                    memberArray = new String[membObjs.size()];
                    int seq = 0;
                    for (DynamicObject member : membObjs) {
                        memberArray[seq] = member.getString("number");
                        seq++;
                    }
                } else {
                    throw new KDBizException(String.format("old %s membs is null:%s", dimensionEnum.getNumber(), modelContext.getModelCache().getNumber()));
                }
            } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                // Exactly one value, so that set(0, ...) in updateData has a slot to overwrite; it
                // is replaced before the first query runs.
                memberArray = new String[]{"test"};
            } else {
                boolean isCT = SysDimensionEnum.ChangeType.getNumber().equals(dimNumber);
                List<Member> allMembers = modelContext.getModelCache().getDimension(dimNumber).getAllMembers()
                        .stream().filter(candidate -> {
                            if (isCT) {
                                String membNum = candidate.getNumber();
                                // For ChangeType, ActualChanges is read even if it is not a leaf,
                                // and DataIntegration_1 is never read; in the shown code it is
                                // only ever a write target in getNewMembStrs.
                                return ("ActualChanges".equals(membNum)) || (!"DataIntegration_1".equals(membNum) && candidate.isLeaf());
                            }
                            return candidate.isLeaf();
                        }).collect(Collectors.toList());
                memberArray = new String[allMembers.size()];
                int seq = 0;
                for (Member member : allMembers) {
                    memberArray[seq] = member.getNumber();
                    seq++;
                }
            }

            queryInfo.addFilter(dimNumber, memberArray);
        }

    }

    @Override
    public void loadData() {

    }

    @Override
    public void rollBack() {
        // Undoes execute by dropping the cube of each upgraded model's dataset numbered default,
        // skipping EB models just as execute rejects them. No data is restored, because backData
        // stores nothing.
        List<Long> toUpModelIds = getGlobalContext().getToUpModelIds();

        QFBuilder qb = new QFBuilder("number", "=", "default");
        qb.add("model", "in", toUpModelIds);
        DynamicObject[] datasets = BusinessDataServiceHelper.load("eb_dataset", "id,number,model.number,model.shownumber,model.reportType,model.datasource", qb.toArray());

        for (DynamicObject obj : datasets) {
            Long datasetId = obj.getLong("id");
            String datasetNum = obj.getString("number");

            DynamicObject modelObj = obj.getDynamicObject("model");
            // The model is built only from the model fields named in the load call above.
            Model model = Model.of(modelObj);

            if (model.isModelByEB()) {
                continue;
            }

            //删除数据
            ShrekOlapServiceHelper.dropCube(model, Collections.singletonList(new Dataset(datasetId, datasetNum)));
        }

    }

    @Override
    public void release() {

    }
}
