/*
 * Two stateless helpers for analysis report function settings. One resolves a display field's name
 * by its field type: text is returned as is, a dimension is looked up in the model cache, and a
 * dimension group or condition is read by id from its entity. The other collects the dimension
 * numbers that a business model's dimension groups mark as function members. The private
 * constructor prevents instances.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 取函数设置的公共处理。
 */
public class AnalyseRptFuncUtil {

    private AnalyseRptFuncUtil() {
    }

    /**
     * 展示字段的显示名称：文本为其本身，维度为维度名称，维度组、条件为其名称（showField 为 id）；取不到时为 null。
     */
    public static String getShowFieldName(String fieldType, String showField, IModelCacheHelper modelCacheHelper) {
        // A null or blank showField returns null before the type is checked, so even a text field
        // gives null rather than an empty string.
        if (showField == null || showField.isEmpty()) {
            return null;
        }
        if (FieldTypeEnum.TEXT.getValue().equals(fieldType)) {
            return showField;
        }
        if (FieldTypeEnum.DIMMENSION.getValue().equals(fieldType)) {
            Dimension dimension = modelCacheHelper.getDimension(showField);
            return dimension == null ? null : dimension.getName();
        }
        String entity;
        if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldType)) {
            entity = VariableTypeEnum.Combination.getMetadata();
        } else if (FieldTypeEnum.CONDITION.getValue().equals(fieldType)) {
            entity = VariableTypeEnum.Condition.getMetadata();
        } else {
            // Any field type other than text, dimension, dimension group or condition has no name
            // and returns null.
            return null;
        }
        // Dimension groups and conditions keep a numeric id in showField; a non-numeric value such
        // as "abc" returns null instead of throwing.
        long id;
        try {
            id = Long.parseLong(showField);
        } catch (NumberFormatException e) {
            return null;
        }
        DynamicObject obj = QueryServiceHelper.queryOne(entity, "name", new QFilter("id", "=", id).toArray());
        return obj == null ? null : obj.getString("name");
    }

    /**
     * 业务模型下各维度组中设为运算维度（函数维度）的维度编码。
     */
    public static Set<String> getDimNumsOnFuncDimGroup(Long bizModelId) {
        // A LinkedHashSet keeps numbers in first-seen order and drops a dimension that is a
        // function member in several groups.
        Set<String> dimNums = new LinkedHashSet<>(8);
        QFilter filter = new QFilter("bizmodel", "=", bizModelId);
        filter.and("memberentry.dimmembertype", "=", DimMemberTypeEnum.FUNCTION.getIndex());
        for (DynamicObject row : QueryServiceHelper.query(VariableTypeEnum.Combination.getMetadata(),
                "memberentry.dimension.number,memberentry.dimmembertype", filter.toArray())) {
            // Each returned row is one member entry, so this check keeps only entries whose own
            // type is function; other entries of a matching group are not added.
            if (DimMemberTypeEnum.FUNCTION.getIndex().equals(row.getString("memberentry.dimmembertype"))) {
                dimNums.add(row.getString("memberentry.dimension.number"));
            }
        }
        return dimNums;
    }
}
