package kd.epm.eb.formplugin.rulebatch;

/**
 * Callers store these values by name in OpenRuleBatchPojo.typeString, so renaming a constant
 * changes that stored string.
 */
public enum OpenRuleBatchPojoTypeEnum {
    /**
     * 打开方式 新增
     */
    NEW,
    /**
     * 打开方式 复制
     */
    COPY,
    /**
     * 打开方式 查看
     */
    OPEN;
}
