/*
 * Carries one permission record: a model id, a business scope id, a user id, an int permission
 * type, and a dimension and member held as strings. Each field is a plain mutable property with no
 * checks on any value.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelPermissionEntity {

    /**
     * 模型ID
     */
    private Long modelId;

    /**业务场景id*/
    private Long bizScopeId;

    /**user或者role的id*/
    private Long userid;

    /**主体权限的类型*/
    private int permissionType;

    /**维度*/
    private String dimension;

    /**成员*/
    private String member;

    /**
     * Returns null until setUserid or the full constructor stores a value, because the field is a
     * boxed Long.
     */
    public Long getUserid() {
        return userid;
    }

    public void setUserid(Long userid) {
        this.userid = userid;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizScopeId() {
        return bizScopeId;
    }

    public void setBizScopeId(Long bizScopeId) {
        this.bizScopeId = bizScopeId;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    /**
     * The field is a primitive int, so this reads 0 when never set, and an unset type cannot be
     * told apart from a stored 0.
     */
    public int getPermissionType() {
        return permissionType;
    }

    public void setPermissionType(int permissionType) {
        this.permissionType = permissionType;
    }

    /**
     * Leaves modelId, bizScopeId, userid, dimension and member null and permissionType 0 until the
     * setters run.
     */
    public ExcelPermissionEntity() {
    }


    public ExcelPermissionEntity(Long modelId, Long bizScopeId,
                                 String dimension, String member,
                                 long userid, int permissionType, long userId) {
        this.modelId = modelId;
        this.bizScopeId = bizScopeId;
        this.dimension = dimension;
        this.member = member;
        this.userid = userid;
        this.permissionType = permissionType;
        this.userid = userId;
    }
}
