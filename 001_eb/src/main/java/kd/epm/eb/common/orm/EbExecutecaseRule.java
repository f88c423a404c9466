package kd.epm.eb.common.orm;

import java.io.Serializable;

/**
 * A rule of an execution case, with the scope it runs on of table t_eb_executecaserule.
 * A column fX is held in the field X + its Java type (fnumber -> numberString), as OrmBuilder maps them.
 */
public class EbExecutecaseRule implements Serializable {

    /**
     * Fixed so that instances serialized before a change of fields still deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Table of these fields. entryidLong is column fentryid, bizruleidLong is fbizruleid and
     * scopeString is fscope.
     */
    public static final String TABLE_NAME = "t_eb_executecaserule";

    private Long entryidLong;
    private Long idLong;
    private Long bizruleidLong;
    private String scopeString;

    public Long getEntryidLong() {
        return entryidLong;
    }

    public void setEntryidLong(Long entryidLong) {
        this.entryidLong = entryidLong;
    }

    public Long getIdLong() {
        return idLong;
    }

    public void setIdLong(Long idLong) {
        this.idLong = idLong;
    }

    public Long getBizruleidLong() {
        return bizruleidLong;
    }

    public void setBizruleidLong(Long bizruleidLong) {
        this.bizruleidLong = bizruleidLong;
    }

    public String getScopeString() {
        return scopeString;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }
}
