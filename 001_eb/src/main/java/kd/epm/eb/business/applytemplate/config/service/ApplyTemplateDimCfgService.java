/*
 * Reads, stamps, deletes and saves the dimension-setting rows of an apply template through the
 * platform's business-data helpers. Each row carries a dimension id and number, a use type, the
 * template id and number, and a table-setting id. The singleton keeps no state.
 * getDimCfgListByTemplateId is the only read path, and getStatisticsDimCfg filters its result by
 * use type. createDimCfgEntityList changes entities in memory only, so it has to run before save
 * for the table-setting id to be stored. save builds fresh objects rather than loading stored
 * ones, so replacing a template's rows takes delete first and then save.
 */
package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;

/**
 * 申请模板维度设置（eb_applytemplate_dimcfg）：模板中用作业务计划或分项统计的维度，每个模板每个维度每种用途一行；
 * 业务计划维度还记它所属的表格设置（tablecfgid）。
 */
public class ApplyTemplateDimCfgService {

    public static final String ENTITY_NAME = "eb_applytemplate_dimcfg";

    /**
     * id is selected but never copied onto the entities, so entities read back carry no id of
     * their own.
     */
    private static final String FIELDS = "id, dimid, dimnum, usetype, applytemplateid, applytemplatenumber, tablecfgid";

    private static final ApplyTemplateDimCfgService INSTANCE = new ApplyTemplateDimCfgService();

    private ApplyTemplateDimCfgService() {
    }

    public static ApplyTemplateDimCfgService getInstance() {
        return INSTANCE;
    }

    public List<ApplyTemplateDimCfgEntity> getDimCfgListByTemplateId(Long templateId) {
        List<ApplyTemplateDimCfgEntity> result = new ArrayList<>(16);
        // A null template id returns an empty, mutable list without querying.
        if (templateId == null) {
            return result;
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_NAME, FIELDS,
                new QFilter[]{new QFilter("applytemplateid", "=", templateId)});
        for (DynamicObject obj : objs) {
            ApplyTemplateDimCfgEntity entity = new ApplyTemplateDimCfgEntity();
            entity.setDimid(obj.getLong("dimid"));
            entity.setDimnum(obj.getString("dimnum"));
            entity.setUsetype(obj.getString("usetype"));
            entity.setApplytemplateid(obj.getLong("applytemplateid"));
            entity.setApplytemplatenumber(obj.getString("applytemplatenumber"));
            // Statistics rows come back with 0 here, because createDimCfgEntityList and save store
            // 0 when there is no table setting.
            entity.setTablecfgid(obj.getLong("tablecfgid"));
            result.add(entity);
        }
        return result;
    }

    /** 模板的分项统计维度编码。 */
    public Set<String> getStatisticsDimCfg(long templateId) {
        // The LinkedHashSet keeps load order and drops repeats. For example, two statistics rows
        // for dimension number "Dept" give the single entry "Dept".
        Set<String> dims = new LinkedHashSet<>(16);
        for (ApplyTemplateDimCfgEntity entity : getDimCfgListByTemplateId(templateId)) {
            // Calling equals on the enum value, not on the row's use type, means a row whose use
            // type is null is skipped instead of throwing.
            if (DimUseTypeEnum.STATISTICS.getValue().equals(entity.getUsetype())) {
                dims.add(entity.getDimnum());
            }
        }
        return dims;
    }

    /** 把维度设置挂到表格设置上（分项统计维度没有表格设置，传 0）。 */
    public void createDimCfgEntityList(List<ApplyTemplateDimCfgEntity> dimCfgList, Long tableCfgId) {
        if (dimCfgList == null) {
            return;
        }
        for (ApplyTemplateDimCfgEntity entity : dimCfgList) {
            // A null table-setting id becomes 0. Every entity in the list is changed in place, and
            // nothing is persisted here.
            entity.setTablecfgid(tableCfgId == null ? 0L : tableCfgId);
        }
    }

    /** 删除模板某种用途的维度设置。 */
    public void delete(Long templateId, DimUseTypeEnum useType) {
        QFilter filter = new QFilter("applytemplateid", "=", templateId);
        // With a null use type, every setting row of the template is deleted, whatever its use.
        if (useType != null) {
            filter.and("usetype", "=", useType.getValue());
        }
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{filter});
    }

    public void save(List<ApplyTemplateDimCfgEntity> dimCfgList) {
        // A null or empty list saves nothing.
        if (dimCfgList == null || dimCfgList.isEmpty()) {
            return;
        }
        DynamicObject[] objs = new DynamicObject[dimCfgList.size()];
        for (int i = 0; i < objs.length; i++) {
            ApplyTemplateDimCfgEntity entity = dimCfgList.get(i);
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            obj.set("dimid", entity.getDimid());
            obj.set("dimnum", entity.getDimnum());
            obj.set("usetype", entity.getUsetype());
            obj.set("applytemplateid", entity.getApplytemplateid());
            obj.set("applytemplatenumber", entity.getApplytemplatenumber());
            // A null table-setting id is stored as 0, the same default createDimCfgEntityList
            // applies.
            obj.set("tablecfgid", entity.getTablecfgid() == null ? 0L : entity.getTablecfgid());
            objs[i] = obj;
        }
        // All rows go to the store in one save call.
        SaveServiceHelper.save(objs);
    }
}
