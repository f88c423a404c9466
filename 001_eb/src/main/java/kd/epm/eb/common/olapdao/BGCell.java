package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One cube cell: its member of each dimension (dimension number to member number) and its value,
 * with the time the value was last changed as the report knew it.
 */
public class BGCell implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> memberMap;
    private Object value;
    private Long updateTime;

    public BGCell() {
        // A fresh empty map, so a bare cell can be filled through getMemberMap.
        this(new HashMap<>(16));
    }

    public BGCell(Map<String, String> memberMap) {
        this(memberMap, null);
    }

    public BGCell(Map<String, String> memberMap, Object value) {
        // A null map is replaced by an empty one. setMemberMap does not do this and stores
        // whatever it is given.
        this.memberMap = memberMap == null ? new HashMap<>(16) : memberMap;
        this.value = value;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String, String> memberMap) {
        // The map is held as given, not copied.
        this.memberMap = memberMap;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * The cell's key over the dimensions: its members of them, in their order, joined by commas.
     */
    public String getKey(List<String> dimNumbers) {
        StringBuilder key = new StringBuilder();
        for (String dimNumber : dimNumbers) {
            // The comma goes only between members, so an empty dimension list gives "".
            if (key.length() > 0) {
                key.append(',');
            }
            // A dimension missing from the map adds "null". For example, dimensions [A, B] with
            // {A=x} give "x,null".
            key.append(memberMap.get(dimNumber));
        }
        return key.toString();
    }

    @Override
    public String toString() {
        return memberMap + "=" + value;
    }
}
