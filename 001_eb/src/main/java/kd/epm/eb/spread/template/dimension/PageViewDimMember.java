package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;

/**
 * The member a report shows for a page (or hidden view point) dimension: the one the user picked on the page
 * view panel, or the template's default.
 */
public class PageViewDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The dimension number is kept with the member, so the object stands on its own without its
     * dimension.
     */
    private String dimNumber;
    private Long id;
    private String number;
    private String name;
    private boolean isleaf;

    public PageViewDimMember() {
    }

    /**
     * Arguments run dimNumber, id, number, name, leaf. Number comes before name here, unlike in
     * DefaultDimMember.
     */
    public PageViewDimMember(String dimNumber, Long id, String number, String name, boolean isleaf) {
        this.dimNumber = dimNumber;
        this.id = id;
        this.number = number;
        this.name = name;
        this.isleaf = isleaf;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Because the getter is named isIsleaf, bean readers see the property as "isleaf", matching
     * setIsleaf.
     */
    public boolean isIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }
}
