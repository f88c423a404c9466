/*
 * Plain mutable holder for one selected dimension member's number, name and scope, all strings
 * that stay null until set; no validation or normalization happens here.
 */
package kd.epm.eb.business.qinganalysis.model;

/**
 * 已选的维度成员：编码、名称与范围
 */
public class DimMemberDto {

    private String number;
    private String name;
    private String scope;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
