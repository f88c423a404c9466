package kd.epm.eb.common.membpermlog;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Writes the operation log of member permissions (entity eb_membpermlog): who did which operation on
 * which kind of permission of which model, control range, dimension and user, with a note.
 */
public class EbMembPermLogHelper {

    /**
     * The entity every log line is saved to.
     */
    static final String LOG_ENTITY = "eb_membpermlog";

    private EbMembPermLogHelper() {
    }

    /**
     * Adds one log line; an id of 0 stands for "not about one" (e.g. all users of the dimensions).
     */
    public static void addOpLog(Long modelId, Long bizCtrlRangeId, Long dimId, Long userId, MembPermType permType,
                                String opInfo, MembPermOpType opType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("model", modelId);
        log.set("bizctrlrange", bizCtrlRangeId);
        log.set("dimension", dimId);
        log.set("user", userId);
        // The constant's name is stored, not its label. Renaming a MembPermType constant changes
        // what new lines hold. A null permType throws here, before anything is saved.
        log.set("permtype", permType.name());
        log.set("optype", opType.name());
        log.set("opinfo", opInfo);
        // The operator is always the current user, whichever userId the line is about.
        log.set("operator", UserUtils.getUserId());
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
