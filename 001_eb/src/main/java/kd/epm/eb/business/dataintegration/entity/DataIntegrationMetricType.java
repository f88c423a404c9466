/*
 * Two metric kinds, SINGLE and MUTIPLE, each carrying the lowercase code string that getCode
 * returns.
 */
package kd.epm.eb.business.dataintegration.entity;

public enum DataIntegrationMetricType {

    SINGLE("single"),
    MUTIPLE("mutiple");
    private String code;

    DataIntegrationMetricType(String  code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
