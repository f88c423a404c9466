// Stand-in for the host platform: what a filter container and its columns share: the values chosen in it.
package kd.bos.filter;

import java.io.Serializable;

import kd.bos.entity.filter.ControlFilters;

public class FilterContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private ControlFilters controlFilters = new ControlFilters();

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public void setControlFilters(ControlFilters controlFilters) {
        this.controlFilters = controlFilters;
    }
}
