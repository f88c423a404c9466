/*
 * Prepares a MemberF7Parameter for a dimension member selector and opens it on a form view through
 * NewF7Utils. On the RangeF7Param path, the selector kind is chosen from the pattern, and
 * openF8Range then copies ids, display flags, range settings and filters onto the parameter and
 * loads preselections. Preselected members come from member conditions, from a Base64-serialized
 * float member, or from a JSON list in the page cache under the view sign, which is read last. The
 * deprecated overloads fill in defaults and chain down to the fifteen-argument overload, which
 * does similar work from loose arguments.
 */
package kd.epm.eb.business.utils;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class CustomF7utils {
    private static final Log log = LogFactory.getLog(CustomF7utils.class);

    /**
     * The pattern picks the selector. NORANGE uses a multi-select F7 returning RowColDimMember,
     * FLOAT uses the F8 float selector with the same return type, and any other pattern uses a
     * plain F8 returning DynamicObject rows. openF8Range runs in every branch before the dialog
     * opens.
     */
    public static void openCustomF7Range(Long modelId, String dimNumber,
                                         Long viewId,
                                         IFormView formView,
                                         RangeF7Param f7Param) {
        DynamicObject dimension = NewF7Utils.getDimension(modelId, dimNumber);
        if (f7Param.getPattern() == F7PatternEnum.NORANGE) {
            MemberF7Parameter f8Param = NewF7Utils.multipleF7(modelId, dimension, RowColDimMember.class.getName());
            openF8Range(formView, modelId, dimNumber, viewId, f7Param, f8Param);
            // This runs after openF8Range because that method sets root selectability through
            // NewF7Utils.setCanSelectRoot. If the order were swapped, this override for
            // user-defined member trees would be lost.
            if ("epm_userdefinedmembertree".equals(f8Param.baseEntityNumber())) {
                f8Param.setCanSelectRoot(false);
            }
            NewF7Utils.openF7(formView, f8Param, f7Param.getCloseCallBack());
        } else if (f7Param.getPattern() == F7PatternEnum.FLOAT) {
            MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, dimension, RowColDimMember.class.getName());
            openF8Range(formView, modelId, dimNumber, viewId, f7Param, f8Param);
            NewF7Utils.openF8Float(formView, f8Param, f7Param.getCloseCallBack());
        } else {
            MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, dimension, DynamicObject.class.getName());
            // Only this branch asks for all data to be returned with the selection.
            f8Param.setReturnAllData(true);
            openF8Range(formView, modelId, dimNumber, viewId, f7Param, f8Param);
            NewF7Utils.openF8(formView, f8Param, f7Param.getCloseCallBack());
        }
    }

    /**
     * 转换参数信息用于打开F8动态选择浮动成员界面
     *
     * @param view
     * @param dimNumber
     */
    private static void openF8Range(@NotNull IFormView view, @NotNull Long modelId, @NotNull String dimNumber,
                                    Long viewId,
                                    @NotNull RangeF7Param f7Param,
                                    @NotNull MemberF7Parameter newF8Param) {
        // Ids are copied only when IDUtils treats them as set, so an unset business model, dataset
        // or view id leaves the parameter's own value in place.
        if (IDUtils.isNotNull(f7Param.getBizModelId())) {
            newF8Param.setBusModelId(f7Param.getBizModelId());
        }
        if (IDUtils.isNotNull(f7Param.getDatasetId())) {
            newF8Param.setDatasetId(f7Param.getDatasetId());
        }
        if (IDUtils.isNotNull(viewId)) {
            newF8Param.setViewId(viewId);
        }

        newF8Param.setEnableView(f7Param.isEnableView());
        newF8Param.setVerifyPermission(f7Param.isNeedPermCheck());
        NewF7Utils.setShowCusProperty(newF8Param, f7Param);

        NewF7Utils.setCanSelectRoot(newF8Param);

        // Variables are shown only when getIsNeedVar holds exactly the string "isNeedVar". Null or
        // any other text hides them.
        newF8Param.setShowVariable(StringUtils.equals("isNeedVar", f7Param.getIsNeedVar()));
        //是否查询分解维成员
        newF8Param.setHideDecompose(!f7Param.isQueryDecompose());

        // When a user range is supplied, the range type set here is overwritten below, so these
        // two steps must stay in this order.
        newF8Param.setRangeType(f7Param.getRangeType());
        //锁定前缀和后缀选择范围
        newF8Param.setLockRangeSelect(f7Param.isLockRangeSelect());
        newF8Param.setVariableType(f7Param.getVariableType());
        newF8Param.setMustSelected(f7Param.isMustSelected());

        newF8Param.setShowDisableVisible(f7Param.isShowDisableVisible());
        newF8Param.setShowDisable(f7Param.isShowDisable());
        newF8Param.setShowLevel(f7Param.isShowLevel());
        // A non-empty user range forces CUSTOMIZE and becomes the custom range, whatever
        // getRangeType returned.
        if (CollectionUtils.isNotEmpty(f7Param.getUserRange())) {
            newF8Param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
            newF8Param.setCusRange(f7Param.getUserRange());
        }

        if (f7Param.getDefaultRange() != null) {
            //处理默认范围
            newF8Param.setDefRangeValue(f7Param.getDefaultRange());
        }
        //处理过滤条件
        if (CollectionUtils.isNotEmpty(f7Param.getqFilters())) {
            // Filters pass through NewF7Utils.filterF7Param first, and they are added as common
            // filters only if the result is non-empty.
            List<QFilter> after = NewF7Utils.filterF7Param(f7Param.getqFilters());
            if (!after.isEmpty()) {
                newF8Param.addCustomCommFilter(after);
            }
            // When there is no explicit dataset id, the first filter on property "dataset" (any
            // case) supplies one. A Long sets one dataset, a Collection sets several, and any
            // other value type sets none. The loop stops at that first match either way.
            if (IDUtils.isNull(f7Param.getDatasetId())) {
                for (QFilter filter : f7Param.getqFilters()) {
                    if (filter.getProperty().equalsIgnoreCase("dataset")) {
                        if (filter.getValue() instanceof Long) {
                            newF8Param.setDatasetId((Long) filter.getValue());
                        } else if (filter.getValue() instanceof Collection) {
                            newF8Param.setDatasetIds(IDUtils.toLongs((Collection) filter.getValue()));
                        }
                        break;
                    }
                }
            }
        }
        //处理默认选择
        if (CollectionUtils.isNotEmpty(f7Param.getCon_list())) {
            // Member conditions take priority, and the serialized member info below is read only
            // when there are none.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            loadSelectedData(f7Param.getCon_list(), newF8Param, modelCacheHelper.getDimension(dimNumber));
        } else if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(f7Param.getMemberInfo())) {
            RowColDimMember floatMember =
                    (RowColDimMember) SerializationUtils.deSerializeFromBase64(f7Param.getMemberInfo());
            if (floatMember != null) {
                newF8Param.setFloat(floatMember.isFloat());
                newF8Param.setFloatAddNew(floatMember.isQuickAddNew());
                if (floatMember.getDefaultParent() != null) {
                    newF8Param.setFloatParentId(floatMember.getDefaultParent().getId());
                }
                if (floatMember.getMembers() != null) {
                    // The linked map keeps the members' order. A repeated id keeps its first
                    // position but takes the last scope.
                    Map<Long, Integer> selected = Maps.newLinkedHashMapWithExpectedSize(floatMember.getMembers().size());
                    for (IDimensionMember _member : floatMember.getMembers()) {
                        selected.put(_member.getId(), _member.getScope());
                    }
                    newF8Param.setSelectIds(selected);
                }

            }
        }
        //处理缓存信息
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(f7Param.getSign())) {
            // Cached selections are read last, after any selection set from conditions or member
            // info, and only when a view sign is given.
            newF8Param.setViewSign(f7Param.getSign());
            loadCacheSelectedData(view, newF8Param);
        }
    }

    @Deprecated
    public static void openCustomF7Range(Long modelId, String dimNumber,
                                         Long viewId, boolean isSingleSelect,
                                         List<QFilter> qFilters, CloseCallBack closeCallBack,
                                         IFormView formView, List<MemberCondition> con_list, String sign) {
        // Each legacy entry point adds a default and delegates. This one uses the DEFAULT range
        // type number and no show parameter.
        openCustomF7Range(modelId, dimNumber, viewId, isSingleSelect, qFilters, closeCallBack,
                formView, con_list, sign, F7RangeTypeEnum.DEFAULT.getNumber(), null);
    }

    @Deprecated
    public static void openCustomF7Range(Long modelId, String dimNumber,
                                         Long viewId, boolean isSingleSelect,
                                         List<QFilter> qFilters, CloseCallBack closeCallBack,
                                         IFormView formView, List<MemberCondition> con_list, String sign,
                                         String rangeType, FormShowParameter showParameter) {

        // Resolves to the twelve-argument overload, with enableView false.
        openCustomF7Range(modelId, dimNumber, viewId, isSingleSelect, qFilters, closeCallBack,
                formView, con_list, sign, rangeType, showParameter, false);

    }

    @Deprecated
    public static void openCustomF7Range(Long modelId, String dimNumber,
                                         long viewId, boolean isSingleSelect,
                                         List<QFilter> qFilters, CloseCallBack closeCallBack,
                                         IFormView formView, List<MemberCondition> con_list, String sign,
                                         String rangeType, FormShowParameter showParameter, boolean enableView, boolean isNeedPermCheck, Long bizModelId) {
        // No cache helper is passed, so the main overload creates one from the model id when
        // conditions are present.
        openCustomF7Range(modelId, dimNumber, viewId, isSingleSelect, qFilters, closeCallBack,
                formView, con_list, sign,
                rangeType, showParameter, enableView, isNeedPermCheck, bizModelId, null);
    }

    /**
     * Builds an F8 parameter that returns DynamicObject rows from loose arguments instead of a
     * RangeF7Param, then opens it with the given callback.
     */
    public static void openCustomF7Range(Long modelId, String dimNumber,
                                         long viewId, boolean isSingleSelect,
                                         List<QFilter> qFilters, CloseCallBack closeCallBack,
                                         IFormView formView, List<MemberCondition> con_list, String sign,
                                         String rangeType, FormShowParameter showParameter, boolean enableView, boolean isNeedPermCheck, Long bizModelId, IModelCacheHelper modelCacheHelper) {
        DynamicObject dimension = NewF7Utils.getDimension(modelId, dimNumber);
        MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, dimension, DynamicObject.class.getName());
        // Single select is expressed as the negation of multi-select.
        f8Param.setMultiSelect(!isSingleSelect);
        if (IDUtils.isNotNull(bizModelId)) {
            f8Param.setBusModelId(bizModelId);
        }
        if (IDUtils.isNotNull(viewId)) {
            f8Param.setViewId(viewId);
        }
        f8Param.setEnableView(enableView);
        // A non-empty rangeType is resolved by number through F7RangeTypeEnum.numberOf. An empty
        // or null value falls back to DEFAULT.
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(rangeType)) {
            f8Param.setRangeType(F7RangeTypeEnum.numberOf(rangeType));
        }else{
            f8Param.setRangeType(F7RangeTypeEnum.DEFAULT);
        }
        f8Param.setVerifyPermission(isNeedPermCheck);
        if (CollectionUtils.isNotEmpty(qFilters)) {
            List<QFilter> after = NewF7Utils.filterF7Param(qFilters);
            if (!after.isEmpty()) {
                f8Param.addCustomCommFilter(after);
            }
        }
        if (CollectionUtils.isNotEmpty(con_list)) {
            // A cache helper supplied by the caller is reused. Otherwise one is fetched, and only
            // when there are conditions to resolve.
            if (modelCacheHelper == null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            }
            loadSelectedData(con_list, f8Param, modelCacheHelper.getDimension(dimNumber));
        }
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(sign)) {
            // The sign is stored on the parameter before loadCacheSelectedData runs, because that
            // method reads the page cache under this sign.
            f8Param.setViewSign(sign);
            loadCacheSelectedData(formView, f8Param);
        }
        NewF7Utils.openF8(formView, f8Param, closeCallBack);
    }

    @Deprecated
    public static void openCustomF7Range(Long modelId, String dimNumber,
                                         Long viewId, boolean isSingleSelect,
                                         List<QFilter> qFilters, CloseCallBack closeCallBack,
                                         IFormView formView, List<MemberCondition> con_list, String sign,
                                         String rangeType, FormShowParameter showParameter, boolean enableView) {
        // viewId is unboxed here, so a null viewId throws NullPointerException on this path.
        // Permission checks are turned off, and bizModelId is passed as 0L.
        openCustomF7Range(modelId, dimNumber, viewId.longValue(), isSingleSelect, qFilters, closeCallBack,
                formView, con_list, sign,
                rangeType, showParameter, enableView, false, 0L);
    }


    /**
     * 加载缓存中的预选项
     *
     * @param formView
     * @param newF8Param
     */
    public static void loadCacheSelectedData(@NotNull IFormView formView,
                                             @NotNull MemberF7Parameter newF8Param) {
        // The page cache value under the view sign is a JSON list of maps with "id", "number" and
        // an optional "scope". A missing or empty value means nothing is preselected.
        String selectedData = formView.getPageCache().get(newF8Param.getViewSign());
        if (StringUtils.isNotEmpty(selectedData)) {
            MemberPropCache propCache = MemberPropCacheService.getOrCreate(newF8Param.getModelId());
            List<Map<String, Object>> members = null;
            try {
                // A parse failure is logged along with the raw text and leaves members null, so
                // the parameter's selection stays as it was.
                members = SerializationUtils.fromJsonString(selectedData, List.class);
            } catch (Exception ex) {
                log.error("f8-loadCacheSelectedData-error:", ex);
                log.error("f8-loadCacheSelectedData-error:", selectedData);
            }
            if (members != null) {
                //加载缓存
                Map<Long, Integer> selected = Maps.newLinkedHashMapWithExpectedSize(members.size());
                for (Map<String, Object> member : members) {
                    Object _scope = member.get("scope");
                    Long memberId = IDUtils.toLong(member.get("id"));
                    // When the id belongs to a custom property, the entry names a property value.
                    // That value is looked up by dimension, property number and the entry's
                    // number, and if found, its id replaces the member id.
                    CustomProperty property = propCache.getProperty(memberId);
                    if (property != null) {
                        CustomPropertyValue propertyValue =
                                propCache.getPropertyValue(newF8Param.getDimensionNumber(), property.getNumber(), (String) member.get("number"));
                        if (propertyValue != null) {
                            memberId = propertyValue.getId();
                        }
                    }
                    // A string scope is parsed as an integer and mapped through RangeEnum. Any
                    // other scope, including a missing one, becomes ONLY. A non-numeric string
                    // scope throws NumberFormatException.
                    if (_scope instanceof String) {

                        selected.put(memberId, RangeEnum.getRangeByVal(Integer.parseInt((String) _scope)).getIndex());
                    } else {
                        selected.put(memberId, RangeEnum.ONLY.getIndex());
                    }
                }
                // Keys keep the cached order, and a repeated id keeps the last scope.
                newF8Param.setSelectIds(selected);
            }
        }
    }

    /**
     * 加载选择数据
     *
     * @param members 成员条件
     * @param f8Param F8参数
     * @param dimension 维度
     */
    private static void loadSelectedData(
            List<MemberCondition> members,
            @NotNull MemberF7Parameter f8Param,
            @NotNull Dimension dimension
    ) {
        // There is nothing to preselect when there are no conditions.
        if (members == null || members.isEmpty()) {
            return;
        }

        // Both maps are keyed by resolved id and keep the conditions' order. rangeLevels records
        // only levels above zero.
        Map<Long, Integer> selected = Maps.newLinkedHashMapWithExpectedSize(members.size());
        Map<Long, Integer> rangeLevels = Maps.newLinkedHashMapWithExpectedSize(members.size());
        //解析属性
        MemberPropCache propCache = null;
        //解析变量
        Map<String, Integer> varNumbers = Maps.newHashMapWithExpectedSize(members.size());

        for (MemberCondition member : members) {
            // A condition without a range defaults to ONLY. Otherwise its range string is parsed
            // as an integer and mapped through RangeEnum.
            RangeEnum _range = RangeEnum.ONLY;
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(member.getRange())) {
                _range = RangeEnum.getRangeByVal(Integer.parseInt(member.getRange()));
            }
            // A set id wins over the number, and the id is not checked against the dimension.
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(member.getId())) {
                Long memberId = IDUtils.toLong(member.getId());
                selected.put(memberId, _range.getIndex());
                if (member.getRangeLevel() > 0) {
                    rangeLevels.put(memberId, member.getRangeLevel());
                }
            } else if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(member.getNumber())) {
                if (member.isProp()) {
                    //属性，获取属性值ID
                    if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(member.getLongnumber())) {
                        // Property long numbers have the form property!value, so "P1!V1" looks up
                        // value V1 of property P1. Anything that does not split into exactly two
                        // parts is skipped, as is a value that is not found.
                        String[] propNumbers = member.getLongnumber().split("!");
                        if (propNumbers.length == 2) {
                            // The property cache is created lazily, on the first property
                            // condition with a two-part long number.
                            if (propCache == null) {
                                propCache = MemberPropCacheService.getOrCreate(f8Param.getModelId());
                            }
                            // 属性编码 + 属性值编码
                            CustomPropertyValue propertyValue =
                                    propCache.getPropertyValue(f8Param.getDimensionNumber(), propNumbers[0], propNumbers[1]);
                            if (propertyValue != null) {
                                selected.put(propertyValue.getId(), _range.getIndex());
                            }
                        }
                    }
                } else if (member.isVariable()) {
                    // Variables are collected by number with their range index, then resolved in
                    // one query after the loop.
                    varNumbers.put(member.getNumber(), _range.getIndex());
                } else {
                    // Plain members are resolved by number in the cached dimension. Unknown
                    // numbers are dropped without an error.
                    Member _member = dimension.getMember(member.getNumber());
                    if (_member != null) {
                        selected.put(_member.getId(), _range.getIndex());
                        if (member.getRangeLevel() > 0) {
                            rangeLevels.put(_member.getId(), member.getRangeLevel());
                        }
                    }
                }
            }
        }
        if (!varNumbers.isEmpty()) {
            // Loads the period variables of this model and dimension whose numbers were collected,
            // through BusinessDataServiceHelper.loadFromCache.
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", f8Param.getModelId());
            builder.add("dimension", "=", f8Param.getDimensionId());
            builder.add("number", "in", varNumbers.keySet());
            Map<Object, DynamicObject> vars = BusinessDataServiceHelper.loadFromCache(
                    "eb_periodvariable",
                    "id,number,name",
                    builder.toArray());
            if (vars != null && !vars.isEmpty()) {
                for (DynamicObject _var : vars.values()) {
                    // Each loaded variable gets the range index recorded for its number.
                    selected.put(_var.getLong("id"), varNumbers.get(_var.getString("number")));
                }
            }
        }
        // The selection is set even when it is empty. Range levels are added only if some
        // condition had a level above zero.
        f8Param.setSelectIds(selected);
        if (!rangeLevels.isEmpty()) {
            f8Param.addRangeLevel(rangeLevels);
        }
    }
}
