/*
 * Holds one dimension member as four separate values: its long id, its number, a scope string and
 * the number of the dimension it belongs to. DataIntegrationQuery carries a list of these; every
 * field stays null until its setter is called, with no checks or conversion.
 */
package kd.epm.eb.business.dataintegration.entity;

public class DataIntegrationMemberPojo {

    private Long memberIdLong;

    private String memberNumberString;

    private String scopeString;

    private String dimensionNumberString;

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public void setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
    }

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public void setMemberNumberString(String memberNumberString) {
        this.memberNumberString = memberNumberString;
    }

    public String getScopeString() {
        return scopeString;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }
}
