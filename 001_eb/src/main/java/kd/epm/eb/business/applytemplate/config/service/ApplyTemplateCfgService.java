/*
 * Creates and deletes the per-template column configuration records. createDefaultCfg builds
 * defaults for columns whose key starts with "h_", one per form type. It saves all of them for a
 * template with no configuration yet, but only entries for new column keys otherwise. deleteCfg
 * delegates removal to ApplyTemplateColCfgService. getInstance returns a new instance on each
 * call, and the class keeps no state.
 */
package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ApplyTemplateCfgService {

    private ApplyTemplateCfgService() {

    }

    public static ApplyTemplateCfgService getInstance() {
        return new ApplyTemplateCfgService();
    }

    /**
     * 创建模板默认列配置
     * @param templateId 模板id
     * @param templateNumber 模板编码
     * @param columnList 模板列
     */
    public void createDefaultCfg(Long templateId,String templateNumber, ColumnList columnList) {
        // Nothing is saved unless the column list, the template number and the template id are all
        // present.
        if (columnList == null || StringUtils.isEmpty(templateNumber) || IDUtils.isEmptyLong(templateId)) {
            return;
        }
        List<ApplyTemplateColCfgEntity> defaultColCfgList = new ArrayList<>(16);
        List<DynamicObject> saveObjs = new ArrayList<>(16);
        List<BaseColumn> baseColumns = new ArrayList<>(columnList.getColumns());
        List<BaseColumn> hBaseColumns = baseColumns.stream()
                .filter(t -> t.getKey().startsWith("h_")).collect(Collectors.toList());
        for (BaseColumn baseColumn : hBaseColumns) {
            // Each "h_" column gets one entry per FormTypeEnum value, so 3 such columns and 2 form
            // types give 6 records.
            for (FormTypeEnum value : FormTypeEnum.values()) {
                ApplyTemplateColCfgEntity entity = new ApplyTemplateColCfgEntity();
                entity.setApplytemplatenumber(templateNumber);
                entity.setApplytemplateid(templateId);
                entity.setFormtype(value.getCode());
                entity.setColkey(baseColumn.getKey());
                // Dimension and relation-dimension columns default to WRITE; every other column
                // defaults to READONLY.
                if (baseColumn instanceof DimensionColumn ||baseColumn instanceof RelationDimensionColumn) {
                    entity.setEdittype(ColCfgPropEnum.WRITE.getValue());
                } else {
                    entity.setEdittype(ColCfgPropEnum.READONLY.getValue());
                }
                defaultColCfgList.add(entity);
                saveObjs.add(entity.convertToDynamic());
            }
        }
        List<ApplyTemplateColCfgEntity> colCfgListByTemplateId =
                ApplyTemplateColCfgService.getInstance().getColCfgListByTemplateId(templateId);
        if (CollectionUtils.isNotEmpty(colCfgListByTemplateId)){
            // When configurations already exist, only the merge result is saved, so existing
            // records and their edit types are left as they are.
            saveObjs = mergeCfg(colCfgListByTemplateId,defaultColCfgList);
        }
        SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 旧的配置与新的配置比较  取新的时要排除掉原来的
     * @param oldCfg 旧的配置
     * @param newCfg 新的配置
     * @return 旧配置中不存在的新列配置
     */
    private List<DynamicObject> mergeCfg(List<ApplyTemplateColCfgEntity>oldCfg,List<ApplyTemplateColCfgEntity>newCfg){
        List<DynamicObject> result = new ArrayList<>(16);
        // If either list is empty the result is empty, and createDefaultCfg then saves nothing.
        if(CollectionUtils.isEmpty(oldCfg)||CollectionUtils.isEmpty(newCfg)){
            return result;
        }
        for(ApplyTemplateColCfgEntity entity : newCfg){
            boolean inOldCfg = false;
            for (ApplyTemplateColCfgEntity applyTemplateColCfgEntity : oldCfg){
                // Matching uses the column key only, not the form type. For example, an old h_a
                // plus new h_a and h_b (two form types each) yields just the two h_b records.
                if (StringUtils.equals(entity.getColkey(),applyTemplateColCfgEntity.getColkey())){
                    inOldCfg = true;
                    break;
                }
            }
            if (!inOldCfg){
                result.add(entity.convertToDynamic());
            }
        }
        return result;
    }

    /**
     * 删除模板列配置
     * @param templateId 模板id
     */
    public  void deleteCfg(Long templateId) {
        // A null or empty template id deletes nothing.
        if (IDUtils.isEmptyLong(templateId)){
            return;
        }
        ApplyTemplateColCfgService.getInstance().delete(templateId);
    }
}
