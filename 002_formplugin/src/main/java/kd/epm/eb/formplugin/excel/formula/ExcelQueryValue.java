/*
 * Answers spreadsheet requests for single cube values and for the current user's member
 * permissions in a budgeting model. queryValue validates the request through ExcelCheckUtil, which
 * puts any error under the query key and fills the resolved dimension members. Only when no error
 * is present does it pick the dataset from the account member and run a one-cell OLAP read through
 * the "OlapService" business service. getUserPermissionMember visits each business model of the
 * model's datasets once and collects read and write permission entities. One lazily created
 * instance is shared through getInstance.
 */
package kd.epm.eb.formplugin.excel.formula;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelPermissionEntity;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.impl.utils.OlapCommandInfo;

public class ExcelQueryValue {
    /**
     * Volatile so that double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    public static volatile ExcelQueryValue excelQueryValue = null;

    private ExcelQueryValue() {

    }

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * keeps two racing threads from both creating one.
     */
    public static ExcelQueryValue getInstance() {
        if (excelQueryValue == null) {
            synchronized (ExcelQueryValue.class) {
                if (excelQueryValue == null) {
                    excelQueryValue = new ExcelQueryValue();
                }
            }
        }
        return excelQueryValue;
    }

    /**
     * params must hold "DimensionMembers" and "Formulas" maps. Both the value and any validation
     * message end up in out_ResultMap under the formula's QueryKey, so callers read one key either
     * way.
     */
    public void queryValue(Map<String, Object> params, Map<String, Object> out_ResultMap) {
        Map<String, String> filterDimMap = (Map<String, String>) params.get("DimensionMembers");
        Map<String, Object> formula = (Map<String, Object>) params.get("Formulas");
        String queryKey = (String) ExcelCheckUtil.getValueT(formula, "QueryKey");

        Long modelId = IDUtils.toLong(formula.get("ModelId"));
        Map<String, String> out_dimensions = new HashMap<>(20);
        out_ResultMap.putAll(ExcelCheckUtil.checkGetVParam(formula, filterDimMap, out_dimensions));
        // A non-empty string under the query key means validation failed, and returning here
        // leaves that message as the result.
        String checkMap = (String) ExcelCheckUtil.getValueT(out_ResultMap, queryKey);
        if (StringUtils.isNotEmpty(checkMap)) {
            return;
        }

        IModelCacheHelper modelcache = ExcelCheckUtil.getModelCacheHelper(modelId);
        String accountNumber = SysDimensionEnum.Account.getNumber();
        // The account member decides which dataset, and so which cube, is read.
        Long datasetId = modelcache.getMember(accountNumber, out_dimensions.get(accountNumber)).getDatasetId();

        queryOlap(modelId, datasetId, queryKey, out_dimensions, out_ResultMap);
    }


    private void queryOlap(Long modelId, Long datasetId,
            String queryKey, Map<String, String> dimensions,
            Map<String, Object> out_ResultMap) {
        IModelCacheHelper modelCacheHelper = ExcelCheckUtil.getModelCacheHelper(modelId);
        Long bizmodelId = modelCacheHelper.getBusModelByDataSet(datasetId);
        String[] dimArr = modelCacheHelper.getDimensionNums(datasetId);
        List<IKDCell> resCell = queryIKDCell(dimensions, datasetId, bizmodelId, modelId,
                modelCacheHelper, dimArr);
        // Only the first returned cell is used; a null or empty result stores null, so the key is
        // still present but has no value.
        out_ResultMap.put(queryKey,
                (resCell == null || resCell.isEmpty()) ? null : resCell.get(0).getValue().getDecimal()
        );
    }

    /**
     * Builds a select over every dimension of the dataset with the money measure, filtering each
     * dimension to the one member found in olapParam, so the request targets a single member
     * combination.
     */
    private List<IKDCell> queryIKDCell(
            Map<String, String> olapParam, Long dataSetId, Long bizModelId, Long modelId,
            IModelCacheHelper modelcache, String[] dimArr
    ) {
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(dimArr);
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});

        String accountNumber = null;
        for (String dimNumber : dimArr) {
            String member = olapParam.get(dimNumber);
            if (StringUtils.isEmpty(accountNumber) && SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                accountNumber = member;
            }
            queryInfo.addFilter(dimNumber, new String[]{member});
        }
        OlapCommandInfo[] olapCommandInfos = {OlapCommandInfo.of(null, queryInfo)};
        IKDOlapRequest request = KDOlapRequestUtils.of(modelcache, modelId, bizModelId, dataSetId, null, olapCommandInfos, null, false);
        request.getProperties().setPropertyValue("DATA_GET_ALL", KDValue.TRUE);
        return getOlapValue(request);
    }
    /**
     * Dispatches the request to the "get" method of the "OlapService" business service in app
     * "epm"/"eb" and casts the reply to a cell list.
     */
    private static List<IKDCell> getOlapValue(IKDOlapRequest request){
        return (List<IKDCell>) DispatchServiceHelper.invokeBizService("epm", "eb",
                "OlapService", "get", new Object[]{request});
    }

    /**
     * Throws KDBizException when the model check fails, joining the distinct non-null messages
     * with "|". Returns an empty list when the model has no datasets.
     */
    public List<ExcelPermissionEntity> getUserPermissionMember(Map<String, Object> params) {

        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(16);
        Long modelId = (Long) ExcelCheckUtil.getValueT(params, "ModelId");
        boolean notExist = ExcelCheckUtil.checkModelIsExist(resultMap, modelId, "");
        if (notExist) {
            Set<String> errSet = resultMap.entrySet().stream()
                    .filter(entry -> entry.getValue() != null)
                    .map(entry -> entry.getValue().toString())
                    .collect(Collectors.toSet());
            String join = String.join("|", errSet);
            throw new KDBizException(
                    new ErrorCode("ExcelQueryValue.getUserPermissionMember_ERROR:", join), this
            );
        }

        List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelId);
        if (allDatasets == null || allDatasets.size() == 0) {
            return new ArrayList<>(0);
        }
        List<ExcelPermissionEntity> list = new ArrayList<>(16);
        Set<Long> bizScopeIds = new HashSet<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        for (Dataset dataset : allDatasets) {
            Long datasetId = dataset.getId();
            Long bizScopeId = modelCacheHelper.getBusModelByDataSet(datasetId);
            // Several datasets can map to the same business model; skipping seen ids keeps that
            // model's permissions from being loaded and added twice.
            if(bizScopeIds.contains(bizScopeId)){
                continue;
            }
            bizScopeIds.add(bizScopeId);
            String[] dimArr = modelCacheHelper.getDimensionNumsByBusModel(bizScopeId);// 获取当前视图的所有维度

            // Each dimension is loaded twice, READ then WRITE, so a member holding both
            // permissions yields two entities that differ only in permission index.
            for (String dim : dimArr) {
                loadPermissionSet(modelId, list, bizScopeId, dim, DimMembPermType.READ
                );
                loadPermissionSet(modelId, list, bizScopeId, dim, DimMembPermType.WRITE
                );
            }
        }
        return list;
    }

    /**
     * Adds one entity per permitted member and adds nothing for a null or empty set; the current
     * user id fills two constructor arguments.
     */
    private void loadPermissionSet(Long modelId, List<ExcelPermissionEntity> list,
            Long bizModelId, String dim, DimMembPermType permType) {
        Set<String> membNumbers = DimMembPermHelper.getPermMembNumbers(
                dim, modelId, bizModelId, permType, true
        );
        if (membNumbers == null || membNumbers.size() == 0) {
            return;
        }
        for (String membNumber : membNumbers) {
            list.add(new ExcelPermissionEntity(modelId, bizModelId, dim, membNumber,
                    UserUtils.getUserId(), permType.getIndex(), UserUtils.getUserId()));
        }
    }
}
