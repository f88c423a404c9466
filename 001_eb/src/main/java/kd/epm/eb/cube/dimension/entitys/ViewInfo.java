/*
 * Copies a dimension-view or data-set row's id, number and name into final fields at construction,
 * so each ViewInfo is a fixed, serializable snapshot of that row.
 */
package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/** A dimension view (eb_dimensionview) or data set (eb_dataset): id, number and name. */
public class ViewInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;

    public ViewInfo(DynamicObject row) {
        this.id = row.getLong("id");
        this.number = row.getString("number");
        this.name = row.getString("name");
    }

    /**
     * Boxes the primitive id, so the result is never null.
     */
    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
