package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.model.interfaces.IDimensionComponent;

/**
 * A dimension member as a preset tree writes it: its name, number, dimension and model, copied
 * into a new object of the dimension's member entity by {@link #initToDyna()}.
 */
public class DimensionMember implements IDimensionComponent {

    private static final long serialVersionUID = 1L;

    private String name;
    private String number;
    /** the dimension, a DynamicObject once the tree has converted it */
    private Object dimension;
    private DynamicObject model;

    public DimensionMember() {
        super();
    }

    /**
     * The member entity of the dimension (its membermodel).
     */
    @Override
    public String getDynaEntityname() {
        // Needs dimension to already be a DynamicObject. Any other type throws ClassCastException,
        // and null throws NullPointerException when getString is called.
        return ((DynamicObject) dimension).getString("membermodel");
    }

    @Override
    public String getDimensionNumber() {
        // Unlike getDynaEntityname, this returns "" instead of throwing while dimension is null or
        // not yet converted.
        return dimension instanceof DynamicObject ? ((DynamicObject) dimension).getString("number") : "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Object getDimension() {
        return dimension;
    }

    public void setDimension(Object dimension) {
        this.dimension = dimension;
    }

    public DynamicObject getModel() {
        return model;
    }

    public void setModel(DynamicObject model) {
        this.model = model;
    }
}
