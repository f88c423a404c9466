package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * A view of a dimension (eb_dimensionview): its own member tree (eb_viewmember). A view member
 * that stands for a member of the dimension (memberid) carries that member's id and values; one
 * that does not is an analyze member. An analyze view has a source: the view it was made from.
 */
public class View extends AbstractTree {

    private static final long serialVersionUID = 1L;

    /**
     * The dimensions that have no views: the preset ones but Entity.
     */
    public static final Set<String> NoViewDimNums;

    static {
        // Every preset dimension except Entity.
        Set<String> nums = new HashSet<>(16);
        for (SysDimensionEnum dim : SysDimensionEnum.values()) {
            if (dim != SysDimensionEnum.Entity) {
                nums.add(dim.getNumber());
            }
        }
        NoViewDimNums = Collections.unmodifiableSet(nums);
    }

    private Dimension dimension;
    private Long source;

    public View() {
    }

    public View(Dimension dimension, Long id, String number, String name, Long source) {
        this.dimension = dimension;
        setId(id);
        setNumber(number);
        setName(name);
        this.source = source;
    }

    public Dimension getDimension() {
        return dimension;
    }

    /**
     * The view this analyze view was made from; 0 or null for a base view.
     */
    public Long getSource() {
        return source;
    }

    public boolean isBaseView() {
        // A source of null or 0 marks a base view.
        return source == null || source == 0L;
    }

    @Override
    protected List<Member> loadMembers() {
        QFilter filter = new QFilter("view", "=", getId());
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_viewmember",
                "id,number,name,parent,longnumber,level,isleaf,aggoprt,dseq,memberid,storagetype,membersource",
                filter.toArray(), "level,dseq");
        // a view member carries the id of the dimension member it stands for: parents (view member
        // ids) are mapped to those ids
        Map<Long, Long> rowIdToMemberId = new HashMap<>(rows.size());
        List<Member> members = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Long memberId = Member.longValue(row, "memberid");
            // A memberid of 0, a missing dimension or an id the dimension lacks all make the row
            // an analyze member.
            Member base = dimension == null || memberId == 0L ? null : dimension.getMember(memberId);
            Member member;
            if (base != null) {
                // The dimension member's values are kept, but long number, level, order and parent
                // come from the view row.
                member = base.copyValues();
                member.setLongNumber(Member.stringValue(row, "longnumber"));
                member.setLevel(Member.intValue(row, "level"));
                member.setSeq(Member.intValue(row, "dseq"));
                member.setParentId(Member.longValue(row, "parent"));
            } else {
                member = Member.of(row, false);
                member.setDimension(dimension);
                member.setAnalyzeMember(true);
            }
            // Every member starts as a leaf. Copied members would otherwise carry the dimension's
            // leaf flag, and adding children clears the flag for parents.
            member.setLeaf(true);
            // A base member is keyed to the dimension member's id, while an analyze member keeps
            // its own view row id.
            rowIdToMemberId.put(row.getLong("id"), member.getId());
            members.add(member);
        }
        for (Member member : members) {
            // A second pass, so that every row's id is mapped before any parent is looked up. A
            // parent of 0, or one not among this view's rows, becomes 0, a root.
            member.setParentId(rowIdToMemberId.getOrDefault(member.getParentId(), 0L));
        }
        return members;
    }
}
