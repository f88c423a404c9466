package kd.epm.eb.common.cache.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * A cached dimension of a model (epm_dimension) with its members, read from the dimension's
 * member entity (membermodel) on first use.
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String MEMBER_FIELDS = "id,number,name,parent,longnumber,level,isleaf,aggoprt";
    private static final String METRIC_FIELDS = ",isagg,use";

    private final Long modelId;
    private final Long id;
    private final String number;
    private final String name;
    private final String memberModel;
    private final boolean sysDimension;

    private Map<Long, Member> members;
    private Map<String, Member> membersByNumber;
    private final Map<Long, Set<Long>> viewMemberIds = new HashMap<>(4);

    public Dimension(Long modelId, Long id, String number, String name, String memberModel, boolean sysDimension) {
        this.modelId = modelId;
        this.id = id;
        this.number = number;
        this.name = name;
        this.memberModel = memberModel;
        this.sysDimension = sysDimension;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * Whether the dimension is one of the model's preset dimensions (issysdimension).
     */
    public boolean isSysDimension() {
        return sysDimension;
    }

    private synchronized Map<Long, Member> members() {
        if (members == null) {
            Map<Long, Member> loaded = new LinkedHashMap<>(64);
            Map<String, Member> byNumber = new HashMap<>(64);
            if (memberModel != null && !memberModel.isEmpty()) {
                boolean metric = SysDimensionEnum.Metric.getNumber().equals(number);
                QFilter filter = new QFilter("model", "=", modelId);
                filter.and("dimension", "=", id);
                for (DynamicObject row : QueryServiceHelper.query(memberModel,
                        metric ? MEMBER_FIELDS + METRIC_FIELDS : MEMBER_FIELDS, filter.toArray(), "level,dseq")) {
                    Member member = new Member();
                    member.setId(row.getLong("id"));
                    member.setNumber(row.getString("number"));
                    member.setName(row.getString("name"));
                    member.setParentId(row.getLong("parent"));
                    member.setLongNumber(row.getString("longnumber"));
                    member.setLevel(row.getInt("level"));
                    member.setLeaf(row.getBoolean("isleaf"));
                    member.setAggType(row.getString("aggoprt"));
                    if (metric) {
                        member.setAgg(row.getBoolean("isagg"));
                        member.setUse(row.getString("use"));
                    }
                    loaded.put(member.getId(), member);
                    byNumber.put(member.getNumber(), member);
                }
            }
            members = loaded;
            membersByNumber = byNumber;
        }
        return members;
    }

    /**
     * The number of members of the dimension.
     */
    public int getMemberCount() {
        return members().size();
    }

    /**
     * The member with the given id. With a dimension view given (a non-zero viewId), the member
     * must also be one of that view's members (eb_viewmember); otherwise null.
     */
    public Member getMember(Long viewId, Long memberId) {
        if (memberId == null) {
            return null;
        }
        Member member = members().get(memberId);
        if (member == null || viewId == null || viewId == 0L) {
            return member;
        }
        return viewMemberIds(viewId).contains(memberId) ? member : null;
    }

    private synchronized Set<Long> viewMemberIds(Long viewId) {
        return viewMemberIds.computeIfAbsent(viewId, k -> {
            Set<Long> ids = new HashSet<>(64);
            QFilter filter = new QFilter("view", "=", k);
            for (DynamicObject row : QueryServiceHelper.query("eb_viewmember", "memberid", filter.toArray())) {
                ids.add(row.getLong("memberid"));
            }
            return ids;
        });
    }

    /**
     * The ids of the members with the given numbers, in the order of the numbers; numbers with no
     * member are left out.
     */
    public List<Long> getMemberId(Collection<String> memberNumbers) {
        members();
        List<Long> ids = new ArrayList<>(memberNumbers.size());
        for (String memberNumber : memberNumbers) {
            Member member = membersByNumber.get(memberNumber);
            if (member != null) {
                ids.add(member.getId());
            }
        }
        return ids;
    }
}
