package kd.epm.eb.business.adjust;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预算调整的公共方法
 */
public class AdjustHelper {

    private AdjustHelper() {
    }

    /**
     * 科目成员所属的数据集id，科目不存在时为 null
     */
    public static Long getDatasetId(Long accountId) {
        if (accountId == null) {
            return null;
        }
        DynamicObject account = QueryServiceHelper.queryOne("epm_accountmembertree", "id,dataset.id",
                new QFilter("id", "=", accountId).toArray());
        return account == null ? null : account.getLong("dataset.id");
    }
}
