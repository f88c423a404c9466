/*
 * Filter values carry the stored read flag through getIndex: "0" for unread and "1" for read.
 */
package kd.epm.eb.common.analysereport.constants;

/**
 * 分析报告的已读/未读筛选。
 */
public enum FilterEnum {
    /** 未读 */
    unRead("0"),
    /** 已读 */
    read("1");

    private final String index;

    FilterEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
