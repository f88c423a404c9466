/*
 * Holds the status codes of a Qing analysis data source: SAVE maps to "1" and RELEASE to "2", read
 * through getValue.
 */
package kd.epm.eb.business.qinganalysis;

/**
 * 轻分析数据源常量
 */
public interface QingAnalysisDSConstants {

    /**
     * 状态枚举
     */
    enum Status {
        /**
         * 状态：保存、发布
         */
        SAVE("1"), RELEASE("2");

        String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

}
