/*
 * Reads and rewrites the column setting rows of an apply template. load filters by template and,
 * when one is given, by form type, and selects the header fields together with the audit trail
 * entry fields. getColCfgListByTemplateId turns every row into an entity that carries its audit
 * trail rows, and queryColCfgMapByTemplateId groups the edit and aggregate properties of one form
 * type by column key. saveColCfg first deletes every row of the template, across all form types,
 * and then saves the given list stamped with the current user and one shared time, so that list
 * must be the template's complete set.
 */
package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;

/**
 * 申请模板列设置（eb_applytemplate_colcfg）：每个模板、每种表单类型、每列一行，记编辑属性、汇总属性与审计线索成员设置。
 */
public class ApplyTemplateColCfgService {

    private static final String ENTITY_NAME = ApplyTemplateColCfgEntity.ENTITY_NAME;

    private static final ApplyTemplateColCfgService INSTANCE = new ApplyTemplateColCfgService();

    private ApplyTemplateColCfgService() {
    }

    public static ApplyTemplateColCfgService getInstance() {
        return INSTANCE;
    }

    /**
     * load is given a null form type, so rows of every form type are returned.
     */
    public List<ApplyTemplateColCfgEntity> getColCfgListByTemplateId(Long templateId) {
        DynamicObject[] objs = load(templateId, null);
        List<ApplyTemplateColCfgEntity> result = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            result.add(toEntity(obj));
        }
        return result;
    }

    /**
     * 模板某种表单的列设置：属性类别 -> (列标识 -> 属性)
     */
    public Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> queryColCfgMapByTemplateId(Long templateId, FormTypeEnum formType) {
        // Both categories are always present, even when empty, so callers can look them up without
        // a null check.
        Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> result = new EnumMap<>(ColCfgPropTypeEnum.class);
        Map<String, ColCfgPropEnum> editTypes = new HashMap<>(16);
        Map<String, ColCfgPropEnum> aggregates = new HashMap<>(16);
        for (DynamicObject obj : load(templateId, formType)) {
            String colKey = obj.getString("colkey");
            // Values that are null or match no enum value are dropped; if two loaded rows share a
            // column key, the later one wins.
            ColCfgPropEnum editType = getProp(obj.getString("edittype"));
            if (editType != null) {
                editTypes.put(colKey, editType);
            }
            ColCfgPropEnum aggregate = getProp(obj.getString("aggregate"));
            if (aggregate != null) {
                aggregates.put(colKey, aggregate);
            }
        }
        result.put(ColCfgPropTypeEnum.EDIT_TYPE, editTypes);
        result.put(ColCfgPropTypeEnum.AGGREGATE, aggregates);
        return result;
    }

    /**
     * 保存模板的列设置：替换模板原有的设置
     */
    public void saveColCfg(List<ApplyTemplateColCfgEntity> colCfgList, Long templateId) {
        // The delete runs before the empty check, so a null or empty list clears the template's
        // settings.
        delete(templateId);
        if (colCfgList == null || colCfgList.isEmpty()) {
            return;
        }
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject[] objs = new DynamicObject[colCfgList.size()];
        for (int i = 0; i < objs.length; i++) {
            ApplyTemplateColCfgEntity entity = colCfgList.get(i);
            // The given entities are changed in place: the template id is set, and creator and
            // modifier both become the current user, because rows are recreated on every save.
            entity.setApplytemplateid(templateId);
            entity.setCreator(userId);
            entity.setCreatedate(now);
            entity.setModifier(userId);
            entity.setModifydate(now);
            objs[i] = entity.convertToDynamic();
        }
        SaveServiceHelper.save(objs);
    }

    public void delete(Long templateId) {
        // The filter is on the template id only, so rows of every form type are removed.
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("applytemplateid", "=", templateId)});
    }

    private DynamicObject[] load(Long templateId, FormTypeEnum formType) {
        QFilter filter = new QFilter("applytemplateid", "=", templateId);
        if (formType != null) {
            filter.and("formtype", "=", formType.getCode());
        }
        // The audit trail entry fields must stay in this list, because toEntity reads them from
        // the entry collection.
        return BusinessDataServiceHelper.load(ENTITY_NAME, "id, applytemplateid, applytemplatenumber, formtype, colkey, edittype, "
                + "aggregate, audittrailmemid, audittrailmemnum, " + ApplyTemplateColCfgEntity.AT_ENTRY_NAME
                + ".audittrailmemid, " + ApplyTemplateColCfgEntity.AT_ENTRY_NAME + ".audittrailmemnum, "
                + ApplyTemplateColCfgEntity.AT_ENTRY_NAME + ".audittrailuse", new QFilter[]{filter});
    }

    private ColCfgPropEnum getProp(String value) {
        for (ColCfgPropEnum prop : ColCfgPropEnum.values()) {
            // Called on the enum value, so a null input returns null instead of throwing.
            if (prop.getValue().equals(value)) {
                return prop;
            }
        }
        return null;
    }

    private ApplyTemplateColCfgEntity toEntity(DynamicObject obj) {
        ApplyTemplateColCfgEntity entity = new ApplyTemplateColCfgEntity();
        entity.setApplytemplateid(obj.getLong("applytemplateid"));
        entity.setApplytemplatenumber(obj.getString("applytemplatenumber"));
        entity.setFormtype(obj.getString("formtype"));
        entity.setColkey(obj.getString("colkey"));
        entity.setEdittype(obj.getString("edittype"));
        entity.setAggregate(obj.getString("aggregate"));
        entity.setAudittrailmemid(obj.getLong("audittrailmemid"));
        entity.setAudittrailmemnum(obj.getString("audittrailmemnum"));
        List<ApplyTemplateAtCfgEntity> atCfgEntities = new ArrayList<>(16);
        // Each audit trail entry row becomes one child setting, in loaded order.
        for (DynamicObject row : obj.getDynamicObjectCollection(ApplyTemplateColCfgEntity.AT_ENTRY_NAME)) {
            ApplyTemplateAtCfgEntity atCfgEntity = new ApplyTemplateAtCfgEntity();
            atCfgEntity.setAuditTrailMemId(row.getLong("audittrailmemid"));
            atCfgEntity.setAuditTrailMemNum(row.getString("audittrailmemnum"));
            atCfgEntity.setAuditTrailUse(row.getString("audittrailuse"));
            atCfgEntities.add(atCfgEntity);
        }
        entity.setAtCfgEntities(atCfgEntities);
        return entity;
    }
}
