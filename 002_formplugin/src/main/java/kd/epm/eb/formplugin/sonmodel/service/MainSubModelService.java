/*
 * Stateless singleton whose methods read a form's show parameters or query model-related entities.
 * The custom param "source" carries the source main model id. isMainModel tests it,
 * getSourceModelId converts it, and checkSource uses both to confirm the model exists before
 * hiding panels. addQfilter narrows a caller's template filter by the "bizmodel" param. The other
 * methods are independent lookups: a scheme by sub model number, examine rules by id, members
 * quoted in a template's JSON, and a model's level.
 */
package kd.epm.eb.formplugin.sonmodel.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * 主子体系：列表在创建子体系的向导里打开时（自定义参数 source 为来源主体系），按主体系取数和过滤；
 * 以及主子体系方案、审核规则、模板引用成员和体系层级的查询。
 */
public class MainSubModelService {

    private static final String SOURCE = "source";

    private static final MainSubModelService INSTANCE = new MainSubModelService();

    private MainSubModelService() {
    }

    public static MainSubModelService getInstance() {
        return INSTANCE;
    }

    /** 列表是否在主子体系向导里、以来源主体系打开 */
    public boolean isMainModel(IFormView view) {
        Object source = view.getFormShowParameter().getCustomParam(SOURCE);
        // All three checks must pass: the param is present, its text is not empty, and its
        // IDUtils.toLong value passes IDUtils.isNotNull. A blank string therefore counts as not
        // opened from a main model.
        return source != null && StringUtils.isNotEmpty(source.toString()) && IDUtils.isNotNull(IDUtils.toLong(source));
    }

    /** 来源主体系的 id（没有来源时为 0） */
    public Long getSourceModelId(IFormView view) {
        return IDUtils.toLong(view.getFormShowParameter().getCustomParam(SOURCE));
    }

    /**
     * 在向导里打开时校验来源体系仍然存在，并隐藏向导用不到的面板（如左侧树及其展开按钮）。
     */
    public void checkSource(IFormView view, String... hideKeys) {
        if (!isMainModel(view)) {
            return;
        }
        // The existence check runs before any panel is hidden, so a deleted source model stops the
        // form with a KDBizException and leaves the layout unchanged.
        if (!QueryServiceHelper.exists("epm_model", new QFilter[]{new QFilter("id", QCP.equals, getSourceModelId(view))})) {
            throw new KDBizException(ResManager.loadKDString("来源体系不存在，请刷新后重试。", "MainSubModelService_0", "epm-eb-formplugin"));
        }
        // When no keys are given, only the existence check is done.
        if (hideKeys != null && hideKeys.length > 0) {
            view.setVisible(Boolean.FALSE, hideKeys);
        }
    }

    /** 向导选择了业务模型时，模板只列这些业务模型的数据集下的 */
    @SuppressWarnings("unchecked")
    public void addQfilter(IFormView view, QFilter qFilter) {
        Object bizModels = view.getFormShowParameter().getCustomParam("bizmodel");
        // Only a non-empty Collection narrows the filter; any other value, such as a single id or
        // an array, leaves the caller's filter as passed. The condition is added to the caller's
        // own filter object, whose return value is not kept.
        if (bizModels instanceof Collection && !((Collection<Object>) bizModels).isEmpty()) {
            List<Long> ids = new ArrayList<>(((Collection<Object>) bizModels).size());
            ((Collection<Object>) bizModels).forEach(id -> ids.add(IDUtils.toLong(id)));
            qFilter.and(new QFilter("dataset.businessmodel", QCP.in, ids));
        }
    }

    /** 子体系编码对应的主子体系方案（创建方式、业务模型、选择的基础数据） */
    public DynamicObject getMainSubModelId(String subModelNumber) {
        if (StringUtils.isEmpty(subModelNumber)) {
            return null;
        }
        // The entry fields are loaded with the header, so callers can read the chosen base data
        // from the entryentity rows of the one returned object.
        return BusinessDataServiceHelper.loadSingle("eb_mainsubmodel_base",
                "id, number, foundway, controldim, controltype, bizmodel, entryentity.reletype, entryentity.reledataid",
                new QFilter[]{new QFilter("number", QCP.equals, subModelNumber)});
    }

    /** 审核规则按 id：适用范围、公式和所属业务模型 */
    public Map<Long, DynamicObject> queryExamine(Set<Long> examineIds) {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        if (examineIds == null || examineIds.isEmpty()) {
            return map;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_examine", "id, number, rangediminfo, formula, group.businessmodel.id",
                new QFilter[]{new QFilter("id", QCP.in, examineIds)})) {
            // Rows are keyed by their id, so each examine rule appears once in the map.
            map.put(row.getLong("id"), row);
        }
        return map;
    }

    /**
     * 模板引用的成员：维度编码 -> 视图 id（没有视图为 0） -> 成员编码。
     */
    public Map<String, Map<Long, Collection<String>>> getTemplateDimMap(String data, Long datasetId) {
        Map<String, Map<Long, Collection<String>>> result = new HashMap<>(16);
        if (StringUtils.isEmpty(data)) {
            return result;
        }
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        if (templateModel == null) {
            return result;
        }
        Map<String, Long> views = templateModel.getDimemsionViews();
        Map<String, Collection<Member>> quoted = templateModel.retrieveQuoteMembersWithScope();
        if (quoted == null) {
            return result;
        }
        for (Map.Entry<String, Collection<Member>> entry : quoted.entrySet()) {
            // A dimension whose member collection is null gets no key, while an empty collection
            // still creates an empty view entry.
            if (entry.getValue() == null) {
                continue;
            }
            // A dimension missing from the views map, or a template with no views at all, files
            // its members under key 0. For example, quoted members A, B and A of dimension Entity
            // with view 100 give Entity -> 100 -> [A, B]. The LinkedHashSet keeps the quoted order
            // and drops the repeat.
            Long viewId = views == null ? null : views.get(entry.getKey());
            Collection<String> numbers = result.computeIfAbsent(entry.getKey(), k -> new HashMap<>(4))
                    .computeIfAbsent(viewId == null ? 0L : viewId, k -> new LinkedHashSet<>(16));
            for (Member member : entry.getValue()) {
                // Null members and members with an empty number are skipped.
                if (member != null && StringUtils.isNotEmpty(member.getNumber())) {
                    numbers.add(member.getNumber());
                }
            }
        }
        return result;
    }

    /** 体系层级：主体系为 1，子体系 2，孙体系 3；没有层级的按 1。 */
    public int queryModelLevel(long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id, level", new QFilter[]{new QFilter("id", QCP.equals, modelId)});
        if (model == null) {
            return 1;
        }
        int level = model.getInt("level");
        // A missing model and any level of 0 or below both return 1; for example, level 0 gives 1
        // and level 3 gives 3.
        return level <= 0 ? 1 : level;
    }
}
