/*
 * Lists the basedata columns of the adjust and decompose view, each with a column key, a Chinese
 * name localized on read, and its basedata entity; loadByKey maps a key back to its constant.
 */
package kd.epm.eb.common.decompose;

import kd.bos.dataentity.resource.ResManager;

/**
 * 调整分解界面上非维度的基础资料列：列标识、中文名和基础资料实体。
 */
public enum BasedataEnum {
    MODEL("model", "体系", "epm_model"),
    BUSINESSMODEL("businessmodel", "业务模型", "eb_businessmodel"),
    DATASET("dataset", "数据集", "eb_dataset"),
    USER("user", "修改人", "bos_user");

    private final String key;
    private final String cnName;
    private final String entityName;

    BasedataEnum(String key, String cnName, String entityName) {
        this.key = key;
        this.cnName = cnName;
        this.entityName = entityName;
    }

    public String getKey() {
        return key;
    }

    /**
     * The stored Chinese name is only the fallback text. The resource key is built from the column
     * key, so MODEL reads BasedataEnum_model from epm-eb-common.
     */
    public String getCnName() {
        return ResManager.loadKDString(cnName, "BasedataEnum_" + key, "epm-eb-common");
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * The column whose key equals the given one regardless of case, or null.
     */
    public static BasedataEnum loadByKey(String key) {
        for (BasedataEnum basedata : values()) {
            if (basedata.key.equalsIgnoreCase(key)) {
                return basedata;
            }
        }
        return null;
    }
}
