/*
 * Describes which members of one dimension a query covers: the dimension number plus a member
 * list. The list is held either as the deprecated bare id list or as member objects carrying id,
 * number, scope and dimension number. The two lists are set independently, and each setter stores
 * the caller's list itself rather than a copy.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.List;

public class DataIntegrationQuery {

    private String dimNumber;

    @Deprecated
    private List<Long> memberIds;

    private List<DataIntegrationMemberPojo>  dataIntegrationMemberPojoList;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    @Deprecated
    public List<Long> getMemberIds() {
        return memberIds;
    }

    @Deprecated
    public void setMemberIds(List<Long> memberIds) {
        this.memberIds = memberIds;
    }

    public List<DataIntegrationMemberPojo> getDataIntegrationMemberPojoList() {
        return dataIntegrationMemberPojoList;
    }

    public void setDataIntegrationMemberPojoList(List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList) {
        this.dataIntegrationMemberPojoList = dataIntegrationMemberPojoList;
    }
}
