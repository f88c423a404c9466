// Stand-in for the host platform: the metadata of an analysis data source: its columns and parent-child dimensions.
package kd.bos.entity.qing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QingMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<Field> columns = new ArrayList<>();
    private final List<ParentChildDimension> parentChildDimensions = new ArrayList<>();

    public void addColumn(Field field) {
        columns.add(field);
    }

    public List<Field> getColumns() {
        return columns;
    }

    public void addParentChildDimension(ParentChildDimension dimension) {
        parentChildDimensions.add(dimension);
    }

    public List<ParentChildDimension> getParentChildDimensions() {
        return parentChildDimensions;
    }
}
