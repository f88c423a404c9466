/*
 * Creates a new data package of the given member entity type and fills the parts every new
 * dimension member shares: model and dimension references, plus creator and modifier stamps. The
 * single shared instance has no state.
 */
package kd.epm.eb.business.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 新增维度成员的公共部分
 */
public class MemberAddServiceHelper {

    private static final MemberAddServiceHelper INSTANCE = new MemberAddServiceHelper();

    private MemberAddServiceHelper() {
    }

    public static MemberAddServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 新建成员对象并填好所属体系、维度、创建/修改人和时间；编码、名称、上级等由调用方填。
     */
    public DynamicObject createCommonMemberObject(long modelId, long dimensionId, String entityName) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entityName);
        // Model and dimension are loaded from the cache by id, and the loaded objects are stored
        // as references.
        member.set("model", BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model"));
        member.set("dimension", BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "epm_dimension"));
        // The same user and the same instant go into both the create and modify stamps, so a new
        // member's two stamps match.
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        member.set("creator", userId);
        member.set("createtime", now);
        member.set("modifier", userId);
        member.set("modifytime", now);
        return member;
    }
}
