/*
 * Loads and upserts the single setting row per apply template that names its dimension-range table
 * and stores the table's columns as a JSON array of TableColumn, read and written with fastjson.
 * ApplyTemplateDimRangeService reads this setting to know which table and which columns to query
 * or fill.
 */
package kd.epm.eb.business.applytemplate.config.service;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;

/**
 * 申请模板的维度范围表设置（eb_applytemplate_tablecfg）：每个模板一行，记维度范围物理表名与其列（JSON）。
 */
public class ApplyTemplateTableCfgService {

    private static final String ENTITY_NAME = "eb_applytemplate_tablecfg";

    private static final String FIELDS = "id, applytemplateid, tablename, columnjson";

    private static final ApplyTemplateTableCfgService INSTANCE = new ApplyTemplateTableCfgService();

    private ApplyTemplateTableCfgService() {
    }

    public static ApplyTemplateTableCfgService getInstance() {
        return INSTANCE;
    }

    /**
     * 模板的表设置，没有时为 null
     */
    public ApplyTemplateTableCfgEntity getTableCfgByTemplateId(Long templateId) {
        // The lookup is by template id only, and null comes back when the template has no setting.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, FIELDS,
                new QFilter[]{new QFilter("applytemplateid", "=", templateId)});
        if (obj == null) {
            return null;
        }
        ApplyTemplateTableCfgEntity entity = new ApplyTemplateTableCfgEntity();
        entity.setId(obj.getLong("id"));
        // The template id is taken from the argument, not from the loaded row.
        entity.setApplytemplateid(templateId);
        entity.setTablename(obj.getString("tablename"));
        String columnJson = obj.getString("columnjson");
        entity.setColumnjson(columnJson);
        // Both the raw JSON and the parsed list are kept. The list is what the range service uses
        // to build its SQL.
        entity.setColumnList(JSON.parseArray(columnJson, TableColumn.class));
        return entity;
    }

    /**
     * 保存模板的表设置（模板已有时更新），返回设置的id
     */
    public Long saveTableCfg(ApplyTemplateTableCfgEntity tableCfg, Long templateId) {
        // The template's existing row is loaded so that it is updated in place. Otherwise a new
        // row is made with the template id set.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, FIELDS,
                new QFilter[]{new QFilter("applytemplateid", "=", templateId)});
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            obj.set("applytemplateid", templateId);
        }
        obj.set("tablename", tableCfg.getTablename());
        // The JSON is written from the entity's column list, not from its columnjson field.
        obj.set("columnjson", JSON.toJSONString(tableCfg.getColumnList()));
        SaveServiceHelper.save(new DynamicObject[]{obj});
        // The id is read after the save, so for a new row it is the id assigned on saving.
        return obj.getLong("id");
    }
}
