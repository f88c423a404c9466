/*
 * Form plugin that shows how many records a data model import added and updated, grouped under
 * readable names. When new data is created it decodes the Base64-serialized detail parameter into
 * add and update maps of table name to count. It hides the panel of an empty map and fills the
 * addtext or updatetext field through setShowDetail. setShowDetail maps table names to display
 * names through DataModelTransEnum, merges dimension member trees into one line and drops model
 * and catalog tables.
 */
package kd.epm.eb.formplugin.dataModelTrans;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;

public class DataModelImportDetailPlugin extends AbstractFormPlugin {

    /**
     * Form ids of the dimension member tree forms; tables whose enum form id is in this list are
     * counted together as dimension members.
     */
    private static String[] dims = {"epm_entitymembertree", "epm_accountmembertree", "epm_yearmembertree",
                    "epm_periodmembertree", "epm_bperiodmembertree", "epm_versionmembertree",
                    "epm_currencymembertree", "epm_audittrialmembertree", "epm_changetypemembertree",
                    "epm_icmembertree", "epm_datatypemembertree", "epm_metricmembertree",
                    "epm_userdefinedmembertree"};
    /**
     * Localized labels for data set and business model, compared with the display names to hide
     * those lines in the new EB application.
     */
    private static List<String> newEbIgnore = Arrays.asList(getDataSet(),getBizModel());

    private static String getDataSet(){
        return ResManager.loadKDString("数据集","","",new Object[0]);
    }
    private static String getBizModel(){
        return ResManager.loadKDString("业务模型","","",new Object[0]);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String str = (String) getView().getFormShowParameter().getCustomParam("detail");
        if (StringUtils.isEmpty(str)) {
            return;
        }
        // The detail parameter is a Base64-serialized map with add and update keys, each mapping
        // table name to affected row count.
        Map<String,Map<String,Integer>> map = (Map<String, Map<String,Integer>>) SerializationUtils.deSerializeFromBase64(str);
        Map<String,Integer> addMap = map.get("add");
        Map<String,Integer> updateMap = map.get("update");

        // An empty add map hides flexpanelap and an empty update map hides flexpanelap1; otherwise
        // the matching text field is filled.
        if(addMap.size()==0){
            getView().setVisible(Boolean.FALSE,"flexpanelap");
        }else {
            setShowDetail(addMap,true);
        }

        if(updateMap.size()==0){
            getView().setVisible(Boolean.FALSE,"flexpanelap1");
        }else {
            setShowDetail(updateMap,false);
        }

    }

    private void setShowDetail(Map<String,Integer> map,boolean isAdd){
        StringBuilder sb = new StringBuilder();
        // LinkedHashMap keeps names in first-seen order, which becomes the line order of the text.
        Map<String,Integer> nameMap = new LinkedHashMap<>(16);
        List<String> catalogTables = DataModelTransEnum.getCatalogTableEnum();
        //维度表批量处理
        Integer count_dimensionDetail = 0;
        for(Map.Entry<String,Integer> entry :map.entrySet()){
            String tableName = entry.getKey();
            //不显示模型表和目录表
            if("t_eb_model".equals(tableName) || catalogTables.contains(tableName)){
                continue;
            }
            DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(tableName);
            // Tables that DataModelTransEnum does not know keep their raw table name as the label.
            if (enumByTableName == null){
                nameMap.put(tableName, entry.getValue());
                continue;
            }
            String formId = enumByTableName.getFormID();
            String chineseName = enumByTableName.getChineseName();
            if (getDimList().contains(formId)){
                if (nameMap.get(chineseName)!= null){
                    Integer count = nameMap.get(chineseName);
                    count += entry.getValue();
                    nameMap.put(chineseName,count);
                }else {
                    // Dimension tables add to one running total stored under the localized
                    // dimension member label, so an entity tree table with 5 rows and an account
                    // tree table with 3 give one line with 8.
                    count_dimensionDetail += entry.getValue();
                    nameMap.put(ResManager.loadKDString("维度成员","DataModelImportDetailPlugin_1","epm-eb-formplugin", new Object[0]),count_dimensionDetail);
                }

            }else {
                nameMap.put(chineseName, entry.getValue());
            }

        }
        for(Map.Entry<String,Integer> entry :nameMap.entrySet()){
            // In the new EB application the data set and business model lines are left out.
            String name = entry.getKey();
            // 新版应用中不显示数据集和业务模型
            if (NewEbAppUtil.isNewEbApp(getView())
                    && newEbIgnore.contains(name)){
                continue;
            }
            // Each line reads name : count ; followed by a newline, for example 维度成员 : 8 ;.
            sb.append(name).append(" : ").append(entry.getValue()).append(" ;").append("\n");
        }

        // isAdd picks which text field receives the summary.
        if(isAdd){
            getModel().setValue("addtext", sb.toString());
        }else {
            getModel().setValue("updatetext", sb.toString());
        }
    }

    private List<String> getDimList(){
        return Arrays.asList(dims);
    }
}
