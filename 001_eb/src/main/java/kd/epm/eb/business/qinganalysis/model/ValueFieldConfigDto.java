/*
 * Describes one value field by key and name plus the dimension list used to fetch its data; the
 * list starts empty and is exposed directly, not copied.
 */
package kd.epm.eb.business.qinganalysis.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 数值字段配置：字段标识、显示名称，以及取数的维度成员。
 */
public class ValueFieldConfigDto {

    private String key;

    private String name;

    private List<DimensionDto> dims = new ArrayList<>(16);

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DimensionDto> getDims() {
        return dims;
    }

    public void setDims(List<DimensionDto> dims) {
        this.dims = dims;
    }

    public void addDim(DimensionDto dim) {
        // setDims(null) leaves dims null, so the list is recreated here before appending.
        if (dims == null) {
            dims = new ArrayList<>(16);
        }
        dims.add(dim);
    }
}
