/*
 * Filter on one target dimension: a dimension number plus the member numbers chosen for it, all
 * kept as strings.
 */
package kd.epm.eb.business.dataupload.entity;

import java.util.List;

//目标维度过滤对象
public class DimPage {

    //维度编码
    private String dimNumber;

    //已选择维度成员或多选成员
    private List<String> members;

    public DimPage() {
    }

    /**
     * The list is kept by reference, not copied, and stays null when the no-argument constructor
     * is used.
     */
    public DimPage(String dimNumber, List<String> members) {
        this.dimNumber = dimNumber;
        this.members = members;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }
}
