package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.eventbus.Subscribe;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;

/**
 * The report query list page: a report list (its data from ReportQueryListDataPlugin) under a toolbar, with a
 * label per report status showing how many reports the last query found in it. The counts come from the
 * ReportListDataChangeEvent the data plugin posts after each query, for this page's own (by its page id). The page
 * hands the data plugin what it queries on: the model it is open on (KEY_MODEL_ID), its business model, the entities
 * and templates the user reports on and the report statuses it lists, with its page id.
 */
public class ReportQueryListPagePlugin extends AbstractReportFormPlugin {

    /** The status labels of the page, one per report status. */
    public static final List<String> LAB_KEYS;

    static {
        List<String> keys = new ArrayList<>();
        for (ReportQueryStatusEnum status : ReportQueryStatusEnum.values()) {
            keys.add(status.getKey());
        }
        LAB_KEYS = Collections.unmodifiableList(keys);
    }

    private static final String REPORT_LIST = "reportlistap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        EventBusUtil.register(this);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        EventBusUtil.unregister(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // "refresh1" queries the list again (a report opened from the list asks for it after a change).
        if ("refresh1".equals(evt.getItemKey())) {
            ReportList reportList = this.getControl(REPORT_LIST);
            if (reportList != null) {
                reportList.refresh();
            }
        }
    }

    /**
     * The query's custom params: the model, the business model (the one the user last chose on this page, else the
     * model's first), the entity members the user may read (all of the model's for a user not restricted) with the
     * business model's templates, every report status, and the page's id (the counts' event carries it back).
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        Long bizModelId = UserSelectUtils.getUserSelectBusinessModelId(this.getView(), modelId);
        if (bizModelId == 0L) {
            DynamicObjectCollection bizModels = QueryServiceHelper.query("eb_businessmodel", "id", new QFilter("model", "=", modelId).toArray(), "number", 1);
            bizModelId = bizModels.isEmpty() ? null : bizModels.get(0).getLong("id");
        }
        Set<Long> orgs = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, DimMembPermType.READ, true);
        if (orgs == null) {
            orgs = new HashSet<>(16);
            for (Member member : ModelCacheContext.getOrCreate(modelId).getDimension(SysDimensionEnum.Entity.getNumber()).getAllMembers()) {
                orgs.add(member.getId());
            }
        }
        HashSet<Long> templates = new HashSet<>(16);
        for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id",
                new QFilter("model", "=", modelId).and(new QFilter("dataset.businessmodel", "=", bizModelId)).toArray())) {
            templates.add(template.getLong("id"));
        }
        HashSet<String> statuses = new HashSet<>(16);
        for (BgTaskStateEnum status : BgTaskStateEnum.values()) {
            statuses.add(status.getNumber());
        }
        Map<String, Object> customParam = new HashMap<>(8);
        customParam.put("model", modelId);
        customParam.put("businessModel", bizModelId);
        customParam.put("orgId", new HashSet<>(orgs));
        customParam.put("tempId", templates);
        customParam.put("currentStatus", statuses);
        customParam.put("pageId", this.getView().getPageId());
        queryParam.setCustomParam(customParam);
    }

    /**
     * Shows the counts of this page's last query on the status labels; a status the query did not find shows 0.
     */
    @Subscribe
    public void onReportListDataChange(ReportListDataChangeEvent event) {
        if (this.getView() == null || !this.getView().getPageId().equals(event.getPageId())) {
            return;
        }
        Map<String, Integer> statusMap = event.getStatusMap();
        for (String labKey : LAB_KEYS) {
            ReportQueryStatusEnum status = ReportQueryStatusEnum.getEnumByKey(labKey);
            Label label = this.getControl(labKey);
            if (status != null && label != null) {
                Integer count = statusMap.get(status.getNumber());
                label.setText(String.valueOf(count == null ? 0 : count));
            }
        }
    }
}
