/*
 * Serves a model's structure from memory. The model record is read once in the constructor, and
 * dimension lists and member lookups are answered from it and from its Dimension and View trees.
 * Dataset dimensions, a dataset's business model and a business model's views are queried on first
 * request per id and memoised in three maps that are only touched inside synchronized methods.
 * Member rates are queried on every call. Lookups by dimension number go through tree, which picks
 * a view's tree or falls back to the dimension's; with a null model they return empty lists or
 * null.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * The cached structure of one model, read from the entity store when made: the model record
 * (epm_model) and its dimensions (epm_dimension); members, views, business models (eb_businessmodel)
 * and datasets (eb_dataset) are read on first use.
 */
public class ModelCacheHelper implements IModelCacheHelper {

    /**
     * May be null; the dimension getters then give empty results or null instead of failing.
     */
    private final Model model;
    /**
     * Business model id to (dimension number to view id), in query row order.
     */
    private final Map<Long, Map<String, Long>> busModelViews = new HashMap<>(4);
    /**
     * computeIfAbsent stores nothing when the loader returns null, so a dataset without a business
     * model is queried again on each call.
     */
    private final Map<Long, Long> datasetBusModel = new HashMap<>(4);
    /**
     * Dataset id to its dimension ids; a null dataset is kept under 0L.
     */
    private final Map<Long, Set<Long>> datasetDimensions = new HashMap<>(4);

    /**
     * Queries epm_model once; a null id skips the query and passes null to Model.of.
     */
    public ModelCacheHelper(Long modelId) {
        DynamicObject row = modelId == null ? null
                : QueryServiceHelper.queryOne("epm_model", "id,number,name,reporttype,datasource,creator,level", new QFilter("id", "=", modelId).toArray());
        this.model = Model.of(row);
    }

    /**
     * Wraps a model that is already built, without any query.
     */
    public ModelCacheHelper(Model model) {
        this.model = model;
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public List<Dimension> getDimensionList() {
        return model == null ? Collections.emptyList() : model.getDimension();
    }

    @Override
    public Dimension getDimension(String number) {
        return model == null ? null : model.getDimension(number);
    }

    /**
     * A linear scan of the model's dimensions, matching with equals on the boxed id.
     */
    @Override
    public Dimension getDimension(Long dimensionId) {
        if (dimensionId == null) {
            return null;
        }
        for (Dimension dimension : getDimensionList()) {
            if (dimensionId.equals(dimension.getId())) {
                return dimension;
            }
        }
        return null;
    }

    /**
     * Builds a new map on every call, keyed in the order of getDimensionList.
     */
    @Override
    public Map<Long, Dimension> getDimensions() {
        Map<Long, Dimension> map = new LinkedHashMap<>(16);
        for (Dimension dimension : getDimensionList()) {
            map.put(dimension.getId(), dimension);
        }
        return map;
    }

    @Override
    public Map<String, Dimension> getDimensionMap() {
        Map<String, Dimension> map = new LinkedHashMap<>(16);
        for (Dimension dimension : getDimensionList()) {
            map.put(dimension.getNumber(), dimension);
        }
        return map;
    }

    /**
     * Keeps the model's dimension order and drops the dimensions that are not in the dataset.
     */
    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetId) {
        Set<Long> ids = datasetDimensionIds(datasetId);
        Map<String, Dimension> map = new LinkedHashMap<>(16);
        for (Dimension dimension : getDimensionList()) {
            if (ids.contains(dimension.getId())) {
                map.put(dimension.getNumber(), dimension);
            }
        }
        return map;
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        return new ArrayList<>(getDimensionMap(datasetId).values());
    }

    @Override
    public String[] getDimensionNums() {
        return model == null ? new String[0] : model.getDimensionNums();
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        return getDimensionMap(datasetId).keySet().toArray(new String[0]);
    }

    @Override
    public String[] getDimensionNumsByBusModel(Long busModelId) {
        List<Dimension> dimensions = getDimensionListByBusModel(busModelId);
        String[] nums = new String[dimensions.size()];
        for (int i = 0; i < nums.length; i++) {
            nums[i] = dimensions.get(i).getNumber();
        }
        return nums;
    }

    /**
     * A dimension counts if the business model has a view entry for its number, even when that
     * entry holds 0L (no view).
     */
    @Override
    public List<Dimension> getDimensionListByBusModel(Long busModelId) {
        Map<String, Long> views = getViewsByBusModel(busModelId);
        List<Dimension> dimensions = new ArrayList<>(views.size());
        for (Dimension dimension : getDimensionList()) {
            if (views.containsKey(dimension.getNumber())) {
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

    /**
     * The dimensions of a dataset (its entryentity.datasetdim); for a model of the old application,
     * whose dataset stands for the model, all the model's dimensions.
     */
    private synchronized Set<Long> datasetDimensionIds(Long datasetId) {
        // A null dataset is cached under 0L and queried with id 0; whatever the query gives is
        // memoised for the life of this cache.
        return datasetDimensions.computeIfAbsent(datasetId == null ? 0L : datasetId, k -> {
            Set<Long> ids = new HashSet<>(16);
            for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "entryentity.datasetdim",
                    new QFilter("id", "=", k).toArray())) {
                // The column may hold a referenced object or a raw id; both are reduced to a long.
                Object dim = row.get("entryentity.datasetdim");
                if (dim instanceof DynamicObject) {
                    dim = ((DynamicObject) dim).getPkValue();
                }
                if (dim != null) {
                    ids.add(((Number) dim).longValue());
                }
            }
            // When no dimension ids were read, the set holds every dimension of the model, so an
            // unlisted dataset behaves as the whole model.
            if (ids.isEmpty()) {
                for (Dimension dimension : getDimensionList()) {
                    ids.add(dimension.getId());
                }
            }
            return ids;
        });
    }

    @Override
    public synchronized Long getBusModelByDataSet(Long datasetId) {
        if (datasetId == null) {
            return null;
        }
        return datasetBusModel.computeIfAbsent(datasetId, k -> {
            DynamicObject row = QueryServiceHelper.queryOne("eb_dataset", "businessmodel", new QFilter("id", "=", k).toArray());
            if (row == null || row.get("businessmodel") == null) {
                return null;
            }
            Object value = row.get("businessmodel");
            // A referenced business model is reduced to its primary key, and a raw value to a
            // long.
            return value instanceof DynamicObject ? (Long) ((DynamicObject) value).getPkValue() : ((Number) value).longValue();
        });
    }

    @Override
    public synchronized Map<String, Long> getViewsByBusModel(Long busModelId) {
        // A null business model gives a fresh empty map that is not cached.
        if (busModelId == null) {
            return new HashMap<>(0);
        }
        Map<String, Long> views = busModelViews.computeIfAbsent(busModelId, k -> {
            Map<String, Long> loaded = new LinkedHashMap<>(16);
            for (DynamicObject row : QueryServiceHelper.query("eb_businessmodel", "viewentry.dimension.number,viewentry.view",
                    new QFilter("id", "=", k).toArray())) {
                String dimNumber = row.getString("viewentry.dimension.number");
                if (dimNumber != null) {
                    Object view = row.get("viewentry.view");
                    if (view instanceof DynamicObject) {
                        view = ((DynamicObject) view).getPkValue();
                    }
                    // Entries without a dimension number are skipped. A missing view is stored as
                    // 0L, which tree treats as the whole dimension. A later row for the same
                    // dimension overwrites an earlier one.
                    loaded.put(dimNumber, view == null ? 0L : ((Number) view).longValue());
                }
            }
            return loaded;
        });
        // Returns a copy, so callers cannot change the cache; getViewsByBusModelIncludeBase relies
        // on this because it rewrites the entries.
        return new LinkedHashMap<>(views);
    }

    @Override
    public Map<String, Long> getViewsByBusModelIncludeBase(Long busModelId) {
        Map<String, Long> views = getViewsByBusModel(busModelId);
        for (Map.Entry<String, Long> entry : views.entrySet()) {
            Dimension dimension = getDimension(entry.getKey());
            View view = dimension == null ? null : dimension.getView(entry.getValue());
            // Follows each analyze view's source until a base view is reached. For example,
            // analyze view A made from analyze view B, made from base view C, becomes B and then
            // C. If a source view is not found, the loop stops and the entry keeps that source id.
            while (view != null && !view.isBaseView()) {
                entry.setValue(view.getSource());
                view = dimension.getView(view.getSource());
            }
        }
        return views;
    }

    @Override
    public Map<String, Long> getViewsByDataSet(Long datasetId) {
        // A dataset without a business model gives an empty map.
        return getViewsByBusModel(getBusModelByDataSet(datasetId));
    }

    @Override
    public Map<String, Long> getViewsByDataSetIncludeBase(Long datasetId) {
        return getViewsByBusModelIncludeBase(getBusModelByDataSet(datasetId));
    }

    @Override
    public Long getViewByBusModelAndDimNumber(Long busModelId, String dimNumber) {
        return getViewsByBusModel(busModelId).get(dimNumber);
    }

    @Override
    public Long getViewByDataSetAndDimNumber(Long datasetId, String dimNumber) {
        return getViewsByDataSet(datasetId).get(dimNumber);
    }

    @Override
    public Long getAnalyzeMemberViewId(Long baseViewId, Member member) {
        if (member == null || member.getDimension() == null) {
            return null;
        }
        for (View view : member.getDimension().getViews()) {
            // Returns the first analyze view, in getViews order, that was made from baseViewId and
            // holds a member with this member's number.
            if (!view.isBaseView() && view.getSource().equals(baseViewId) && view.getMember(member.getNumber()) != null) {
                return view.getId();
            }
        }
        return null;
    }

    /**
     * The member tree of the view of the dimension, or the dimension's own tree when no view is given.
     */
    private AbstractTree tree(String dimNumber, Long viewId) {
        Dimension dimension = getDimension(dimNumber);
        if (dimension == null) {
            return null;
        }
        // 0L is the placeholder stored for a business model entry that has no view.
        if (viewId == null || viewId == 0L) {
            return dimension;
        }
        View view = dimension.getView(viewId);
        // An unknown view id falls back to the whole dimension tree without any error.
        return view == null ? dimension : view;
    }

    @Override
    public Member getMember(String dimNumber, String memberNumber) {
        AbstractTree tree = tree(dimNumber, null);
        return tree == null ? null : tree.getMember(memberNumber);
    }

    @Override
    public Member getMember(String dimNumber, Long memberId) {
        AbstractTree tree = tree(dimNumber, null);
        return tree == null ? null : tree.getMember(memberId);
    }

    @Override
    public Member getMember(String dimNumber, Object idOrNumber) {
        // Only a Number is treated as an id; a String such as "5" is looked up as the member
        // number "5", while the Integer 5 is looked up as id 5L.
        if (idOrNumber instanceof Number) {
            return getMember(dimNumber, Long.valueOf(((Number) idOrNumber).longValue()));
        }
        return idOrNumber == null ? null : getMember(dimNumber, idOrNumber.toString());
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String memberNumber) {
        AbstractTree tree = tree(dimNumber, viewId);
        return tree == null ? null : tree.getMember(memberNumber);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, Long memberId) {
        AbstractTree tree = tree(dimNumber, viewId);
        return tree == null ? null : tree.getMember(memberId);
    }

    @Override
    public List<Member> getMember(String dimNumber, String memberNumber, int range) {
        return getMember(dimNumber, null, memberNumber, range);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String memberNumber, int range) {
        AbstractTree tree = tree(dimNumber, viewId);
        Member member = tree == null ? null : tree.getMember(memberNumber);
        // An unknown dimension or member gives an empty list instead of null.
        return member == null ? new ArrayList<>(0) : rangeMembers(tree, member, range);
    }

    @Override
    public List<Member> getMemberSort(String dimNumber, String memberNumber, int range) {
        // Identical to getMember; the order comes from rangeMembers.
        return getMember(dimNumber, null, memberNumber, range);
    }

    @Override
    public List<Member> getMemberSort(String dimNumber, Long viewId, String memberNumber, int range) {
        return getMember(dimNumber, viewId, memberNumber, range);
    }

    /**
     * The members of the tree in the range (a RangeEnum index) of the member, in tree order.
     */
    public static List<Member> rangeMembers(AbstractTree tree, Member member, int range) {
        // Dispatches on the enum constant's name. An index that RangeEnum does not know, and any
        // name not listed below, falls to the default case, which returns only the member.
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(range);
        String name = rangeEnum == null ? "ONLY" : rangeEnum.name();
        List<Member> result = new ArrayList<>(16);
        switch (name) {
            case "ALL":
                result.addAll(member.getAllMembers());
                break;
            case "ALL_EXCLUDE":
                result.addAll(member.getChildren(true));
                break;
            case "DIRECTSUB":
                // DIRECTSUB puts the member first and then its direct children; DIRECTSUB_EXCLUDE
                // leaves the member out.
                result.add(member);
                result.addAll(member.getChildren());
                break;
            case "DIRECTSUB_EXCLUDE":
                result.addAll(member.getChildren());
                break;
            case "ALL_DETAIL":
            // ALL_DETAIL and ALL_DETAIL_INCLUDE give the same leaf list.
            case "ALL_DETAIL_INCLUDE":
                result.addAll(member.getLeaf());
                break;
            case "ALL_NOTDETAIL":
                for (Member m : member.getAllMembers()) {
                    if (!m.isLeaf()) {
                        result.add(m);
                    }
                }
                break;
            case "PEERS":
            case "PEERS_EXCLUDE":
                // A root member's peers are the tree's roots. Peers and levels are compared by
                // identity, so the member must be the instance held by this tree, or it will not
                // be excluded.
                List<Member> peers = member.getParent() == null ? tree.getRootMembers() : member.getParent().getChildren();
                for (Member m : peers) {
                    if (m != member || "PEERS".equals(name)) {
                        result.add(m);
                    }
                }
                break;
            case "ANCESTOR":
            case "ANCESTOR_EXCLUDE":
                List<Member> ancestors = new ArrayList<>(8);
                for (Member p = "ANCESTOR".equals(name) ? member : member.getParent(); p != null; p = p.getParent()) {
                    // Inserting at index 0 orders the result from the root down. For B under A
                    // under R, ANCESTOR gives [R, A, B] and ANCESTOR_EXCLUDE gives [R, A].
                    ancestors.add(0, p);
                }
                result.addAll(ancestors);
                break;
            case "LEVEL":
            case "LEVEL_EXCLUDE":
                // LEVEL scans every member of the tree and keeps those whose level equals the
                // member's.
                for (Member m : tree.getAllMembers()) {
                    if (m.getLevel() == member.getLevel() && (m != member || "LEVEL".equals(name))) {
                        result.add(m);
                    }
                }
                break;
            default:
                result.add(member);
        }
        return result;
    }

    @Override
    public List<Member> getMembers(String dimNumber) {
        AbstractTree tree = tree(dimNumber, null);
        return tree == null ? new ArrayList<>(0) : tree.getAllMembers();
    }

    @Override
    public List<Member> getMembers(String dimNumber, int level) {
        List<Member> members = new ArrayList<>(16);
        for (Member member : getMembers(dimNumber)) {
            // Filters the dimension's own tree, never a view's tree.
            if (member.getLevel() == level) {
                members.add(member);
            }
        }
        return members;
    }

    @Override
    public List<Member> getMembers(Long viewId, String dimNumber) {
        AbstractTree tree = tree(dimNumber, viewId);
        return tree == null ? new ArrayList<>(0) : tree.getAllMembers();
    }

    @Override
    public List<Member> getMembers(String dimNumber, Collection<String> memberNumbers) {
        return getMembers(dimNumber, null, memberNumbers);
    }

    @Override
    public List<Member> getMembers(String dimNumber, Long viewId, Collection<String> memberNumbers) {
        AbstractTree tree = tree(dimNumber, viewId);
        // Null numbers give an empty list instead of failing.
        return tree == null || memberNumbers == null ? new ArrayList<>(0) : tree.getMembersByNumbers(memberNumbers);
    }

    @Override
    public List<Member> getMembers(Dimension dimension, Collection<String> memberNumbers) {
        return dimension == null || memberNumbers == null ? new ArrayList<>(0) : dimension.getMembersByNumbers(memberNumbers);
    }

    @Override
    public List<Member> getChildren(Member member, boolean includeSelf) {
        List<Member> members = new ArrayList<>(16);
        if (member == null) {
            return members;
        }
        if (includeSelf) {
            members.add(member);
        }
        members.addAll(member.getChildren(true));
        return members;
    }

    @Override
    public List<Member> getDirect(Member member) {
        // Copies the children, so the caller may change the list freely.
        return member == null ? new ArrayList<>(0) : new ArrayList<>(member.getChildren());
    }

    @Override
    public List<Member> getDetailChildren(Member member) {
        return member == null ? new ArrayList<>(0) : member.getLeaf();
    }

    @Override
    public List<Member> getLeaf(Member member) {
        return getDetailChildren(member);
    }

    @Override
    public List<Member> getParents(Member member, boolean includeSelf) {
        List<Member> members = new ArrayList<>(8);
        if (member == null) {
            return members;
        }
        // Runs from the parent up to the root, the reverse of the ANCESTOR range. For B under A
        // under R this gives [A, R], or [B, A, R] with includeSelf.
        for (Member p = includeSelf ? member : member.getParent(); p != null; p = p.getParent()) {
            members.add(p);
        }
        return members;
    }

    @Override
    public List<Member> getParents(Long viewId, Member member, boolean includeSelf) {
        if (member == null || member.getDimension() == null) {
            return getParents(member, includeSelf);
        }
        // Finds the member by number in the view's tree so that its ancestors follow the view's
        // hierarchy; a member missing from the view keeps its own parents.
        AbstractTree tree = tree(member.getDimension().getNumber(), viewId);
        Member inTree = tree == null ? null : tree.getMember(member.getNumber());
        return getParents(inTree == null ? member : inTree, includeSelf);
    }

    @Override
    public List<Member> getBrother(Member member, boolean includeSelf) {
        List<Member> members = new ArrayList<>(8);
        if (member == null) {
            return members;
        }
        // Peers are the parent's children; for a root they are the dimension's roots, and with no
        // dimension only the member itself.
        List<Member> peers = member.getParent() != null ? member.getParent().getChildren()
                : member.getDimension() == null ? Collections.singletonList(member) : member.getDimension().getRootMembers();
        for (Member peer : peers) {
            if (peer != member || includeSelf) {
                members.add(peer);
            }
        }
        return members;
    }

    @Override
    public Member getMemberOffset(String dimNumber, String memberNumber, int offset) {
        Member member = getMember(dimNumber, memberNumber);
        if (member == null) {
            return null;
        }
        List<Member> level = getMembers(dimNumber, member.getLevel());
        // Moves within the members of the same level in dimension tree order. For example, index 3
        // with offset -1 gives index 2; stepping outside the list gives null.
        int index = level.indexOf(member) + offset;
        return index < 0 || index >= level.size() ? null : level.get(index);
    }

    @Override
    public Map<Long, String> getMemberRate(String dimNumber, Long memberId) {
        Dimension dimension = getDimension(dimNumber);
        if (dimension == null || memberId == null || dimension.getMemberModel() == null) {
            return null;
        }
        Map<Long, String> rates = new LinkedHashMap<>(4);
        // Queried on every call and never cached. Rows without a metric are skipped, and an empty
        // result is returned as null, not as an empty map.
        for (DynamicObject row : QueryServiceHelper.query(dimension.getMemberModel(), "rateentity.metric,rateentity.ratetype",
                new QFilter("id", "=", memberId).toArray())) {
            Object metric = row.get("rateentity.metric");
            if (metric instanceof DynamicObject) {
                metric = ((DynamicObject) metric).getPkValue();
            }
            if (metric != null) {
                rates.put(((Number) metric).longValue(), row.getString("rateentity.ratetype"));
            }
        }
        return rates.isEmpty() ? null : rates;
    }
}
