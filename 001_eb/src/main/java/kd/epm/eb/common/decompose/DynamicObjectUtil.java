package kd.epm.eb.common.decompose;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分解任务保存前补齐创建人/修改人与时间。
 */
public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * For a new object: creator and modifier are the current user, both dates now.
     */
    public static void init4Update(DynamicObject obj) {
        Long userId = RequestContext.get().getCurrUserId();
        // A single Date, so createdate and modifydate are equal on a new object.
        Date now = new Date();
        obj.set("creater", userId);
        obj.set("createdate", now);
        obj.set("modifier", userId);
        obj.set("modifydate", now);
    }

    /**
     * For an object that is changed: modifier is the current user, modify date now.
     */
    public static void init2Update(DynamicObject obj) {
        // The creator and createdate are left as they are.
        obj.set("modifier", RequestContext.get().getCurrUserId());
        obj.set("modifydate", new Date());
    }
}
