/*
 * Holds one member's detail row of a permission record: the main record's id, the detail row's own
 * id, the member, its permission byte and its position among the record's details. Every field
 * except id and memberId can be reset after construction.
 */
package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;

/**
 * One member's permission value (a bit set of DimMembPermType divNums) in a permission record.
 */
public class DimMembPermDetailRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the main record; null for a detail not yet tied to a saved main record, as in the
     * copies cloneObj makes.
     */
    private Long mainId;
    private Long id;
    private Long memberId;
    private byte permVal;
    private int seq;

    public DimMembPermDetailRecord(Long mainId, Long id, Long memberId, byte permVal, int seq) {
        this.mainId = mainId;
        this.id = id;
        this.memberId = memberId;
        this.permVal = permVal;
        this.seq = seq;
    }

    public Long getMainId() {
        return mainId;
    }

    public void setMainId(Long mainId) {
        this.mainId = mainId;
    }

    public Long getId() {
        return id;
    }

    /** The id of the detail (entry) row. */
    public Long getEntryId() {
        return id;
    }

    public Long getMemberId() {
        return memberId;
    }

    public byte getPermVal() {
        return permVal;
    }

    public void setPermVal(byte permVal) {
        this.permVal = permVal;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
