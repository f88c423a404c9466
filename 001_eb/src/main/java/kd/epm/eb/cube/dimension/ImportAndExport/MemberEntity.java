/*
 * Holds one member while a dimension import builds its tree in memory. It keeps the number, name
 * and parent number read from a row, the links filled in as the tree is assembled, and extra
 * column values in data. Parent and children link both ways, and Java serialization follows such
 * cycles.
 */
package kd.epm.eb.cube.dimension.ImportAndExport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One member of a member import: an existing member (id set) or a row of the uploaded sheet
 * (rowIndex), with its place in the tree being built (parent, children, level, long number, dseq)
 * and the other properties read for it (data).
 */
public class MemberEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    /**
     * The parent as read by number, kept apart from the parent link, which is set once that member
     * is found.
     */
    private String parentnumber;
    private MemberEntity parent;
    /**
     * children and data are final, and their getters hand out the live collections, so callers add
     * to them directly.
     */
    private final List<MemberEntity> children = new ArrayList<>(16);
    private String longnumber;
    private int level;
    private int dseq;
    /**
     * Starts true; nothing in this class clears it when a child is added to children, so callers
     * must set it.
     */
    private boolean isleaf = true;
    private int rowIndex;
    private final Map<String, Object> data = new HashMap<>(16);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentnumber() {
        return parentnumber;
    }

    public void setParentnumber(String parentnumber) {
        this.parentnumber = parentnumber;
    }

    public MemberEntity getParent() {
        return parent;
    }

    public void setParent(MemberEntity parent) {
        this.parent = parent;
    }

    public List<MemberEntity> getChildren() {
        return children;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
