/*
 * Keeps a template member as settable fields behind IDimensionMember, adding setters for type and
 * property values that the interface lacks, so only code holding this class can change them. It
 * defines no equals or hashCode, so two instances with the same id are still different objects in
 * lists and sets.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;

/**
 * A plain template member: a dimension member, a variable or a custom property value, told apart
 * by its type (a RangeF7PropertyCataEnum index).
 */
public class DefaultDimMember implements IDimensionMember, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * An int, so an unset scope reads as 0 rather than null.
     */
    private int scope;
    private boolean leaf;
    private String longNumber;
    private String type;
    /**
     * Starts empty, and getPropertyValueEntries returns this list itself, so callers fill it in
     * place.
     */
    private List<PropertyValueEntry> propertyValueEntries = new ArrayList<>(16);

    public DefaultDimMember() {
    }

    /**
     * Takes name before number, unlike the field order; leaf stays false, longNumber and type stay
     * null, and the property value list stays empty.
     */
    public DefaultDimMember(Long id, String name, String number, int scope) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.scope = scope;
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
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setScope(int scope) {
        this.scope = scope;
    }

    @Override
    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    @Override
    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getScope() {
        return scope;
    }

    @Override
    public boolean isLeaf() {
        return leaf;
    }

    @Override
    public String getLongNumber() {
        return longNumber;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public List<PropertyValueEntry> getPropertyValueEntries() {
        return propertyValueEntries;
    }

    public void setPropertyValueEntries(List<PropertyValueEntry> propertyValueEntries) {
        this.propertyValueEntries = propertyValueEntries;
    }
}
