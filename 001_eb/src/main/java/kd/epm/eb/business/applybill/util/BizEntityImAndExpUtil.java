/*
 * Describes the import template for an entry template config: its name, sheet title, notes and one
 * header per visible entry column. getTemplateData takes its columns from getColumns, so it fails
 * with the same business exception when no column is visible.
 */
package kd.epm.eb.business.applybill.util;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

public class BizEntityImAndExpUtil {
    private static final BizEntityImAndExpUtil instance = new BizEntityImAndExpUtil();

    public static BizEntityImAndExpUtil getInstance(){
        return instance;
    }

    public ImportEntity getTemplateData(EntryTemplateConfig config){
        ImportEntity importData = new ImportEntity();
        // The template name is formatted from the config's own name.
        importData.setTemplateName(ResManager.loadResFormat("%1-关联信息", "BizEntityImAndExpUtil_4", "epm-eb-business", new Object[]{config.getName()}));
        importData.setSheetTitle("Exampleco");
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。", "BizEntityImAndExpUtil_0", "epm-eb-business", new Object[0]));
        Map<String, Header> sheetHeaderMap = importData.getSheetHeaderMap();
        List<BaseColumn> columns = this.getColumns(config);
        // Header keys are the positions of the visible columns as strings ("0", "1", ...), so
        // header order follows getEntryColumns order after filtering.
        for(int i = 0;i < columns.size(); i++){
            BaseColumn baseColumn = columns.get(i);
            String columnName = baseColumn.getTitle();
            String tips = ResManager.loadKDString("非必填项", "BizEntityImAndExpUtil_1", "epm-eb-business", new Object[0]);
            // Required columns get a "*" prefix and the required tip, so a required column titled
            // "Amount" becomes "*Amount"; all other columns get the optional tip.
            if (baseColumn.getIsmustinput()) {
                columnName = "*" + columnName;
                tips = ResManager.loadKDString("必填项", "BizEntityImAndExpUtil_2", "epm-eb-business", new Object[0]);
            }
            sheetHeaderMap.put(String.valueOf(i), new Header(columnName, tips));
        }
        return importData;
    }

    public List<BaseColumn> getColumns(EntryTemplateConfig config){
        List<BaseColumn> entryColumns = config.getEntryColumns();
        List<BaseColumn> columns = entryColumns.stream().filter(BaseColumn::isFinalVisible).collect(Collectors.toList());
        // A config with no finally visible column is rejected with a KDBizException rather than
        // producing a template with no headers.
        if(columns.size() == 0){
            throw new KDBizException(ResManager.loadKDString("未找到可下载模板，请检查模板列配置信息。", "BizEntityImAndExpUtil_3", "epm-eb-business", new Object[0]));
        }
        return columns;
    }
}
