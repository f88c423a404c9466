package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The members picked for one row or column dimension of a template, with whether the area floats
 * (rows added at run time), whether new members may be added there quickly, and the parent new
 * members get by default.
 */
public class RowColDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Final and never replaced: callers add members through getMembers, and the list is never
     * null.
     */
    private final List<IDimensionMember> members = new ArrayList<>();
    private boolean isFloat;
    private boolean quickAddNew;
    /**
     * Null until set. Nothing here ties it to isFloat or quickAddNew.
     */
    private IDimensionMember defaultParent;

    public List<IDimensionMember> getMembers() {
        return members;
    }

    public void setFloat(boolean isFloat) {
        this.isFloat = isFloat;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public void setDefaultParent(IDimensionMember defaultParent) {
        this.defaultParent = defaultParent;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    public IDimensionMember getDefaultParent() {
        return defaultParent;
    }
}
