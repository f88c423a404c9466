/*
 * Shows a dialog that lets the user set, for each editable column of an apply template, whether it
 * is hidden and whether it is frozen, and saves those settings. The column list arrives as JSON in
 * the "editableColumn" show parameter. Any saved format for the template can only hide or freeze
 * those columns further before they are loaded into the entry grid. Freeze edits are kept
 * contiguous from the first row, and the OK button hands the whole entry to
 * BgUserTemplateFormatService with the model and template ids, then closes.
 */
package kd.epm.eb.formplugin.applybill;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.applytemplatecolumn.FormatColumn;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.applybill.util.BgUserTemplateFormatService;

/**
 * 申请模板选择列格式插件
 */
public class BgUserTemplateFormatPlugin extends AbstractFormPlugin{

    private static final Log log = LogFactory.getLog(BgUserTemplateFormatPlugin.class);

    private static final String  BTN_OK = "btn_ok";
    private static final String  ENTRYENTITY="entryentity";
    private static final String  FREEZE="freeze";
    private static final String COLUMNNAME="columnname";
    private static final String COLUMNKEY="columnkey";
    private static final String HIDE="hide";
    @Override
    public void afterCreateNewData(EventObject e) {
        fillEntryData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key decides the action; only BTN_OK is registered in registerListener, so other keys
        // fall through with no effect.
        String key =((Button)evt.getSource()).getKey();
        switch (key){
            case BTN_OK:
                save();
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String itemName = e.getProperty().getName();
        if(FREEZE.equals(itemName)){
            // Only the first change record is used, so a batch change to several freeze cells
            // applies the rule for the first one only.
            checkFreezeRule(e.getChangeSet()[0]);
        }
    }

    /**
     * 冻结规则：冻结某列时其前面的列一并冻结，取消冻结时其后面的列一并取消冻结
     * @param changeData 冻结字段的变更数据
     */
    private void checkFreezeRule(ChangeData changeData){
        Boolean  newValue = (Boolean) changeData.getNewValue();
        // The cascading writes happen in init mode, which is why the grid is refreshed explicitly
        // afterwards in updateViewAndRecoverSelectRows.
        getModel().beginInit();
        int curIdx = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        if(newValue){
            // Freezing keeps frozen columns as a prefix: with five rows, freezing row 2 also
            // freezes rows 1 and 0.
            for(int i= curIdx - 1; i>=0; i--){
                getModel().setValue(FREEZE, newValue, i);
            }
        }
        else{
            // Unfreezing cuts the prefix: with five rows, unfreezing row 2 also unfreezes rows 3
            // and 4.
            for(int i= curIdx + 1; i< getModel().getEntryRowCount(ENTRYENTITY); i++){
                getModel().setValue(FREEZE, newValue, i);
            }
        }
        getModel().endInit();
        updateViewAndRecoverSelectRows();
    }

    private void fillEntryData(){
        List<FormatColumn> editableColumn = getEditableColumn();
        int size = editableColumn.size();
        getModel().beginInit();
        // Rows are created in one batch, and the returned indexes are used to fill them in the
        // same order as the column list.
        int []cloIndex = getModel().batchCreateNewEntryRow(ENTRYENTITY, size);
        getModel().endInit();
        for (int i = 0; i < size; i++) {
            int index = cloIndex[i];
            getModel().setValue(COLUMNNAME, editableColumn.get(i).getTitle(), index);
            // The grid stores "hide", so the column's visible flag is inverted here.
            getModel().setValue(HIDE, !editableColumn.get(i).isVisible(), index);
            getModel().setValue(FREEZE, editableColumn.get(i).isFreeze(), index);
            getModel().setValue(COLUMNKEY, editableColumn.get(i).getKey(), index);
        }
        getView().updateView(ENTRYENTITY);
    }

    private Long getModelId(){
        // The bill's own model value is preferred; a null or 0 falls back to the "modelId" show
        // parameter, and only a missing parameter raises the error.
        Long modelId = IDUtils.toLong(getModel().getValue("model"));
        if(modelId == null || modelId == 0){
            modelId =IDUtils.toLong( getView().getFormShowParameter().getCustomParam("modelId"));
            if(modelId == null){
                throw new KDBizException( ResManager.loadKDString("获取体系信息失败","BgUserTemplateFormatPlugin_1","epm-eb-formplugin",  new Object[0]));
            }
        }
        return modelId;
    }

    private List<FormatColumn> getEditableColumn(){
        String editableColumn = (String)getView().getFormShowParameter().getCustomParam("editableColumn");
        if(editableColumn != null){
            // Overlays the template's saved format on the passed columns. A saved hidden column
            // becomes hidden, and a saved frozen column becomes frozen. The overlay never makes a
            // column visible or unfrozen again, and columns with no saved entry keep their passed
            // flags.
            List<FormatColumn> columns = JSONObject.parseObject(editableColumn, new TypeReference<List<FormatColumn>>() {
            });
            Long templateId =IDUtils.toLong( getView().getFormShowParameter().getCustomParam("templateId"));
            Long modelId =  IDUtils.toLong(getView().getFormShowParameter().getCustomParam("modelId"));
            Map<String, FormatColumn> templateColumnsFormat = BgUserTemplateFormatService.getInstance().getSingleTemplateColumnsFormat(templateId, modelId);
            for(FormatColumn column :columns){
                if(templateColumnsFormat.get(column.getKey()) != null){
                    if(!templateColumnsFormat.get(column.getKey()).isVisible()){
                        column.setVisible(false);
                    }
                    if(templateColumnsFormat.get(column.getKey()).isFreeze()){
                        column.setFreeze(true);
                    }
                }
            }
            return columns;
        }
        else{
            // Without the parameter the grid is left empty.
            return  new ArrayList<>();
        }
    }

    private void save(){
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ENTRYENTITY);
        Long templateId =IDUtils.toLong( getView().getFormShowParameter().getCustomParam("templateId"));
        BgUserTemplateFormatService.getInstance().saveFormat(dynamicObjects, getModelId(), templateId);
        getView().close();
    }

    private void updateViewAndRecoverSelectRows(){
        EntryGrid grid = (EntryGrid)getView().getControl(ENTRYENTITY);
        // The selection is read before the refresh and reselected afterwards, with focus on the
        // first selected row.
        int[] selectRows = grid.getSelectRows();
        getView().updateView();
        if (selectRows != null && selectRows.length > 0) {
            grid.selectRows(selectRows, selectRows[0]);
        }
    }

}
