/*
 * Holds a dimension as a template stores it, through settable fields behind IDimension.
 * memberModel can be given only by the five-argument constructor or by setMemberModel, which the
 * interface lacks. The property entry list starts empty and is handed out as is, so callers fill
 * it in place.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;

public class DefaultDimension implements IDimension, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * A boxed Integer, so an unknown order stays null instead of 0.
     */
    private Integer dSeq;
    private String memberModel;
    private List<PropertyEntry> propertyEntries = new ArrayList<>(16);

    public DefaultDimension() {
    }

    /**
     * Passes a null memberModel, so dimensions built this way have none until setMemberModel is
     * called.
     */
    public DefaultDimension(Long id, String name, String number, Integer dSeq) {
        this(id, name, number, dSeq, null);
    }

    /**
     * Name comes before number in the argument list; the property entries are left as the empty
     * list.
     */
    public DefaultDimension(Long id, String name, String number, Integer dSeq, String memberModel) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.dSeq = dSeq;
        this.memberModel = memberModel;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Integer getDSeq() {
        return dSeq;
    }

    public void setDSeq(Integer dSeq) {
        this.dSeq = dSeq;
    }

    @Override
    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    @Override
    public List<PropertyEntry> getPropertyEntries() {
        return propertyEntries;
    }

    @Override
    public void setPropertyEntries(List<PropertyEntry> propertyEntries) {
        this.propertyEntries = propertyEntries;
    }
}
