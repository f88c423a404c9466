/*
 * Two decomposition scheme kinds, TARGET with code "1" and ADJUST with code "2".
 */
package kd.epm.eb.business.decompose.entity;

/**
 * 指标分解方案的分类
 */
public enum SchemeType {

    /**
     * 指标分解
     */
    TARGET("1"),

    /**
     * 调整分解
     */
    ADJUST("2");

    private String value;

    SchemeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
