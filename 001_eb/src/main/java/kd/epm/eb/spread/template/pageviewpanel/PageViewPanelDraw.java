package kd.epm.eb.spread.template.pageviewpanel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * Resolves the member each page dimension of a report shows and, on a form, puts it in the dimension's member
 * field ("ebf7_" and the dimension number in lower case; "ebf7_customize" and an index for user defined
 * dimensions), keeping the field to dimension mapping in the page cache ("f7_mapping_cache").
 * The member is the default one given for the dimension, else the one the report already shows, else the first
 * of the dimension's scope; each when it lies in the scope, passes the extra filter of the dimension and, when
 * permissions are checked, is one the user may read.
 */
public class PageViewPanelDraw {

    public static final String F7_PREFIX = "ebf7_";
    public static final String F7_MAPPING_CACHE = "f7_mapping_cache";

    private final IFormView view;
    private final ITemplateModel templateModel;
    private final IEbSpreadManager spreadManager;
    private boolean needlockpage;
    private boolean needCheckPerm;
    private boolean showHideDim;
    private Map<String, Long> defaultDimMember;
    private Map<String, QFilter> extraQfilter;
    private String drillthrough_key;

    public PageViewPanelDraw(IFormView view, ITemplateModel templateModel, IEbSpreadManager spreadManager) {
        this.view = view;
        this.templateModel = templateModel;
        this.spreadManager = spreadManager;
    }

    /**
     * Whether the member fields are shown read only.
     */
    public void setNeedlockpage(boolean needlockpage) {
        this.needlockpage = needlockpage;
    }

    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }

    /**
     * Whether the hidden dimensions of the template get a (read only) field too.
     */
    public void setShowHideDim(boolean showHideDim) {
        this.showHideDim = showHideDim;
    }

    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
        this.defaultDimMember = defaultDimMember;
    }

    public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
        this.extraQfilter = extraQfilter;
    }

    /**
     * The key of the report a drill through came from: its page members (kept in the page cache under this
     * key) come before the report's own.
     */
    public void setDrillthrough_key(String drillthrough_key) {
        this.drillthrough_key = drillthrough_key;
    }

    /**
     * Draws every page dimension of the scope, then the hidden ones when asked, and stores the
     * field mapping last. Without a template or spread manager nothing happens, not even the
     * mapping.
     */
    public void build() {
        if (templateModel == null || spreadManager == null) {
            return;
        }
        // Read once, so every dimension sees the same drilled members; an absent or empty cache
        // entry gives none.
        Map<String, Long> drillMembers = drillThroughMembers();
        Map<String, String> f7Mapping = new LinkedHashMap<>(16);
        // Shared by page and hidden dimensions, so customize fields are numbered across both: two
        // user defined page dimensions and one hidden take indexes 0, 1 and 2.
        AtomicInteger userDefinedIndex = new AtomicInteger();
        for (Map.Entry<String, Set<Member>> entry : spreadManager.resolvePageMemberScope(templateModel).entrySet()) {
            String dimNumber = entry.getKey();
            // The list keeps the scope's iteration order, which decides the fallback member.
            Member member = choose(dimNumber, new ArrayList<>(entry.getValue()), drillMembers);
            if (member == null) {
                // A dimension with no usable member loses its shown member and gets no field, so
                // the report does not keep one the user may no longer see.
                spreadManager.getPageViewDims().remove(dimNumber);
                continue;
            }
            spreadManager.getPageViewDims().put(dimNumber, new PageViewDimMember(dimNumber, member.getId(), member.getNumber(), member.getName(), member.isLeaf()));
            String treeModel = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
            // Only dimensions that get a field take a customize index, so dropped dimensions leave
            // no gaps.
            String f7Key = f7Key(dimNumber, treeModel, userDefinedIndex);
            f7Mapping.put(f7Key, dimNumber);
            showMember(f7Key, treeModel, member, needlockpage);
        }
        if (showHideDim) {
            // Hidden dimensions are always locked and skip the scope, filter and permission
            // checks.
            templateModel.getHidedimentry().forEach(entry -> {
                if (entry.getDimension() != null && entry.getMember() != null) {
                    String dimNumber = entry.getDimension().getNumber();
                    String treeModel = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
                    String f7Key = f7Key(dimNumber, treeModel, userDefinedIndex);
                    f7Mapping.put(f7Key, dimNumber);
                    // Looked up by number in the model cache, without the dimension's view; an
                    // unknown member is still mapped, but its field is left as it was.
                    Member member = ModelCacheContext.getOrCreate(templateModel.getModelId()).getMember(dimNumber, entry.getMember().getNumber());
                    if (member != null) {
                        showMember(f7Key, treeModel, member, true);
                    }
                }
            });
        }
        if (view != null) {
            // Stored even when empty, replacing the mapping of an earlier draw.
            view.getPageCache().put(F7_MAPPING_CACHE, ObjectSerialUtil.toByteSerialized(f7Mapping));
        }
    }

    /**
     * An empty scope gives null. Otherwise the first allowed of: the drilled member, the default
     * member, the shown member; then the first allowed member of the scope; null when none is
     * allowed.
     */
    private Member choose(String dimNumber, List<Member> scope, Map<String, Long> drillMembers) {
        if (scope.isEmpty()) {
            return null;
        }
        Set<Long> allowed = allowedIds(dimNumber, scope);
        List<Long> wanted = new ArrayList<>(3);
        // The order of this list is the priority; an id outside the scope or not allowed is passed
        // over.
        if (drillMembers.get(dimNumber) != null) {
            wanted.add(drillMembers.get(dimNumber));
        }
        if (defaultDimMember != null && defaultDimMember.get(dimNumber) != null) {
            wanted.add(defaultDimMember.get(dimNumber));
        }
        PageViewDimMember shown = spreadManager.getPageViewDims().get(dimNumber);
        if (shown != null && shown.getId() != null) {
            wanted.add(shown.getId());
        }
        for (Long id : wanted) {
            for (Member member : scope) {
                if (id.equals(member.getId()) && allowed.contains(member.getId())) {
                    return member;
                }
            }
        }
        // Reached only when no wanted id matched.
        for (Member member : scope) {
            if (allowed.contains(member.getId())) {
                return member;
            }
        }
        return null;
    }

    /**
     * The ids of the scope's members that pass the dimension's extra filter and the user's read permission.
     */
    private Set<Long> allowedIds(String dimNumber, List<Member> scope) {
        // Starts from every id of the scope; each check below can only take ids away.
        Set<Long> ids = new HashSet<>(scope.size() * 2);
        scope.forEach(member -> ids.add(member.getId()));
        QFilter extra = extraQfilter == null ? null : extraQfilter.get(dimNumber);
        if (extra != null) {
            Set<Long> filtered = new HashSet<>(ids.size() * 2);
            // The extra filter runs in the database on the scope's ids only, against the
            // dimension's member table.
            QFilter filter = new QFilter("id", "in", ids).and(extra);
            for (DynamicObject row : QueryServiceHelper.query(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber), "id", filter.toArray())) {
                filtered.add(row.getLong("id"));
            }
            // Ids the query did not return are dropped, so a filter matching nothing leaves no
            // member.
            ids.retainAll(filtered);
        }
        if (needCheckPerm) {
            Long bizModelId = templateModel.getTemplateBaseInfo() == null ? null : templateModel.getTemplateBaseInfo().getBizModel();
            Set<Long> permitted = DimMembPermHelper.getPermMembIds(dimNumber, templateModel.getModelId(), bizModelId, DimMembPermType.READ, true);
            // A null result from the permission helper leaves the ids as they are; an empty set
            // removes them all.
            if (permitted != null) {
                ids.retainAll(permitted);
            }
        }
        return ids;
    }

    /**
     * The cached value is a serialized map of dimension number to member id; no view, no key or no
     * value gives an empty map.
     */
    private Map<String, Long> drillThroughMembers() {
        if (view == null || drillthrough_key == null || drillthrough_key.isEmpty()) {
            return new LinkedHashMap<>(0);
        }
        String serial = view.getPageCache().get(drillthrough_key);
        if (serial == null || serial.isEmpty()) {
            return new LinkedHashMap<>(0);
        }
        @SuppressWarnings("unchecked")
        Map<String, Long> members = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(serial);
        return members == null ? new LinkedHashMap<>(0) : members;
    }

    /**
     * The F7 field of a dimension: user-defined dimensions take the customize fields in turn (the next index), the
     * others the field named after the dimension.
     */
    private static String f7Key(String dimNumber, String treeModel, AtomicInteger userDefinedIndex) {
        // Dimension numbers are lower-cased for the field key: "Account" maps to "ebf7_account".
        return "epm_userdefinedmembertree".equals(treeModel) ? F7_PREFIX + "customize" + userDefinedIndex.getAndIncrement() : F7_PREFIX + dimNumber.toLowerCase();
    }

    private void showMember(String f7Key, String treeModel, Member member, boolean locked) {
        if (view == null) {
            return;
        }
        // With no member table for the dimension, the field is cleared rather than left with an
        // old value.
        DynamicObject value = treeModel == null ? null : BusinessDataServiceHelper.loadSingle(member.getId(), treeModel);
        view.getModel().setValue(f7Key, value);
        // Locked fields are disabled and the others enabled, so a redraw also unlocks a field
        // locked earlier.
        view.setEnable(!locked, f7Key);
    }
}
