/*
 * Adapts the generic import flow to main/sub models. It supplies a DMMainSubImportJsonService for
 * the JSON import and updates the main model through MainSubModelUtil just before the transaction
 * commits.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportDetail;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportJsonService;
import kd.epm.eb.formplugin.sonmodel.MainSubModelUtil;

public class DMMainSubImportDetail extends DataModelImportDetail {
    private static Log log = LogFactory.getLog(DataModelImportJsonService.class);

    @Override
    protected DMMainSubImportJsonService getImportJsonService(DataModelInnerParam innerParam){
        // A new service is bound to each innerParam passed in.
        return new DMMainSubImportJsonService(innerParam);
    }

    /**
     * 事务提交前的操作
     */
    @Override
    protected void beforeCommitTrans(DataModelImportParam importParam){
        //修改主模型
        MainSubModelUtil.getInstance().modifyMainModel(importParam);
    }
}
