/*
 * Serializable holder for one dimension's settings on an apply template: dimension id and number,
 * use type, the owning template's id and number, and a table-config id, each exposed through a
 * getter and a setter.
 */
package kd.epm.eb.common.applyTemplate.entity;

import java.io.Serializable;

public class ApplyTemplateDimCfgEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimid;
    /**
     * ExcelHelper.createImportTemplate keeps an entry only when this equals the business-plan
     * value of DimUseTypeEnum.
     */
    private String usetype;
    private Long applytemplateid;
    private String applytemplatenumber;
    /**
     * Written into the number column's header and used as the column title when epm_dimension
     * returns no name for dimid.
     */
    private String dimnum;
    private Long tablecfgid;

    public Long getDimid() {
        return dimid;
    }

    public void setDimid(Long dimid) {
        this.dimid = dimid;
    }

    public String getUsetype() {
        return usetype;
    }

    public void setUsetype(String usetype) {
        this.usetype = usetype;
    }

    public void setApplytemplateid(Long applytemplateid) {
        this.applytemplateid = applytemplateid;
    }

    public void setApplytemplatenumber(String applytemplatenumber) {
        this.applytemplatenumber = applytemplatenumber;
    }

    public String getDimnum() {
        return dimnum;
    }

    public void setDimnum(String dimnum) {
        this.dimnum = dimnum;
    }

    public Long getApplytemplateid() {
        return applytemplateid;
    }

    public String getApplytemplatenumber() {
        return applytemplatenumber;
    }

    public Long getTablecfgid() {
        return tablecfgid;
    }

    public void setTablecfgid(Long tablecfgid) {
        this.tablecfgid = tablecfgid;
    }
}
