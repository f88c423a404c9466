/*
 * A plain serializable bean that carries one template-to-user grant row between layers. Each field
 * is a nullable wrapper or string, filled only through its setter, with no checks or derived
 * values.
 */
package kd.epm.eb.formplugin.templateperm.vo;

import java.io.Serializable;

/**
 * @Description 模板-用户授权记录（eb_templateuser_entity）的一行：预算模板（templatetype 0，templateid）
 * 或申请模板（templatetype 1，applytemplate）授予的用户/用户组名称
 */
public class TemplateUserVo implements Serializable {

    /**
     * A fixed serial version keeps earlier serialized copies readable while the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    private Long templateId;

    private Long applytemplate;

    /**
     * Held as a String, so callers compare the type as text, not as a number.
     */
    private String templatetype;

    private String userName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getApplytemplate() {
        return applytemplate;
    }

    public void setApplytemplate(Long applytemplate) {
        this.applytemplate = applytemplate;
    }

    public String getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(String templatetype) {
        this.templatetype = templatetype;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
