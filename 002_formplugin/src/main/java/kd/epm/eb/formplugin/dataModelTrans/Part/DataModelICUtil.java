package kd.epm.eb.formplugin.dataModelTrans.Part;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;

/**
 * 往来组织(IC)与组织的对应：an internal-company member stands for the entity of the same number, and
 * the IC view "IC_" + V holds the IC members of entity view V.
 */
public class DataModelICUtil {

    /**
     * An IC view's number is this prefix plus the entity view's number, e.g. "V1" becomes "IC_V1".
     */
    private static final String IC_VIEW_PREFIX = "IC_";

    /**
     * Holder idiom: the instance is made once, on first getInstance, and class loading makes that
     * thread-safe.
     */
    private static class InnerClass {
        private static DataModelICUtil instance = new DataModelICUtil();
    }

    public static DataModelICUtil getInstance() {
        return InnerClass.instance;
    }

    private DataModelICUtil() {
    }

    /**
     * Adds to param the IC members of the given entities (form epm_icmembertree) and, with
     * addViews, the IC views and their view members that go with the entity views.
     *
     * @param entityViewMemberIds entity view id -> its view member ids; key 0 holds entity member ids
     */
    public void addICInfos(Long modelId, Map<Long, Set<Long>> entityViewMemberIds, boolean addViews, Map<String, Set<Long>> param) {
        if (entityViewMemberIds == null || entityViewMemberIds.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, Set<Long>> entry : entityViewMemberIds.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            Long viewId = entry.getKey();
            // A null or 0 key holds entity member ids. Any other key holds member ids of that
            // view.
            boolean isBase = viewId == null || viewId.compareTo(0L) == 0;
            Set<String> numbers = queryNumbers(isBase ? DataModelTransEnum.Entity.getFormID() : DataModelTransEnum.viewmember.getFormID(),
                    new QFilter("id", QCP.in, entry.getValue()));
            if (numbers.isEmpty()) {
                continue;
            }
            // IC members are matched to entities by number, within the model only.
            QFilter icFilter = new QFilter("model", QCP.equals, modelId).and(new QFilter("number", QCP.in, numbers));
            Set<Long> icMemberIds = queryIds(DataModelTransEnum.InternalCompany.getFormID(), icFilter);
            if (!icMemberIds.isEmpty()) {
                param.computeIfAbsent(DataModelTransEnum.InternalCompany.getFormID(), k -> new HashSet<>(16)).addAll(icMemberIds);
            }
            // Base entities have no view to pair with an IC view.
            if (!addViews || isBase) {
                continue;
            }
            DynamicObject view = QueryServiceHelper.queryOne(DataModelTransEnum.dimensionview.getFormID(), "id,number",
                    new QFilter("id", QCP.equals, viewId).toArray());
            if (view == null) {
                continue;
            }
            Long icViewId = getOneBaseViewId(modelId, IC_VIEW_PREFIX + view.getString("number"));
            // 0 means the model has no IC view for this entity view.
            if (icViewId.compareTo(0L) == 0) {
                continue;
            }
            param.computeIfAbsent(DataModelTransEnum.dimensionview.getFormID(), k -> new HashSet<>(16)).add(icViewId);
            // Only the IC view's members whose numbers match the entities are added.
            Set<Long> icViewMemberIds = queryIds(DataModelTransEnum.viewmember.getFormID(),
                    new QFilter("view", QCP.equals, icViewId).and(new QFilter("number", QCP.in, numbers)));
            if (!icViewMemberIds.isEmpty()) {
                param.computeIfAbsent(DataModelTransEnum.viewmember.getFormID(), k -> new HashSet<>(16)).addAll(icViewMemberIds);
            }
        }
    }

    /**
     * The entities the IC members stand for, per view: for an IC view "IC_" + V the members of
     * entity view V (key: that view's id); for an IC view with no entity view behind it (the base
     * one) the entity members themselves (key: the IC view's id).
     *
     * @param icViewMemberIds IC view id -> IC member ids (as text)
     */
    public Map<Long, Set<Long>> getEntityByICs(Long modelId, Map<Long, Set<String>> icViewMemberIds) {
        Map<Long, Set<Long>> returns = new HashMap<>(16);
        if (icViewMemberIds == null) {
            return returns;
        }
        for (Map.Entry<Long, Set<String>> entry : icViewMemberIds.entrySet()) {
            // Each value must be non-null, since its size is read here.
            Set<Long> icIds = new HashSet<>(entry.getValue().size());
            for (String id : entry.getValue()) {
                icIds.add(IDUtils.toLong(id));
            }
            Set<String> numbers = queryNumbers(DataModelTransEnum.InternalCompany.getFormID(), new QFilter("id", QCP.in, icIds));
            if (numbers.isEmpty()) {
                continue;
            }
            DynamicObject icView = QueryServiceHelper.queryOne(DataModelTransEnum.dimensionview.getFormID(), "id,number",
                    new QFilter("id", QCP.equals, entry.getKey()).toArray());
            // A missing IC view gives an empty number, which leads to the base-entity branch
            // below.
            String icViewNumber = icView == null ? "" : icView.getString("number");
            Long entityViewId = 0L;
            if (icViewNumber != null && icViewNumber.startsWith(IC_VIEW_PREFIX)) {
                // The view must belong to the Entity dimension. A same-numbered view of another
                // dimension gives 0.
                entityViewId = getEntityViewId(modelId, icViewNumber.substring(IC_VIEW_PREFIX.length()));
            }
            Set<Long> ids;
            if (entityViewId.compareTo(0L) != 0) {
                ids = queryIds(DataModelTransEnum.viewmember.getFormID(),
                        new QFilter("view", QCP.equals, entityViewId).and(new QFilter("number", QCP.in, numbers)));
                if (!ids.isEmpty()) {
                    returns.computeIfAbsent(entityViewId, k -> new HashSet<>(16)).addAll(ids);
                }
            } else {
                ids = queryIds(DataModelTransEnum.Entity.getFormID(),
                        new QFilter("model", QCP.equals, modelId).and(new QFilter("number", QCP.in, numbers)));
                // With no entity view behind it, the result is keyed by the IC view's own id.
                if (!ids.isEmpty()) {
                    returns.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16)).addAll(ids);
                }
            }
        }
        return returns;
    }

    /** the id of the model's view of that number, 0 when it has none */
    public Long getOneBaseViewId(Long modelId, String viewNumber) {
        QFilter filter = new QFilter("model", QCP.equals, modelId).and(new QFilter("number", QCP.equals, viewNumber));
        DynamicObject view = QueryServiceHelper.queryOne(DataModelTransEnum.dimensionview.getFormID(), "id", filter.toArray());
        return view == null ? 0L : view.getLong("id");
    }

    private Long getEntityViewId(Long modelId, String viewNumber) {
        QFilter filter = new QFilter("model", QCP.equals, modelId).and(new QFilter("number", QCP.equals, viewNumber))
                .and(new QFilter("dimension.number", QCP.equals, SysDimensionEnum.Entity.getNumber()));
        DynamicObject view = QueryServiceHelper.queryOne(DataModelTransEnum.dimensionview.getFormID(), "id", filter.toArray());
        return view == null ? 0L : view.getLong("id");
    }

    private static Set<String> queryNumbers(String formId, QFilter filter) {
        // Duplicate numbers collapse into one.
        Set<String> numbers = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(formId, "number", filter.toArray())) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    private static Set<Long> queryIds(String formId, QFilter filter) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(formId, "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
