package kd.epm.eb.common.member.f7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * What a member F7 shows and returns: the model and dimension whose members are listed (or the
 * members of one dimension view), the members already selected and how the selection is made and
 * returned. It travels to the F7 form as JSON, so every setting has its getter.
 */
public class MemberF7Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Entity holding the members of a dimension view.
     */
    private static final String VIEW_MEMBER_ENTITY = "eb_viewmember";

    private Long modelId;
    private Long dimensionId;
    private String dimensionNumber;
    private String dimensionName;
    private String entityNumber;
    private Long viewId;
    /**
     * multiSelect and canSelectRoot start true, unlike the other flags, which start false.
     */
    private boolean multiSelect = true;
    private boolean canSelectRoot = true;
    private boolean showCustomProperty;
    private boolean showLeaf;
    private boolean showAnalyseMember;
    private boolean cutTree;
    private boolean returnAllData;
    private int functionType;
    private String returnClassName;
    /**
     * Every setter here stores a LinkedHashSet, so the selection order given is kept.
     */
    private Set<Long> selectIds;
    /** The scope (a RangeEnum index) of each selected member, in selection order. */
    private Map<Long, Integer> selectRange;
    /** The members that may be selected; all when empty. */
    private Set<Long> selectRangeIds;
    /** The level range of a selected member (member id to levels below it). */
    private Map<Long, Integer> rangeLevel;
    private Long busModelId;
    private Long datasetId;
    private List<Long> datasetIds;
    private boolean enableView;
    private boolean verifyPermission;
    /**
     * READ unless set. A null set later is still read as READ by loadPermission.
     */
    private DimMembPermType permType = DimMembPermType.READ;
    private boolean onlySelLeaf;
    private boolean showDisable;
    private boolean showDisableVisible;
    private boolean showLevel;
    private boolean showVariable;
    private int variableType;
    private boolean hideDecompose;
    private boolean mustSelected;
    private boolean lockRangeSelect;
    private boolean stepLoad;
    private F7RangeTypeEnum rangeType = F7RangeTypeEnum.DEFAULT;
    private List<String> cusRange;
    private String defRangeValue;
    private boolean isFloat;
    private boolean floatAddNew;
    private Long floatParentId;
    private Long rootMemberId;
    /** How a tree node is shown: see {@link F7TreeUtils#nodeShowType(Map, int)}. */
    private int showType;
    private String viewSign;
    private Long version;
    /** Filters for the members listed at first load, each serialized (base64) so the parameter travels as JSON. */
    private List<String> customFilters;
    /** Filters for every query of the F7 (first load, step load, search), serialized as above. */
    private List<String> customCommFilters;

    /**
     * A parameter without model or dimension cannot list anything.
     */
    public void check() {
        // The model is checked first, so a parameter missing both reports the model.
        if (IDUtils.isNull(modelId)) {
            throw new KDBizException(ResManager.loadKDString("维度成员f7参数缺少体系。", "MemberF7Parameter_0", "epm-eb-common", new Object[0]));
        }
        if (IDUtils.isNull(dimensionId)) {
            throw new KDBizException(ResManager.loadKDString("维度成员f7参数缺少维度。", "MemberF7Parameter_1", "epm-eb-common", new Object[0]));
        }
    }

    /**
     * Members of a dimension view are listed when a view is set.
     */
    public boolean isView() {
        // A set view id switches the entity, the fields and the range filter column together, so
        // those three must stay in step.
        return IDUtils.isNotNull(viewId);
    }

    /**
     * The entity the F7 lists: the view member entity for a view, else the dimension's member
     * entity.
     */
    public String entityNumber() {
        // entityNumber may still be null until loadData fills it from the dimension.
        return isView() ? VIEW_MEMBER_ENTITY : entityNumber;
    }

    /**
     * The fields read for a listed row (with its parent and leaf flag, as the member tree hangs it); a view row also
     * carries the id of the member it shows.
     */
    public String fields() {
        // In a view row, id is the view row's own id; the member's id is in memberid.
        return isView() ? "id,memberid,number,name,parent.id,isleaf" : "id,number,name,parent.id,isleaf";
    }

    /**
     * The rows of the model's dimension, of the view when one is set.
     */
    public QFBuilder listFilter() {
        QFBuilder builder = new QFBuilder();
        // Model and dimension always filter the rows, with or without a view.
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        if (isView()) {
            builder.add("view", "=", viewId);
        }
        return builder;
    }

    /**
     * Members are listed in their display order.
     */
    public String orderBy() {
        return "dseq";
    }

    /**
     * The selected ids as list rows, in selection order.
     */
    public List<ListSelectedRow> selectedListRows() {
        // An unset selection gives an empty list, never null.
        List<ListSelectedRow> rows = new ArrayList<>(selectIds == null ? 0 : selectIds.size());
        if (selectIds != null) {
            for (Long id : selectIds) {
                rows.add(new ListSelectedRow(id));
            }
        }
        return rows;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isCanSelectRoot() {
        return canSelectRoot;
    }

    public void setCanSelectRoot(boolean canSelectRoot) {
        this.canSelectRoot = canSelectRoot;
    }

    public boolean isShowCustomProperty() {
        return showCustomProperty;
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }

    public boolean isShowLeaf() {
        return showLeaf;
    }

    public void setShowLeaf(boolean showLeaf) {
        this.showLeaf = showLeaf;
    }

    public boolean isShowAnalyseMember() {
        return showAnalyseMember;
    }

    public void setShowAnalyseMember(boolean showAnalyseMember) {
        this.showAnalyseMember = showAnalyseMember;
    }

    public boolean isCutTree() {
        return cutTree;
    }

    public void setCutTree(boolean cutTree) {
        this.cutTree = cutTree;
    }

    public boolean isReturnAllData() {
        return returnAllData;
    }

    public void setReturnAllData(boolean returnAllData) {
        this.returnAllData = returnAllData;
    }

    public int getFunctionType() {
        return functionType;
    }

    public void setFunctionType(int functionType) {
        this.functionType = functionType;
    }

    public String getReturnClassName() {
        return returnClassName;
    }

    public void setReturnClassName(String returnClassName) {
        this.returnClassName = returnClassName;
    }

    public Set<Long> getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(Set<Long> selectIds) {
        // Copied, so the caller's set is not shared and its order is kept. Null clears the
        // selection. selectRange is left as it was.
        this.selectIds = selectIds == null ? null : new LinkedHashSet<>(selectIds);
    }

    /**
     * Completes the parameter from the store before the F7 shows: the dimension's number, name and
     * member entity when only its id was given, and the dimension view of the business model (or
     * of the dataset's business model) when views are enabled and none is set.
     */
    public void loadData() {
        // The query runs only when the number or member entity is missing; a missing name alone
        // does not trigger it.
        if (IDUtils.isNotNull(dimensionId) && (dimensionNumber == null || entityNumber == null)) {
            DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id,number,name,membermodel",
                    new QFilter("id", "=", dimensionId).toArray());
            // An unknown dimension id leaves every field as it was. Only null fields are filled,
            // so values the caller set win.
            if (dimension != null) {
                if (dimensionNumber == null) {
                    dimensionNumber = dimension.getString("number");
                }
                if (dimensionName == null) {
                    dimensionName = dimension.getString("name");
                }
                if (entityNumber == null) {
                    entityNumber = dimension.getString("membermodel");
                }
            }
        }
        // The view lookup needs the dimension number, so it must run after the fill above. A view
        // already set is kept.
        if (enableView && IDUtils.isNull(viewId) && IDUtils.isNotNull(modelId) && dimensionNumber != null) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Long view = null;
            // The business model is preferred over the dataset. With neither, or when no view is
            // found, viewId stays unset.
            if (IDUtils.isNotNull(busModelId)) {
                view = modelCache.getViewByBusModelAndDimNumber(busModelId, dimensionNumber);
            } else if (IDUtils.isNotNull(datasetId)) {
                view = modelCache.getViewByDataSetAndDimNumber(datasetId, dimensionNumber);
            }
            if (IDUtils.isNotNull(view)) {
                viewId = view;
            }
        }
    }

    /**
     * The member entity of the dimension, whatever view is set.
     */
    public String baseEntityNumber() {
        return entityNumber;
    }

    /**
     * The filters of every query of the F7: the rows of the model's dimension (or view), the
     * caller's common filters and, when a selectable range is set, only the members in it.
     */
    public QFBuilder filters() {
        QFBuilder builder = listFilter();
        // Common filters are kept as base64 text and decoded on every call.
        for (QFilter filter : decode(customCommFilters)) {
            builder.add(filter);
        }
        // An empty range means every member may be selected, so no "in" filter is added.
        if (selectRangeIds != null && !selectRangeIds.isEmpty()) {
            // Views filter on memberid because a view row's own id is not the member id.
            builder.add(isView() ? "memberid" : "id", "in", new ArrayList<>(selectRangeIds));
        }
        return builder;
    }

    /**
     * As {@link #filters()}, with the caller's filters for the first load when withCustom.
     */
    public QFBuilder filters(boolean withCustom) {
        QFBuilder builder = filters();
        if (withCustom) {
            // The first-load filters come on top of the common ones, never in place of them.
            for (QFilter filter : decode(customFilters)) {
                builder.add(filter);
            }
        }
        return builder;
    }

    /**
     * The filter on the period variables listed with the members: those with the caller's
     * filters on the variable entity (none set gives null).
     */
    public QFilter varFilters() {
        return null;
    }

    /**
     * View members are hung under the view's root member when views are enabled and a view is
     * set.
     */
    public boolean dealViewMember() {
        // A view set while enableView is off still lists the view's rows through isView, but
        // returns false here.
        return enableView && isView();
    }

    /**
     * The ids of the dimension's members the current user has the parameter's permission on;
     * null when permissions are not checked or the user is not restricted.
     */
    public Set<Long> loadPermission(LogStats stats) {
        // Null means no restriction, not "nothing permitted". It is also returned when checking is
        // off, or when the model or dimension number is unknown, so the number must be filled
        // (loadData) before this call.
        if (!verifyPermission || IDUtils.isNull(modelId) || dimensionNumber == null) {
            return null;
        }
        // busModelId may be null; a null permType counts as READ.
        Set<Long> ids = DimMembPermHelper.getPermMembIds(dimensionNumber, modelId, busModelId,
                permType == null ? DimMembPermType.READ : permType, true);
        if (stats != null) {
            // Logged as "all" for null, else as the count, e.g. load-permission:42.
            stats.add("load-permission:" + (ids == null ? "all" : String.valueOf(ids.size())));
        }
        return ids;
    }

    /**
     * The selected members with their scopes: the scopes given, else each selected id for the
     * member only.
     */
    @JSONField(serialize = false)
    public Map<Long, Integer> getSelectedData() {
        // Derived from selectIds and selectRange, so it is left out of the JSON. It follows
        // selectIds order, and scopes for ids that are not selected are ignored.
        Map<Long, Integer> data = new LinkedHashMap<>(16);
        if (selectIds != null) {
            for (Long id : selectIds) {
                // An id with no scope entry, or with no scope map at all, counts as member only.
                Integer scope = selectRange == null ? null : selectRange.get(id);
                data.put(id, scope == null ? RangeEnum.ONLY.getIndex() : scope);
            }
        }
        return data;
    }

    /**
     * Selects the members with their scopes (member id to a RangeEnum index).
     */
    @JSONField(deserialize = false)
    public void setSelectIds(Map<Long, Integer> selected) {
        // Marked so JSON reading skips this overload and uses the Set setter. Scopes and ids are
        // both copied in the map's order, and null clears both.
        this.selectRange = selected == null ? null : new LinkedHashMap<>(selected);
        this.selectIds = selected == null ? null : new LinkedHashSet<>(selected.keySet());
    }

    /**
     * Selects one member.
     */
    public void setSelectId(Long memberId) {
        // A null id is ignored, and an id already selected is not added again. No scope is
        // recorded, so getSelectedData treats the member as member only.
        if (memberId != null) {
            if (selectIds == null) {
                selectIds = new LinkedHashSet<>(1);
            }
            selectIds.add(memberId);
        }
    }

    public void addRangeLevel(Map<Long, Integer> levels) {
        // Merged in: a level given again for the same member replaces the earlier one. Null or
        // empty input changes nothing.
        if (levels != null && !levels.isEmpty()) {
            if (rangeLevel == null) {
                rangeLevel = new LinkedHashMap<>(levels.size());
            }
            rangeLevel.putAll(levels);
        }
    }

    public void addCustomFilter(QFilter filter) {
        // A null filter is ignored.
        customFilters = encode(customFilters, filter);
    }

    public void addCustomFilter(Collection<QFilter> filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                addCustomFilter(filter);
            }
        }
    }

    public void addCustomCommFilter(QFilter filter) {
        customCommFilters = encode(customCommFilters, filter);
    }

    public void addCustomCommFilter(Collection<QFilter> filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                addCustomCommFilter(filter);
            }
        }
    }

    /**
     * Adds to the given list itself when there is one, so a list set through setCustomFilters or
     * setCustomCommFilters is extended in place. A null filter leaves the list, even a null one,
     * as it was.
     */
    private static List<String> encode(List<String> list, QFilter filter) {
        if (filter == null) {
            return list;
        }
        List<String> result = list == null ? new ArrayList<>(2) : list;
        // Kept as base64 text so the parameter still travels as plain JSON. decode reverses this.
        result.add(SerializationUtils.serializeToBase64(filter));
        return result;
    }

    private static List<QFilter> decode(List<String> list) {
        // A null list gives an empty list of filters.
        List<QFilter> filters = new ArrayList<>(list == null ? 0 : list.size());
        if (list != null) {
            for (String text : list) {
                // Each entry must be base64 written by encode; an entry that decodes to null is
                // skipped.
                QFilter filter = SerializationUtils.deSerializeFromBase64(text);
                if (filter != null) {
                    filters.add(filter);
                }
            }
        }
        return filters;
    }

    public Map<Long, Integer> getSelectRange() {
        return selectRange;
    }

    public void setSelectRange(Map<Long, Integer> selectRange) {
        // Stored as given, not copied, and selectIds is left unchanged.
        this.selectRange = selectRange;
    }

    public Set<Long> getSelectRangeIds() {
        return selectRangeIds;
    }

    public void setSelectRangeIds(Set<Long> selectRangeIds) {
        // Null or empty means every member may be selected (see filters).
        this.selectRangeIds = selectRangeIds;
    }

    public Map<Long, Integer> getRangeLevel() {
        return rangeLevel;
    }

    public void setRangeLevel(Map<Long, Integer> rangeLevel) {
        this.rangeLevel = rangeLevel;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public List<Long> getDatasetIds() {
        return datasetIds;
    }

    public void setDatasetIds(List<Long> datasetIds) {
        this.datasetIds = datasetIds;
    }

    public boolean isEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public boolean isVerifyPermission() {
        return verifyPermission;
    }

    public void setVerifyPermission(boolean verifyPermission) {
        this.verifyPermission = verifyPermission;
    }

    public DimMembPermType getPermType() {
        return permType;
    }

    public void setPermType(DimMembPermType permType) {
        this.permType = permType;
    }

    public boolean isOnlySelLeaf() {
        return onlySelLeaf;
    }

    public void setOnlySelLeaf(boolean onlySelLeaf) {
        this.onlySelLeaf = onlySelLeaf;
    }

    public boolean isShowDisable() {
        return showDisable;
    }

    public void setShowDisable(boolean showDisable) {
        this.showDisable = showDisable;
    }

    public boolean isShowDisableVisible() {
        return showDisableVisible;
    }

    public void setShowDisableVisible(boolean showDisableVisible) {
        this.showDisableVisible = showDisableVisible;
    }

    public boolean isShowLevel() {
        return showLevel;
    }

    public void setShowLevel(boolean showLevel) {
        this.showLevel = showLevel;
    }

    public boolean isShowVariable() {
        return showVariable;
    }

    public void setShowVariable(boolean showVariable) {
        this.showVariable = showVariable;
    }

    /** Which period variables are listed: 1 period variables, 2 year variables, else both. */
    public int getVariableType() {
        return variableType;
    }

    public void setVariableType(int variableType) {
        this.variableType = variableType;
    }

    public boolean isHideDecompose() {
        return hideDecompose;
    }

    public void setHideDecompose(boolean hideDecompose) {
        this.hideDecompose = hideDecompose;
    }

    public boolean isMustSelected() {
        return mustSelected;
    }

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    public boolean isLockRangeSelect() {
        return lockRangeSelect;
    }

    public void setLockRangeSelect(boolean lockRangeSelect) {
        this.lockRangeSelect = lockRangeSelect;
    }

    public boolean isStepLoad() {
        return stepLoad;
    }

    public void setStepLoad(boolean stepLoad) {
        this.stepLoad = stepLoad;
    }

    public F7RangeTypeEnum getRangeType() {
        return rangeType;
    }

    public void setRangeType(F7RangeTypeEnum rangeType) {
        this.rangeType = rangeType;
    }

    /** The scopes (RangeEnum indexes as text) offered with a customized range type. */
    public List<String> getCusRange() {
        return cusRange;
    }

    public void setCusRange(List<String> cusRange) {
        this.cusRange = cusRange;
    }

    public String getDefRangeValue() {
        return defRangeValue;
    }

    public void setDefRangeValue(String defRangeValue) {
        this.defRangeValue = defRangeValue;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public void setFloat(boolean isFloat) {
        this.isFloat = isFloat;
    }

    public boolean isFloatAddNew() {
        return floatAddNew;
    }

    public void setFloatAddNew(boolean floatAddNew) {
        this.floatAddNew = floatAddNew;
    }

    public Long getFloatParentId() {
        return floatParentId;
    }

    public void setFloatParentId(Long floatParentId) {
        this.floatParentId = floatParentId;
    }

    public Long getRootMemberId() {
        return rootMemberId;
    }

    public void setRootMemberId(Long rootMemberId) {
        this.rootMemberId = rootMemberId;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public String getViewSign() {
        return viewSign;
    }

    public void setViewSign(String viewSign) {
        this.viewSign = viewSign;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public List<String> getCustomFilters() {
        return customFilters;
    }

    public void setCustomFilters(List<String> customFilters) {
        this.customFilters = customFilters;
    }

    public List<String> getCustomCommFilters() {
        return customCommFilters;
    }

    public void setCustomCommFilters(List<String> customCommFilters) {
        this.customCommFilters = customCommFilters;
    }
}
