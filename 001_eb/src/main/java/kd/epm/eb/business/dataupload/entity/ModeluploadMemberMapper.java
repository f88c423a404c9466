/*
 * Row of a member mapping: an id, the entry id it belongs to, a source member's name and number, a
 * target member's name and number, and a state flag.
 */
package kd.epm.eb.business.dataupload.entity;

public class ModeluploadMemberMapper {

    /**
     * Boxed Long ids start null; no constructor sets any field, so every value arrives through the
     * setters.
     */
    private Long      id;

    private Long      entryId;

    private String    srcmembername;

    private String    srcmembernumber;

    private String    tarmembername;

    private String    tarmembernumber;

    /**
     * Boxed Boolean, so it can be null as well as true or false; it stays null until setState is
     * called, and unboxing a null getState result into a boolean throws NullPointerException.
     */
    private Boolean   state;

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return this.entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getSrcmembername() {
        return this.srcmembername;
    }

    public void setSrcmembername(String srcmembername) {
        this.srcmembername = srcmembername;
    }

    public String getSrcmembernumber() {
        return this.srcmembernumber;
    }

    public void setSrcmembernumber(String srcmembernumber) {
        this.srcmembernumber = srcmembernumber;
    }

    public String getTarmembername() {
        return this.tarmembername;
    }

    public void setTarmembername(String tarmembername) {
        this.tarmembername = tarmembername;
    }

    public String getTarmembernumber() {
        return this.tarmembernumber;
    }

    public void setTarmembernumber(String tarmembernumber) {
        this.tarmembernumber = tarmembernumber;
    }

    public Boolean getState() {
        return this.state;
    }

    public void setState(Boolean state) {
        this.state = state;
    }

}
