package kd.epm.eb.spread.template;

import kd.epm.eb.spread.template.dimension.IDimension;

/**
 * An entry of a template that is bound to one dimension (page, view point, row or column dimension entry).
 */
public interface IBaseEntry {

    /**
     * The bound dimension. Callers in the template model check it for null before use.
     */
    IDimension getDimension();

    void setDimension(IDimension dimension);
}
