/*
 * Answers the Excel client's queries on models, business models, data sets, dimensions, members,
 * properties, views, enum values and member permissions. Each public method reads its keys from
 * the parameter map. Some query tables through QueryServiceHelper and flatten the rows to maps via
 * toList, or fill entity objects from the rows. Others read dimensions and members from the model
 * cache (ModelCacheContext.getOrCreate) and convert them with toDimensionEntities or
 * toMemberEntity. Member filtering uses DimMembPermHelper; a null result from it is taken as no
 * member being restricted. The class keeps no state between calls beyond its key constants.
 */
package kd.epm.eb.formplugin.excel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimPropertyEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionViewEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDynamicMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelEnumValueEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelPermissionEntity;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * Models, business models, dimensions, members and member permissions for the Excel client. The
 * parameters come as the client sends them: modelId, bizModelId, dimension (number), member,
 * range, entityName, id.
 */
public class ExcelDimension {

    /**
     * Keys of the parameter map, spelled as the client sends them.
     */
    private static final String KEY_MODELID = "modelId";
    private static final String KEY_BIZMODELID = "bizModelId";
    private static final String KEY_DIMENSION = "dimension";

    /** Whether the current user may read at least one member of the dimension (a model manager may read all). */
    public boolean hasDimPerm(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get(KEY_MODELID));
        String dimNumber = (String) param.get(KEY_DIMENSION);
        // A missing model or dimension answers false before any cache or permission lookup.
        if (IDUtils.isNull(modelId) || dimNumber == null) {
            return false;
        }
        // The code treats this set as the ids the user may not read. For example, in a dimension
        // with 10 members, 10 excluded ids give false and 9 give true.
        Set<Long> noPerm = DimMembPermHelper.getReadPermMembIds(dimNumber, modelId, IDUtils.toLong(param.get(KEY_BIZMODELID)), false);
        if (noPerm == null) {
            return true;
        }
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        // An unknown dimension number gives false.
        return dimension != null && noPerm.size() < dimension.getMemberCount();
    }

    /** The models (id, number, name, reporttype) the current user may use, of the given reportType if sent. */
    public Object getModelList(Map<String, Object> param) {
        // A null filter means the user is not limited to certain models; a reportType then becomes
        // the only condition, otherwise it is ANDed on.
        QFilter filter = MemberPermHelper.getModelPermFilter("id");
        Object reportType = param == null ? null : param.get("reportType");
        if (reportType != null) {
            filter = filter == null ? new QFilter("reporttype", "=", reportType) : filter.and(new QFilter("reporttype", "=", reportType));
        }
        // Rows come back sorted by number, each as a map of its columns.
        return toList(QueryServiceHelper.query("epm_model", "id,number,name,reporttype",
                filter == null ? null : filter.toArray(), "number"));
    }

    /** The data sets (business scopes) of a model, or of one business model when bizModelId is sent. */
    public Object getBizScopeList(Map<String, Object> param) {
        QFilter filter = new QFilter("model", "=", IDUtils.toLong(param.get(KEY_MODELID)));
        Long bizModelId = IDUtils.toLong(param.get(KEY_BIZMODELID));
        // A bizModelId of 0 counts as absent, so every data set of the model is returned.
        if (IDUtils.isNotNull(bizModelId) && bizModelId != 0L) {
            filter.and(new QFilter("businessmodel", "=", bizModelId));
        }
        return toList(QueryServiceHelper.query("eb_dataset", "id,number,name,businessmodel", filter.toArray(), "number"));
    }

    /** The business models (id, number, name) of a model. */
    public Object getBizModelList(Map<String, Object> param) {
        QFilter filter = new QFilter("model", "=", IDUtils.toLong(param.get(KEY_MODELID)));
        return toList(QueryServiceHelper.query("eb_businessmodel", "id,number,name", filter.toArray(), "number"));
    }

    /** The dimensions a business model uses. */
    public Object getBizModelDimensionList(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get(KEY_MODELID));
        List<Dimension> dimensions = ModelCacheContext.getOrCreate(modelId)
                .getDimensionListByBusModel(IDUtils.toLong(param.get(KEY_BIZMODELID)));
        return toDimensionEntities(modelId, dimensions);
    }

    /** One record of an entity by its id: entityName and id. */
    public Object getDynamicObject(Map<String, Object> param) {
        String entityName = (String) param.get("entityName");
        Long id = IDUtils.toLong(param.get("id"));
        // A missing entity name or id returns null instead of loading anything.
        if (entityName == null || IDUtils.isNull(id)) {
            return null;
        }
        // loadSingle returns the full record of that entity, not a chosen set of columns.
        return BusinessDataServiceHelper.loadSingle(id, entityName);
    }

    /** The members of a dimension (all the model's dimensions when none is sent) that the user may read. */
    public List<ExcelDimMemberEntity> getMemberByModelId(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get(KEY_MODELID));
        Long bizModelId = IDUtils.toLong(param.get(KEY_BIZMODELID));
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        String dimNumber = (String) param.get(KEY_DIMENSION);
        // An unknown dimension number yields a one-element list holding null, which the loop below
        // skips, so the result is empty.
        List<Dimension> dimensions = dimNumber == null ? cache.getDimensionList()
                : Collections.singletonList(cache.getDimension(dimNumber));
        List<ExcelDimMemberEntity> result = new ArrayList<>(64);
        for (Dimension dimension : dimensions) {
            if (dimension == null) {
                continue;
            }
            // Fetched per dimension; when it is null, every member of that dimension is returned.
            Set<Long> noPerm = DimMembPermHelper.getReadPermMembIds(dimension.getNumber(), modelId, bizModelId, false);
            for (Member member : dimension.getAllMembers()) {
                if (noPerm == null || !noPerm.contains(member.getId())) {
                    result.add(toMemberEntity(dimension, member));
                }
            }
        }
        return result;
    }

    /** For each leaf scenario, the numbers of the model's leaf budget periods (periods when the model has no budget period). */
    public Map<String, List<String>> getScenePeriodMap(Long modelid) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelid);
        // BudgetPeriod is preferred; Period is used only when the model has no BudgetPeriod
        // dimension.
        Dimension period = cache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        if (period == null) {
            period = cache.getDimension(SysDimensionEnum.Period.getNumber());
        }
        List<String> periods = new ArrayList<>(16);
        if (period != null) {
            period.getLeafMembers().forEach(member -> periods.add(member.getNumber()));
        }
        Map<String, List<String>> result = new LinkedHashMap<>(16);
        Dimension scenario = cache.getDimension(SysDimensionEnum.Scenario.getNumber());
        if (scenario != null) {
            for (Member scene : scenario.getLeafMembers()) {
                // Each scenario gets its own copy of the list, so changing one list leaves the
                // others intact. For example, scenarios S1 and S2 with periods P1 and P2 give
                // {S1:[P1,P2], S2:[P1,P2]}; with no scenario dimension the map is empty.
                result.put(scene.getNumber(), new ArrayList<>(periods));
            }
        }
        return result;
    }

    /** The dimensions of a model, or of one data set when datasetId is sent. */
    public List<ExcelDimensionEntity> getDimensionByModelId(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get(KEY_MODELID));
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Long datasetId = IDUtils.toLong(param.get("datasetId"));
        // A datasetId of 0 or none means the whole model's dimensions.
        List<Dimension> dimensions = IDUtils.isNotNull(datasetId) && datasetId != 0L
                ? cache.getDimensionList(datasetId) : cache.getDimensionList();
        return toDimensionEntities(modelId, dimensions);
    }

    /** The custom properties of the model's dimensions. */
    public List<ExcelDimPropertyEntity> getPropertyByModelId(Map<String, Object> param) {
        QFilter filter = new QFilter("model", "=", IDUtils.toLong(param.get(KEY_MODELID)));
        List<ExcelDimPropertyEntity> result = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_customproperty", "id,number,name,dimension.id,dimension.number",
                filter.toArray(), "dseq asc")) {
            ExcelDimPropertyEntity entity = new ExcelDimPropertyEntity();
            entity.setId(row.getLong("id"));
            entity.setNumber(row.getString("number"));
            entity.setName(row.getString("name"));
            entity.setDimensionId(row.getLong("dimension.id"));
            entity.setDimensionNumber(row.getString("dimension.number"));
            result.add(entity);
        }
        return result;
    }

    /**
     * The members picked by "members": a list of {dimension, member, range}; a range (RangeEnum
     * value) makes it dynamic, without one the member stands for itself.
     */
    @SuppressWarnings("unchecked")
    public List<ExcelDynamicMemberEntity> getDynamicOrStaticMembers(Map<String, Object> param) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(IDUtils.toLong(param.get(KEY_MODELID)));
        List<Map<String, Object>> picks = (List<Map<String, Object>>) param.get("members");
        List<ExcelDynamicMemberEntity> result = new ArrayList<>(16);
        if (picks == null) {
            return result;
        }
        for (Map<String, Object> pick : picks) {
            String dimNumber = (String) pick.get(KEY_DIMENSION);
            String number = (String) pick.get("member");
            // An absent range means 0, a static pick. Both 3 and "3" parse, but non-numeric text
            // throws NumberFormatException.
            int range = pick.get("range") == null ? 0 : Integer.parseInt(pick.get("range").toString());
            List<Member> members;
            if (range == 0) {
                Member member = cache.getMember(dimNumber, number);
                // A static pick whose member is not found contributes no entity.
                members = member == null ? Collections.emptyList() : Collections.singletonList(member);
            } else {
                // The client's range value is converted through RangeEnum to the index that the
                // cache lookup takes.
                members = cache.getMember(dimNumber, number, RangeEnum.getRangeByVal(range).getIndex());
            }
            for (Member member : members) {
                ExcelDynamicMemberEntity entity = new ExcelDynamicMemberEntity();
                entity.setDimensionNumber(dimNumber);
                // Every member expanded from one pick carries that pick's base number and range,
                // so the client can tell which pick it came from.
                entity.setBaseNumber(number);
                entity.setRange(range);
                entity.setId(member.getId());
                entity.setNumber(member.getNumber());
                entity.setName(member.getName());
                entity.setParentNumber(member.getParentNumber());
                entity.setLeaf(member.isLeaf());
                result.add(entity);
            }
        }
        return result;
    }

    /** The dimension views (consolidation schemes) of the model, of one dimension when it is sent. */
    public List<ExcelDimensionViewEntity> getCslSchemeByModelId(Map<String, Object> param) {
        QFilter filter = new QFilter("model", "=", IDUtils.toLong(param.get(KEY_MODELID)));
        // With a dimension number, the views are limited to that dimension; otherwise all the
        // model's views are returned.
        if (param.get(KEY_DIMENSION) != null) {
            filter.and(new QFilter("dimension.number", "=", param.get(KEY_DIMENSION)));
        }
        List<ExcelDimensionViewEntity> result = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_dimensionview", "id,number,name,usage,dimension.id,dimension.number",
                filter.toArray(), "number")) {
            ExcelDimensionViewEntity entity = new ExcelDimensionViewEntity();
            entity.setId(row.getLong("id"));
            entity.setNumber(row.getString("number"));
            entity.setName(row.getString("name"));
            entity.setUsage(row.getString("usage"));
            entity.setDimensionId(row.getLong("dimension.id"));
            entity.setDimensionNumber(row.getString("dimension.number"));
            result.add(entity);
        }
        return result;
    }

    /** The enum values of the model's metrics (eb_enumvalue rows keyed by the metric member's id). */
    public List<ExcelEnumValueEntity> getEnumValueByModelId(Map<String, Object> param) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(IDUtils.toLong(param.get(KEY_MODELID)));
        // Metric members are keyed by id so that each enum row can find its member's number below.
        Map<Long, Member> metrics = new LinkedHashMap<>(64);
        for (Member member : cache.getMembers(SysDimensionEnum.Metric.getNumber())) {
            metrics.put(member.getId(), member);
        }
        List<ExcelEnumValueEntity> result = new ArrayList<>(16);
        // A model without metric members returns before the query, so no filter with an empty id
        // set is built.
        if (metrics.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_enumvalue", "id,entryid,enumnumber,enumname",
                new QFilter("id", "in", metrics.keySet()).toArray(), "textfield1")) {
            ExcelEnumValueEntity entity = new ExcelEnumValueEntity();
            entity.setMemberId(row.getLong("id"));
            // get cannot return null here because the query only admits ids that are keys of this
            // map.
            entity.setMemberNumber(metrics.get(row.getLong("id")).getNumber());
            entity.setEntryId(row.getLong("entryid"));
            entity.setEnumNumber(row.getString("enumnumber"));
            entity.setEnumName(row.getString("enumname"));
            result.add(entity);
        }
        return result;
    }

    /**
     * The members of a dimension on which the current user has read (permissionType 1) or write
     * (2) permission; a model manager gets every member with write permission.
     */
    public List<ExcelPermissionEntity> getUserPermissionMember(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get(KEY_MODELID));
        Long bizModelId = IDUtils.toLong(param.get(KEY_BIZMODELID));
        String dimNumber = (String) param.get(KEY_DIMENSION);
        long userId = UserUtils.getUserId();
        List<ExcelPermissionEntity> result = new ArrayList<>(16);
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        // An unknown dimension gives an empty list.
        if (dimension == null) {
            return result;
        }
        // For a model manager no permission sets are fetched, and every member is given write
        // permission.
        boolean manager = ModelServiceHelper.isUserHasRootPermByModel(userId, modelId);
        Set<Long> write = manager ? null : DimMembPermHelper.getPermMembIds(dimNumber, modelId, bizModelId, DimMembPermType.WRITE, true);
        Set<Long> read = manager ? null : DimMembPermHelper.getPermMembIds(dimNumber, modelId, bizModelId, DimMembPermType.READ, true);
        for (Member member : dimension.getAllMembers()) {
            // Write wins over read, and members with neither are left out. For example, for a
            // non-manager with write {5} and read {5,7}, member 5 is write, 7 is read and 9 is
            // omitted.
            int type = manager || write == null || write.contains(member.getId()) ? DimMembPermType.WRITE.getDivNum()
                    : read.contains(member.getId()) ? DimMembPermType.READ.getDivNum() : 0;
            if (type != 0) {
                result.add(new ExcelPermissionEntity(modelId, bizModelId, dimNumber, member.getNumber(), userId, type, userId));
            }
        }
        return result;
    }

    private List<ExcelDimensionEntity> toDimensionEntities(Long modelId, List<Dimension> dimensions) {
        List<ExcelDimensionEntity> result = new ArrayList<>(16);
        // A null dimension list gives an empty list.
        if (dimensions == null) {
            return result;
        }
        for (Dimension dimension : dimensions) {
            ExcelDimensionEntity entity = new ExcelDimensionEntity();
            entity.setId(dimension.getId());
            entity.setNumber(dimension.getNumber());
            entity.setName(dimension.getName());
            entity.setShortNumber(dimension.getShortNumber());
            entity.setMemberModel(dimension.getMemberModel());
            entity.setSysDimension(dimension.isSysDimension());
            entity.setSeq(dimension.getSeq());
            entity.setModelId(modelId);
            result.add(entity);
        }
        return result;
    }

    /**
     * Copies the cached member's tree position, aggregation, storage and disabled state, with its
     * dimension's id and number.
     */
    private ExcelDimMemberEntity toMemberEntity(Dimension dimension, Member member) {
        ExcelDimMemberEntity entity = new ExcelDimMemberEntity();
        entity.setId(member.getId());
        entity.setNumber(member.getNumber());
        entity.setName(member.getName());
        entity.setDimensionId(dimension.getId());
        entity.setDimensionNumber(dimension.getNumber());
        entity.setParentId(member.getParentId());
        entity.setParentNumber(member.getParentNumber());
        entity.setLongNumber(member.getLongNumber());
        entity.setLevel(member.getLevel());
        entity.setLeaf(member.isLeaf());
        entity.setSeq(member.getSeq());
        entity.setAggType(member.getAggType());
        entity.setStorageType(member.getStorageType());
        entity.setDisable(member.isDisable());
        return entity;
    }

    private List<Map<String, Object>> toList(DynamicObjectCollection rows) {
        // The list's capacity is the row count, or 0 for null input.
        List<Map<String, Object>> result = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows == null) {
            return result;
        }
        // Columns are taken from each row's own type and then cleared, so each row's map holds
        // exactly its own properties, in declared order.
        Set<String> keys = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            Map<String, Object> map = new LinkedHashMap<>(8);
            row.getDynamicObjectType().getProperties().forEach(p -> keys.add(p.getName()));
            for (String key : keys) {
                map.put(key, row.get(key));
            }
            keys.clear();
            result.add(map);
        }
        return result;
    }
}
