/*
 * Singleton run after an import into a main/sub model. It copies the import's parent data onto the
 * target epm_model record: the level becomes one more than the parent's, and the parent number and
 * description are set. Each field is written only when the import parameters carry a value for it.
 * The record is saved only if at least one field changed. Nothing is written when the parameters
 * are absent, the import is not a main/sub one, the target id is missing, or the model does not
 * load.
 */
package kd.epm.eb.formplugin.sonmodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub.DMMainSubImportParam;

/**
 * 主子体系引入的收尾：把引入生成的子体系挂到主体系下（层级、上级体系编码、描述）。
 */
public class MainSubModelUtil {

    private static final MainSubModelUtil INSTANCE = new MainSubModelUtil();

    private MainSubModelUtil() {
    }

    public static MainSubModelUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 引入的目标体系记上主子关系：层级为上级层级加一，上级体系编码和描述按引入参数；
     * 同步引入（没有上级信息）时体系原有的这些值不变。
     */
    public void modifyMainModel(DataModelImportParam importParam) {
        DMMainSubImportParam mainSubParam = importParam.getMainSubImportParam();
        Long toModelId = importParam.getToModelID();
        if (mainSubParam == null || !mainSubParam.isMainSubModel() || IDUtils.isNull(toModelId)) {
            return;
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(toModelId, "epm_model");
        if (model == null) {
            return;
        }
        boolean changed = false;
        // A parent level of 0 or below leaves the stored level as it is; for example, a parent
        // level of 1 sets the target's level to 2.
        if (mainSubParam.getParentLevel() > 0) {
            model.set("level", mainSubParam.getParentLevel() + 1);
            changed = true;
        }
        if (StringUtils.isNotEmpty(mainSubParam.getParentNumber())) {
            model.set("parentnumber", mainSubParam.getParentNumber());
            changed = true;
        }
        if (StringUtils.isNotEmpty(mainSubParam.getDescription())) {
            model.set("description", mainSubParam.getDescription());
            changed = true;
        }
        // When no field was set, no update call is issued, so a record identical to what was
        // loaded is never written back.
        if (changed) {
            SaveServiceHelper.update(model);
        }
    }
}
