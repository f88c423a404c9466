// Stand-in for the host platform: a parent-child dimension of an analysis data source: the field of a member, the
// field of its parent, the field shown, the field sorted by, and whether the dimension must be used.
package kd.bos.entity.qing;

import java.io.Serializable;

public class ParentChildDimension implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Necessary {
        Indispensable, Dispensable
    }

    private final String key;
    private final String name;
    private final Field idField;
    private final Field parentIdField;
    private Necessary necessary = Necessary.Dispensable;
    private Field defaultDisplayName;
    private Field sortAccording;

    public ParentChildDimension(String key, String name, Field idField, Field parentIdField) {
        this.key = key;
        this.name = name;
        this.idField = idField;
        this.parentIdField = parentIdField;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Field getIdField() {
        return idField;
    }

    public Field getParentIdField() {
        return parentIdField;
    }

    public Necessary getNecessary() {
        return necessary;
    }

    public void setNecessary(Necessary necessary) {
        this.necessary = necessary;
    }

    public Field getDefaultDisplayName() {
        return defaultDisplayName;
    }

    public void setDefaultDisplayName(Field defaultDisplayName) {
        this.defaultDisplayName = defaultDisplayName;
    }

    public Field getSortAccording() {
        return sortAccording;
    }

    public void setSortAccording(Field sortAccording) {
        this.sortAccording = sortAccording;
    }
}
