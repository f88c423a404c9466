/*
 * Creates a model permission record for a model with the current user's name and a single bos_user
 * entry for the current user id at seq 1, then writes it directly with BusinessDataWriter.save.
 */
package kd.epm.eb.model.serviceHelper;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

public class InitModelServiceHelper {

    /**
     * 设置模型默认权限
     *
     * @param model
     */
    public static void preSetModelPerm(DynamicObject model) {
        RequestContext requestContext = RequestContext.get();
        DynamicObject modelPerm = BusinessDataServiceHelper.newDynamicObject("epm_modelperm");
        modelPerm.set("model", model);
        modelPerm.set("username", requestContext.getUserName());
        DimensionServiceHelper.initCommonDyObject(modelPerm);
        DynamicObject entry = modelPerm.getDynamicObjectCollection("modelpermentry").addNew();
        entry.set("etype", "bos_user");
        // A new bos_user object carrying only the id serves as the reference value for the entry.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", UserUtils.getUserId());
        entry.set("eusers", user);
        entry.set("seq", 1);
        BusinessDataWriter.save(modelPerm.getDynamicObjectType(), new Object[]{modelPerm});
    }
}
