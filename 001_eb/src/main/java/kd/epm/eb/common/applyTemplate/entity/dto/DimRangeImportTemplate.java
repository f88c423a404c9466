package kd.epm.eb.common.applyTemplate.entity.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DimRangeImportTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Map<String, String>> headerMapList;
    private Object maxCol; // TYPE? UNKNOWN
    private Object fileName; // TYPE? UNKNOWN

    public List<Map<String, String>> getHeaderMapList() {
        return headerMapList;
    }

    public Object getMaxCol() {
        return maxCol;
    }

    public Object getFileName() {
        return fileName;
    }
}
