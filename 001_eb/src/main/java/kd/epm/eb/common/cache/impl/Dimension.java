package kd.epm.eb.common.cache.impl;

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
 * member entity (membermodel) on first use, and its views (eb_dimensionview).
 */
public class Dimension extends AbstractTree {

    private static final long serialVersionUID = 1L;

    /**
     * The member fields read for every dimension. The extra fields below start with a comma
     * because they are appended to this list.
     */
    private static final String MEMBER_FIELDS = "id,number,name,parent,longnumber,level,isleaf,aggoprt,dseq,disable,storagetype,membersource,simplename";
    private static final String METRIC_FIELDS = ",isagg,use,datatype";

    private Long modelId;
    private String memberModel;
    private boolean sysDimension;
    private String shortNumber;
    private String fieldMapped;

    /**
     * Views are not serialized. After deserialization this is null and views() reloads them. The
     * view member sets below are serialized.
     */
    private transient Map<Long, View> views;
    private final Map<Long, Set<Long>> viewMemberIds = new HashMap<>(4);

    public Dimension() {
    }

    public Dimension(Long modelId, Long id, String number, String name, String memberModel, boolean sysDimension) {
        this.modelId = modelId;
        setId(id);
        setNumber(number);
        setName(name);
        this.memberModel = memberModel;
        this.sysDimension = sysDimension;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * Whether the dimension is one of the model's preset dimensions (issysdimension).
     */
    public boolean isSysDimension() {
        return sysDimension;
    }

    /**
     * Same as {@link #isSysDimension()}: a preset dimension.
     */
    public boolean isPreset() {
        return sysDimension;
    }

    /**
     * The entity that holds the dimension's members.
     */
    public String getMemberModel() {
        return memberModel;
    }

    public String getShortNumber() {
        // A null or empty short number falls back to the matching preset dimension's short number.
        // A dimension that is not preset gets back the stored value unchanged.
        if (shortNumber == null || shortNumber.isEmpty()) {
            SysDimensionEnum sys = SysDimensionEnum.getEnumByNumber(getNumber());
            return sys == null ? shortNumber : sys.getShortNumber();
        }
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    /**
     * The number of the dimension's "none" member: its short number followed by None.
     */
    public String getNoneNumber() {
        // For example, the short number ABC gives ABCNone.
        return getShortNumber() + "None";
    }

    /**
     * The field a user-defined dimension is mapped to in the budget control tables (e.g. dim1).
     */
    public String getFieldMapped() {
        return fieldMapped;
    }

    void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }

    @Override
    protected List<Member> loadMembers() {
        List<Member> loaded = new ArrayList<>(64);
        // A dimension with no member entity has no members, and no query is run.
        if (memberModel == null || memberModel.isEmpty()) {
            return loaded;
        }
        boolean metric = SysDimensionEnum.Metric.getNumber().equals(getNumber());
        boolean account = SysDimensionEnum.Account.getNumber().equals(getNumber());
        boolean auditTrail = SysDimensionEnum.AuditTrail.getNumber().equals(getNumber());
        boolean entity = SysDimensionEnum.Entity.getNumber().equals(getNumber());
        // Each preset dimension reads its own extra fields: account adds dataset, audit trail adds
        // use, entity adds isinnerorg. Member reads only the fields present in the row, so a
        // missing one gets its default.
        String fields = MEMBER_FIELDS + (metric ? METRIC_FIELDS : "") + (account ? ",dataset" : "")
                + (auditTrail ? ",use" : "") + (entity ? ",isinnerorg" : "");
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", getId());
        // Rows come ordered by level, then dseq.
        for (DynamicObject row : QueryServiceHelper.query(memberModel, fields, filter.toArray(), "level,dseq")) {
            // Only account rows read the dataset, so datasetId stays null for other dimensions.
            Member member = Member.of(row, account);
            member.setDimension(this);
            if (metric) {
                member.setAgg(Member.boolValue(row, "isagg"));
                member.setUse(Member.stringValue(row, "use"));
                member.setDatatype(Member.stringValue(row, "datatype"));
            } else if (auditTrail) {
                member.setUse(Member.stringValue(row, "use"));
            } else if (entity) {
                // setPropertyValue drops null, so an entity member with no isinnerorg has no
                // entry.
                member.setPropertyValue("isinnerorg", Member.stringValue(row, "isinnerorg"));
            }
            loaded.add(member);
        }
        return loaded;
    }

    @Override
    public synchronized void clear() {
        super.clear();
        views = null;
        viewMemberIds.clear();
    }

    /**
     * The member with the given id. With a dimension view given (a non-zero viewId), the member
     * must also be one of that view's members (eb_viewmember); otherwise null.
     */
    public Member getMember(Long viewId, Long memberId) {
        if (memberId == null) {
            return null;
        }
        Member member = getMember(memberId);
        // A null or 0 viewId means no view: the member is returned without the view check.
        if (member == null || viewId == null || viewId == 0L) {
            return member;
        }
        // Each view's member ids are queried once and then kept until clear().
        return viewMemberIds(viewId).contains(memberId) ? member : null;
    }

    /**
     * The members with the given ids (those found), each held to the dimension view as
     * {@link #getMember(Long, Long)} is.
     */
    public List<Member> getMember(Long viewId, java.util.Set<Long> memberIds) {
        List<Member> members = new java.util.ArrayList<>(memberIds == null ? 0 : memberIds.size());
        if (memberIds != null) {
            for (Long memberId : memberIds) {
                Member member = getMember(viewId, memberId);
                if (member != null) {
                    members.add(member);
                }
            }
        }
        return members;
    }

    /**
     * The member with the given number, held to the dimension view as {@link #getMember(Long, Long)} is.
     */
    public Member getMember(Long viewId, String number) {
        Member member = number == null ? null : getMember(number);
        return member == null ? null : getMember(viewId, member.getId());
    }

    /**
     * Synchronized so that concurrent callers query one view only once. A 0 memberid on a row,
     * which marks an analyze member, is kept in the set as well.
     */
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
        // memberNumbers must not be null.
        List<Long> ids = new ArrayList<>(memberNumbers.size());
        for (Member member : getMembersByNumbers(memberNumbers)) {
            ids.add(member.getId());
        }
        return ids;
    }

    /**
     * Loaded once under the lock and kept until clear() or deserialization.
     */
    private synchronized Map<Long, View> views() {
        if (views == null) {
            Map<Long, View> loaded = new LinkedHashMap<>(4);
            QFilter filter = new QFilter("dimension", "=", getId());
            for (DynamicObject row : QueryServiceHelper.query("eb_dimensionview", "id,number,name,source", filter.toArray())) {
                long id = row.getLong("id");
                loaded.put(id, new View(this, id, row.getString("number"), row.getString("name"), Member.longValue(row, "source")));
            }
            views = loaded;
        }
        return views;
    }

    /**
     * The view of this dimension with the given id, or null.
     */
    public View getView(Long viewId) {
        return viewId == null ? null : views().get(viewId);
    }

    public List<View> getViews() {
        // A new list, so callers cannot change the cached views through it.
        return new ArrayList<>(views().values());
    }

    /**
     * The members of the given view, or of the dimension itself when no view is given.
     */
    public List<Member> getAllMembers(Long viewId) {
        // A viewId that is not one of this dimension's views also falls back to the dimension's
        // own members.
        View view = viewId == null || viewId == 0L ? null : getView(viewId);
        return view == null ? getAllMembers() : view.getAllMembers();
    }

    /**
     * The members that stand only in views of the dimension (analyze members), by number.
     */
    public List<Member> getViewMember() {
        // Keyed by number, so a number found in several views keeps the member from the first view
        // in load order.
        Map<String, Member> members = new LinkedHashMap<>(16);
        for (View view : views().values()) {
            for (Member member : view.getAllMembers()) {
                if (member.isAnalyzeMember()) {
                    members.putIfAbsent(member.getNumber(), member);
                }
            }
        }
        return new ArrayList<>(members.values());
    }

    /**
     * The account members of the dataset (members of other dimensions belong to every dataset).
     */
    public List<Member> getAllMembersByDataSetId(Long datasetId) {
        // Dimensions other than Account ignore datasetId. For Account, a null datasetId gives an
        // empty list.
        if (!SysDimensionEnum.Account.getNumber().equals(getNumber())) {
            return getAllMembers();
        }
        List<Member> members = new ArrayList<>(16);
        for (Member member : getAllMembers()) {
            if (datasetId != null && datasetId.equals(member.getDatasetId())) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * Whether custom properties are defined on the dimension (eb_customproperty).
     */
    public boolean hasCustomProperty() {
        // This queries the database on every call; the result is not cached.
        return QueryServiceHelper.exists("eb_customproperty", new QFilter("dimension", "=", getId()).toArray());
    }

    /**
     * Dimensions are ordered by dseq in the model; the seq is that order.
     */
    void setModelValues(String shortNumber, String fieldMapped, int seq) {
        // seq is the 0-based position in the model's dseq order, not the stored dseq.
        this.shortNumber = shortNumber;
        this.fieldMapped = fieldMapped;
        setSeq(seq);
    }
}
