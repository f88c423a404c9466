/*
 * Mutable list-row holder with only an id, name, creator and creation date; unlike the full
 * scheme, its id is a primitive long, so an unset row reads 0.
 */
package kd.epm.eb.business.currencyConvert;

import java.util.Date;

/**
 * 折算方案列表项
 */
public class CurrencyConvertSchemeVo {

    private long id;
    private String name;
    private String creator;
    /**
     * The Date reference is stored and returned as is, so changes to it are shared with the
     * caller.
     */
    private Date createdate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }
}
