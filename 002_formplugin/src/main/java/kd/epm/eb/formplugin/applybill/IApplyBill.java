/*
 * Defines the contract that apply-bill form plugins implement. The view, bill type and number,
 * column-to-dimension mapping and save logic are abstract. The data model, page cache and
 * attachment panel default to lookups on that view, and the bill id is read from the model's "id"
 * value. Hooks for column edits, attachments, central-approval info and logging default to doing
 * nothing or returning null or empty values.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 申报单特征方法
 */
public interface IApplyBill {

    IFormView getView();

    default IDataModel getDataModel(){
        return this.getView().getModel();
    }

    default IPageCache getCacheOfPage(){
        return this.getView().getPageCache();
    }

    /**
     * Returns 0 unless overridden, and getModelCacheHelper passes this id straight to
     * ModelCacheContext.
     */
    default Long getModelId(){
        return 0L;
    }

    String getBillType();

    String getBillNumber();

    Map<String,String> getColumnMapDimNum();

    default void afterModifColumnCellChange(String entityKey, Object newValue, Object oldValue, Long currentRowId, String columnKey, int rowIndex) {

    }

    /**
     * The default ignores the audit data and returns a new empty map.
     */
    default Map<String, Map<Long, Map<String, Object>>> getOrCacheColumnInitData(Map<String, Map<Long, Map<String, Object>>> auditData){
        return new HashMap<>(16);
    }

    void saveBillData(boolean isSubmit, String billNumber, BillVerifyResult verifyResult);

    default IModelCacheHelper getModelCacheHelper(){
        return ModelCacheContext.getOrCreate(this.getModelId());
    }

    default CentralAppShowInfo getCentralAppShowInfo(){
        return null;
    }

    default void saveAttachment(){

    }

    default AttachmentPanel getAttachmentPanel(){
        return this.getView().getControl("attachmentpanelap");
    }

    default Long getBillId(){
        return IDUtils.toLong(this.getView().getModel().getValue("id"));
    }

    default void deleteAttachment(){

    }

    default List<Map<String,Object>> getRemoveAttachmentList() {
        List<Map<String, Object>> removeAttachment = new ArrayList<>(16);
        // The page cache holds the removed attachments as a JSON list under "removeAttachments";
        // when it is absent an empty list is returned.
        String removeAttachments = this.getView().getPageCache().get("removeAttachments");
        if (StringUtils.isNotEmpty(removeAttachments)) {
            removeAttachment = SerializationUtils.fromJsonString(removeAttachments, List.class);
        }
        return removeAttachment;
    }

    default void setBillId(){

    }

    default Log getLog(){
        return null;
    }

    default Set<String> getLogSignsFromForm(){
        return null;
    }
}
