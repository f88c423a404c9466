/*
 * Copies one member row into plain fields so it can be serialized with DimManagerInfo. The
 * no-argument constructor stands for no selection: id 0 and null texts.
 */
package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A dimension member row: id, number, name, long number, level, parent, source, sequence (dseq),
 * leaf flag, and whether it is a share member (a row of eb_dimsharemember).
 */
public class MemberInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private String longnumber;
    private int level;
    private long parentId;
    private String membersource;
    private int seq;
    private boolean leaf;
    private boolean shareMember;
    private long datasetId;

    /** No member: id 0, as the actions read "nothing selected". */
    public MemberInfo() {
    }

    public MemberInfo(DynamicObject member, boolean shareMember) {
        this.id = member.getLong("id");
        this.number = member.getString("number");
        this.name = member.getString("name");
        this.longnumber = member.getString("longnumber");
        this.level = member.getInt("level");
        this.parentId = member.getLong("parent");
        this.membersource = member.getString("membersource");
        // seq is read from the dseq column; setSeq is the only setter, so it is the one field
        // callers can change after construction.
        this.seq = member.getInt("dseq");
        this.leaf = member.getBoolean("isleaf");
        // Only rows queried with a dataset field, which DimManagerInfo adds for
        // epm_accountmembertree, carry one. Other rows, share members included, get 0, which
        // getDataset reads as no data set.
        this.datasetId = member.containsProperty("dataset") ? member.getLong("dataset") : 0L;
        this.shareMember = shareMember;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public int getLevel() {
        return level;
    }

    public long getParentId() {
        return parentId;
    }

    public String getMembersource() {
        return membersource;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public boolean isShareMember() {
        return shareMember;
    }

    /**
     * Package-private so that DimManagerInfo, in the same package, can resolve the data set.
     */
    long getDatasetId() {
        return datasetId;
    }
}
