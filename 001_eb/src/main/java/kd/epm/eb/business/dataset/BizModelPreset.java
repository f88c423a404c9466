/*
 * Looks up business models in eb_businessmodel by number, returning id, number, name and model.
 */
package kd.epm.eb.business.dataset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系预置的业务模型（eb_businessmodel）：预置业务模型以体系 id 作编码。
 */
public class BizModelPreset {

    /**
     * Entity queried by queryByNumber.
     */
    public static final String ENTITY_NAME = "eb_businessmodel";

    /**
     * Only static members, so the class is never instantiated.
     */
    private BizModelPreset() {
    }

    /**
     * 按编码查询业务模型（id、编码、名称、体系），没有时返回 null。
     */
    public static DynamicObject queryByNumber(String number) {
        return QueryServiceHelper.queryOne(ENTITY_NAME, "id,number,name,model",
                new QFilter[]{new QFilter("number", "=", number)});
    }
}
