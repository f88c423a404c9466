/*
 * Scenario dimension member node that extends the shared tree node base with three plain string
 * attributes: a change type, a history-record flag and a data type. The no-argument constructor
 * builds a bare node, while the other passes the model and dimension to the base.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ScenarioMemTree extends AbstractDimensionMemTree {

    private static final long serialVersionUID = 1L;

    /**
     * Each of these strings stays null until its setter is called.
     */
    private String dchangetype;

    private String enablehisrec;

    private String datatype;

    public String getDchangetype() {
        return dchangetype;
    }

    public void setDchangetype(String dchangetype) {
        this.dchangetype = dchangetype;
    }

    public String getEnablehisrec() {
        return enablehisrec;
    }

    public void setEnablehisrec(String enablehisrec) {
        this.enablehisrec = enablehisrec;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public ScenarioMemTree() {

    }

    public ScenarioMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }
}
