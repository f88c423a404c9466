/*
 * Specializes the generic data-model import for main/sub models. Saving is handed to a new
 * DMMainSubImportDetail on each call. The import's user id and display name come from the target
 * admin held in the main-sub parameters. The base model-permission change is skipped during
 * distribution sync.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportMain;

public class DMMainSubImportMain extends DataModelImportMain{



    @Override
    protected DataModelImportResult save(DataModelImportParam importParam) {
        // A null parameter gives a null result. Otherwise each call builds its own
        // DMMainSubImportDetail, so this object keeps no import state between calls.
        if (importParam == null) {
            return null;
        }
        DMMainSubImportDetail DMImport = new DMMainSubImportDetail();
        return DMImport.importDataLoop(importParam);
    }

    @Override
    protected Long getUserId(DataModelImportParam importParam) {
        return importParam.getMainSubImportParam().getToMainSubModelAdmin();
    }


    @Override
    protected String getUserName(DataModelImportParam importParam) {
        Long userId = importParam.getMainSubImportParam().getToMainSubModelAdmin();

        QFBuilder qb = new QFBuilder();
        qb.add("id", "=", userId);
        // Loads the admin's row from bos_user by id and returns an empty string when no row
        // matches.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bos_user", "id,name ", qb.toArray());
        if (dy == null) {
            return "";
        }
        return dy.getString("name");
    }


    /**
     * 变更模型管理员
     */
    @Override
    protected void changeModelPerm(DataModelImportParam importParam) {
        //分配同步时不变更
        if(!importParam.getMainSubImportParam().getSubSync()) {
            super.changeModelPerm(importParam);
        }
    }

}
