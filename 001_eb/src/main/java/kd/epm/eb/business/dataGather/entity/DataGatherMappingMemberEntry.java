/*
 * Plain mutable holder for one member row of a subject and matching-rule mapping: a business
 * member given by ID, number and name, a second business member held in the Ext fields, the
 * dimension member it maps to, a scope value and an enable flag. It has no logic; every getter
 * returns its field and every setter overwrites it.
 */
package kd.epm.eb.business.dataGather.entity;

/**
 * 科目及匹配规则映射表设计-科目及匹配规则映射成员分录实体
 */
public class DataGatherMappingMemberEntry {

    /**
     * All fields are package-private, so classes in this package can read or write them without
     * the accessors. Every field is a boxed type and stays null until set.
     */
    String businessBaseData; //业务分录类型
    Long businessMemberID;
    String businessMemberNumber;
    String businessMemberName;
    /**
     * Scope is an Integer with no range check here; null means it was never set.
     */
    Integer scope;
    /**
     * The Ext trio holds the same kind of ID, number and name as the business member above, but is
     * stored separately. Nothing in this class ties the two sets together.
     */
    Long businessMemberIDExt;
    String businessMemberNumberExt;
    String businessMemberNameExt;
    /**
     * The target dimension member is kept as ID, number and name, and this class does not keep the
     * three consistent with each other.
     */
    Long dimMemberID;
    String dimMemberNumber;
    String dimMemberName;
    /**
     * A Boolean, not boolean, so code that reads it into a primitive must handle null, which
     * unboxing would turn into a NullPointerException.
     */
    Boolean enable;

    public String getBusinessBaseData() {
        return this.businessBaseData;
    }

    public void setBusinessBaseData(String businessBaseData){
        this.businessBaseData = businessBaseData;
    }

    public Long getBusinessMemberID() {
        return this.businessMemberID;
    }

    public void setBusinessMemberID(Long businessMemberID){
        this.businessMemberID = businessMemberID;
    }

    public String getBusinessMemberNumber() {
        return this.businessMemberNumber;
    }

    public void setBusinessMemberNumber(String businessMemberNumber){
        this.businessMemberNumber = businessMemberNumber;
    }

    public String getBusinessMemberName() {
        return this.businessMemberName;
    }

    public void setBusinessMemberName(String businessMemberName){
        this.businessMemberName = businessMemberName;
    }

    public Integer getScope() {
        return this.scope;
    }

    public void setScope(Integer scope){
        this.scope = scope;
    }

    public Long getBusinessMemberIDExt() {
        return this.businessMemberIDExt;
    }

    public void setBusinessMemberIDExt(Long businessMemberIDExt){
        this.businessMemberIDExt = businessMemberIDExt;
    }

    public String getBusinessMemberNumberExt() {
        return this.businessMemberNumberExt;
    }

    public void setBusinessMemberNumberExt(String businessMemberNumberExt){
        this.businessMemberNumberExt = businessMemberNumberExt;
    }

    public String getBusinessMemberNameExt() {
        return this.businessMemberNameExt;
    }

    public void setBusinessMemberNameExt(String businessMemberNameExt){
        this.businessMemberNameExt = businessMemberNameExt;
    }

    public Long getDimMemberID() {
        return this.dimMemberID;
    }

    public void setDimMemberID(Long dimMemberID){
        this.dimMemberID = dimMemberID;
    }

    public String getDimMemberNumber() {
        return this.dimMemberNumber;
    }

    public void setDimMemberNumber(String dimMemberNumber){
        this.dimMemberNumber = dimMemberNumber;
    }

    public String getDimMemberName() {
        return this.dimMemberName;
    }

    public void setDimMemberName(String dimMemberName){
        this.dimMemberName = dimMemberName;
    }

    public Boolean getEnable() {
        return this.enable;
    }

    public void setEnable(Boolean enable){
        this.enable = enable;
    }
}
