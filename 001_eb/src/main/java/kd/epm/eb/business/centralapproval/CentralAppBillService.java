/*
 * Answers questions about central approval bills for the approval forms: which approval plans fit
 * a bill's templates and organizations, how report bills and approval bills link to each other,
 * what text a list shows, who handles a bill now, what to warn about before a revoke, and which
 * workflow to open. The class has no instance fields, and every method reads fresh data from
 * QueryServiceHelper or the model member cache, so the methods can be called in any order. Bill
 * links run through the entry field held in RPT_BILL_NO. getReportBillNos reads report numbers off
 * approval bills, getRefedBillNums widens a summary bill to the apply bills under its collecting
 * organization, and buildChain alternates the two to grow a tree of approval bills.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.RecordSearchEntry;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 归口审批单的业务服务：审批方案匹配、单据关系（申报单、汇总单、审批单）、显示信息与工作流查看。
 */
public class CentralAppBillService {

    private static final String APPLY_BILL = "eb_bgapplybill";
    private static final String SPLIT_BILL = "eb_bgapplybill_split";
    private static final String RECORD_FORM = "eb_approverecordlist";
    /**
     * Dotted path to the report bill number on an approval bill's entry rows, so filters and
     * selected columns can reach a field that is stored per entry rather than on the bill header.
     */
    private static final String RPT_BILL_NO = ApproveBillUtil.BILL_ENTRY + ".reportbillno";

    /**
     * Lazy holder: INSTANCE is created on the first getInstance call, and class initialization
     * guarantees it is created once even when threads race.
     */
    private static class InnerClass {
        private static final CentralAppBillService INSTANCE = new CentralAppBillService();
    }

    public static CentralAppBillService getInstance() {
        return InnerClass.INSTANCE;
    }

    private CentralAppBillService() {
    }

    /**
     * 满足条件的数据 id，orderBy 为空时不排序。
     */
    public List<Object> getIdList(QFilter filter, String entity, String orderBy) {
        // Only the id column is selected, and ids keep the order the query returns them in, so a
        // non-empty orderBy decides the list order.
        List<Object> ids = new ArrayList<>(16);
        QueryServiceHelper.query(entity, "id", filter == null ? null : filter.toArray(), orderBy)
                .forEach(e -> ids.add(e.get("id")));
        return ids;
    }

    public Long getUserId() {
        return UserUtils.getUserId();
    }

    public boolean isModelAdmin(Long modelId) {
        return ModelServiceHelper.isModelManager(modelId);
    }

    public boolean isModelAdmin(Long modelId, Long userId) {
        return ModelServiceHelper.isUserHasRootPermByModel(userId, modelId);
    }

    /**
     * 组织在视图（0 为主树）下按范围取到的组织 id。
     */
    public Set<Long> getEntities(Long entityId, long viewId, Long modelId, int range) {
        Set<Long> ids = new HashSet<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        // An id that the Entity dimension of this model does not know yields an empty set instead
        // of an error.
        Member member = modelCacheHelper.getMember(dimNumber, entityId);
        if (member == null) {
            return ids;
        }
        // A viewId of 0 reads the member's range from the main tree, and any other value reads it
        // within that view. range is a RangeEnum index; getRefedBillNums, for example, passes
        // ALL_DETAIL_INCLUDE.
        List<Member> members = viewId == 0L ? modelCacheHelper.getMember(dimNumber, member.getNumber(), range)
                : modelCacheHelper.getMember(dimNumber, viewId, member.getNumber(), range);
        if (members != null) {
            members.forEach(e -> ids.add(e.getId()));
        }
        return ids;
    }

    /**
     * 节点上的审批方案（逗号分隔的编码）中适用于这些模板和组织的方案：模板未限定或有交集；
     * 归口审批方案还要求其某个生效的归口方案的归口组织或所辖组织落在这些组织中。
     */
    public List<ApprovePlan> getPlanByCenApproveBill(Set<Long> templates, Set<Long> entities, String planNums, Long model) {
        List<ApprovePlan> result = new ArrayList<>(16);
        if (StringUtils.isEmpty(planNums)) {
            return result;
        }
        // Codes are trimmed and blanks dropped, and the set removes repeats, e.g. " A01, ,A01,B02"
        // becomes {A01, B02}.
        Set<String> numbers = new HashSet<>(16);
        for (String number : planNums.split(",")) {
            if (StringUtils.isNotEmpty(number.trim())) {
                numbers.add(number.trim());
            }
        }
        ApprovePlanUtil planUtil = ApprovePlanUtil.getInstance();
        for (ApprovePlan plan : planUtil.getApprovePlansByNumber(numbers, model)) {
            Set<Long> planTemplates = plan.getTemplates();
            // A plan with no templates fits every bill. Otherwise at least one of its templates
            // must be among the given ones: plan {1,2} against bill {2,3} is kept, and plan {4} is
            // skipped.
            if (planTemplates != null && !planTemplates.isEmpty() && planTemplates.stream().noneMatch(templates::contains)) {
                continue;
            }
            if (plan.isCenApprove()) {
                boolean match = false;
                // One scheme is enough. The loop stops at the first scheme whose central
                // organization, or any one of its organizations, is in entities.
                for (CentralScheme scheme : planUtil.getCentralSchemesById(plan.getCentralPlans(), true)) {
                    if (entities.contains(scheme.getCentralEntity()) || scheme.getEntities().stream().anyMatch(entities::contains)) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    continue;
                }
            }
            // A plan that is not a central approval plan only has to pass the template check
            // above.
            result.add(plan);
        }
        return result;
    }

    public List<ApprovePlan> getPlanByCenApproveBill(ApproveBill approveBill, String planNums) {
        // Gathers templates, central organizations and report organizations from every entry. With
        // null entries all three sets stay empty, so only plans without templates can pass.
        Set<Long> templates = new HashSet<>(16);
        Set<Long> entities = new HashSet<>(16);
        Set<Long> reportEntities = new HashSet<>(16);
        List<ApproveBillEntry> entries = approveBill.getApproveBillEntries();
        if (entries != null) {
            entries.forEach(e -> {
                templates.add(e.getTemplate());
                entities.add(e.getCentralEntity());
                reportEntities.add(e.getEntity());
            });
        }
        // 0 is removed so entries without a central organization do not count. When none has one,
        // matching falls back to report organizations, e.g. central {0} with report {11,12}
        // matches against {11,12}.
        entities.remove(0L);
        if (entities.isEmpty()) {
            entities.addAll(reportEntities);
        }
        return getPlanByCenApproveBill(templates, entities, planNums, approveBill.getModel());
    }

    /**
     * 审批单所含申报单的单据类型编码（ApplyBillType）：类型一致时为该类型，否则按申请单显示。
     */
    public String getAuditBillType(List<ApproveBillEntry> entries) {
        // The same report numbers are looked up as apply bills, which give their own billtype, and
        // as split bills, which add the SPLIT code whenever any of them exists.
        Set<String> billNos = entries.stream().map(ApproveBillEntry::getReportBillNo).collect(Collectors.toSet());
        Set<String> types = new HashSet<>(4);
        QueryServiceHelper.query(APPLY_BILL, "billtype", new QFilter("billnumber", "in", billNos).toArray())
                .forEach(e -> types.add(e.getString("billtype")));
        if (QueryServiceHelper.exists(SPLIT_BILL, new QFilter("billnumber", "in", billNos).toArray())) {
            types.add(ApplyBillType.SPLIT.getNumber());
        }
        // Exactly one distinct type is returned as it is. No type, or a mix such as an apply bill
        // plus a split bill, gives APPLY's code.
        return types.size() == 1 ? types.iterator().next() : ApplyBillType.APPLY.getNumber();
    }

    /**
     * 审批单链：审批单下申报单所引用的单据，再所在的审批单，逐层展开（已出现的审批单不再展开）。
     */
    public CentralAppChain getCentralAppChainByBills(String billNo, Long modelId) {
        return buildChain(billNo, modelId, new HashSet<>(16));
    }

    /**
     * visited is one set shared by the whole recursion and is filled before children are searched.
     * Each approval bill therefore appears once in the tree, and a loop such as A → B → A stops at
     * the second A.
     */
    private CentralAppChain buildChain(String billNo, Long modelId, Set<String> visited) {
        visited.add(billNo);
        CentralAppChain chain = new CentralAppChain();
        chain.setBillNo(billNo);
        List<CentralAppChain> children = new ArrayList<>(16);
        Set<String> refBills = new LinkedHashSet<>(16);
        // Each report bill on this approval bill is widened to the bills it references. Only
        // summary bills reference anything, so the chain grows only through them.
        for (String reportBillNo : getReportBillNos(new QFilter("billno", "=", billNo))) {
            refBills.addAll(getRefedBillNums(reportBillNo, modelId));
        }
        if (!refBills.isEmpty()) {
            // Children are approval bills of the same model with an entry holding any referenced
            // number. The LinkedHashSet keeps query order and merges repeated rows from bills with
            // several matching entries.
            QFilter filter = new QFilter(RPT_BILL_NO, "in", refBills);
            filter.and("model", "=", modelId);
            Set<String> appBills = new LinkedHashSet<>(16);
            QueryServiceHelper.query(ApproveBillUtil.BILL_ENTITY, "billno", filter.toArray())
                    .forEach(e -> appBills.add(e.getString("billno")));
            for (String appBill : appBills) {
                if (!visited.contains(appBill)) {
                    children.add(buildChain(appBill, modelId, visited));
                }
            }
        }
        chain.setChildren(children);
        return chain;
    }

    /**
     * 审批单链上从根到每个末端的单据编号路径。
     */
    public List<List<String>> getCentralAppChains(CentralAppChain chain) {
        List<List<String>> paths = new ArrayList<>(16);
        if (chain != null) {
            collectPaths(chain, new ArrayList<>(16), paths);
        }
        return paths;
    }

    /**
     * prefix is copied before this bill is appended, so sibling branches never share a list. Root
     * R with children A (child C) and B gives [[R,A,C],[R,B]].
     */
    private void collectPaths(CentralAppChain chain, List<String> prefix, List<List<String>> paths) {
        List<String> path = new ArrayList<>(prefix);
        path.add(chain.getBillNo());
        if (chain.getChildren() == null || chain.getChildren().isEmpty()) {
            paths.add(path);
            return;
        }
        chain.getChildren().forEach(e -> collectPaths(e, path, paths));
    }

    /**
     * 审批单列表显示的文本，按审批单 id：billno、name、billstatus、modifytime，
     * centralentity（归口组织名称）与 entity（申报组织名称）。
     */
    public Map<String, Map<String, Object>> getCentralAppBillShowText(List<ApproveBill> approveBills) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        Map<Long, ApproveBill> billMap = new HashMap<>(16);
        approveBills.forEach(e -> billMap.put(e.getId(), e));
        // One query covers all ids; a bill missing from the database gets no entry in the result.
        for (DynamicObject row : QueryServiceHelper.query(ApproveBillUtil.BILL_ENTITY, "id,billno,name,billstatus,modifytime",
                new QFilter("id", "in", billMap.keySet()).toArray())) {
            // The row is mapped back to the in-memory bill, whose model and entries, not the
            // query, supply the organization names.
            ApproveBill bill = billMap.get(row.getLong("id"));
            Map<String, Object> text = new HashMap<>(8);
            text.put("billno", row.getString("billno"));
            text.put("name", row.get("name"));
            text.put("billstatus", row.get("billstatus"));
            text.put("modifytime", row.get("modifytime"));
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(bill.getModel());
            String dimNumber = SysDimensionEnum.Entity.getNumber();
            Set<String> centralEntities = new LinkedHashSet<>(8);
            Set<String> entities = new LinkedHashSet<>(8);
            for (ApproveBillEntry entry : bill.getApproveBillEntries()) {
                addMemberName(modelCacheHelper, dimNumber, entry.getCentralEntity(), centralEntities);
                addMemberName(modelCacheHelper, dimNumber, entry.getEntity(), entities);
            }
            // The keys are added only when at least one name resolves, so callers must allow
            // centralentity and entity to be absent.
            if (!centralEntities.isEmpty()) {
                text.put("centralentity", centralEntities);
            }
            if (!entities.isEmpty()) {
                text.put("entity", entities);
            }
            // Keys are the bill id as a String, not the Long id.
            result.put(String.valueOf(bill.getId()), text);
        }
        return result;
    }

    private void addMemberName(IModelCacheHelper modelCacheHelper, String dimNumber, Long id, Set<String> names) {
        // A null id and 0 both mean no organization; ids the member cache does not find are
        // skipped without error, and the set merges repeated names in first-seen order.
        if (IDUtils.isNull(id) || id == 0L) {
            return;
        }
        Member member = modelCacheHelper.getMember(dimNumber, id);
        if (member != null) {
            names.add(member.getName());
        }
    }

    /**
     * 单据当前的处理人（流程中未处理任务的参与人）。
     */
    public Set<String> getDealer(List<BizProcessStatus> statuses, String billId) {
        // Participant names are taken in list order; blank names are skipped and repeats merged,
        // and a null list gives an empty set.
        Set<String> dealers = new LinkedHashSet<>(8);
        if (statuses == null) {
            return dealers;
        }
        for (BizProcessStatus status : statuses) {
            if (StringUtils.isNotEmpty(status.getParticipantName())) {
                dealers.add(status.getParticipantName());
            }
        }
        return dealers;
    }

    /**
     * 撤销前检查：所选申报单已进入归口审批单时，返回需要确认的提示，否则为空串。
     */
    public String checkBeforeRevoke(Map<String, String> bills) {
        if (bills == null || bills.isEmpty()) {
            return "";
        }
        // The keys of bills are the report bill numbers searched; each maps to the approval bills
        // whose entries contain it.
        Map<String, Set<String>> appBills = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ApproveBillUtil.BILL_ENTITY, "billno," + RPT_BILL_NO,
                new QFilter(RPT_BILL_NO, "in", bills.keySet()).toArray())) {
            // Groups approval bills per report bill, e.g. R1 found in A1 and A2 produces one
            // message naming R1 with "A1,A2".
            appBills.computeIfAbsent(row.getString(RPT_BILL_NO), k -> new LinkedHashSet<>(4)).add(row.getString("billno"));
        }
        // The empty string tells the caller to revoke without asking.
        if (appBills.isEmpty()) {
            return "";
        }
        List<String> infos = new ArrayList<>(appBills.size());
        appBills.forEach((bill, apps) -> infos.add(ResManager.loadResFormat("单据[%1]已在审批单[%2]中", "CentralAppBillService_0",
                "epm-eb-business", bill, String.join(",", apps))));
        // Messages are joined with "; " and the confirmation question is appended once at the end.
        return String.join("; ", infos) + ResManager.loadKDString("，撤销后审批单将不再包含这些单据，是否继续？", "CentralAppBillService_1", "epm-eb-business");
    }

    /**
     * 查看单据的流程图：单据已在归口审批单中时看审批单的流程，否则看单据自身的流程。
     */
    public void viewWorkFlow(String billNo, String billType, IFormView view) {
        // When an approval bill contains this bill, that approval bill's id becomes the workflow
        // business key, and the bill's own id is not consulted.
        DynamicObject appBill = QueryServiceHelper.queryOne(ApproveBillUtil.BILL_ENTITY, "id",
                new QFilter(RPT_BILL_NO, "=", billNo).toArray());
        Object businessKey = null;
        if (appBill != null) {
            businessKey = appBill.get("id");
        } else {
            // The SPLIT code searches split bills; any other value, including null, searches apply
            // bills, because equals is called on the constant.
            String entity = ApplyBillType.SPLIT.getNumber().equals(billType) ? SPLIT_BILL : APPLY_BILL;
            DynamicObject bill = QueryServiceHelper.queryOne(entity, "id", new QFilter("billnumber", "=", billNo).toArray());
            if (bill != null) {
                businessKey = bill.get("id");
            }
        }
        // When neither lookup finds a bill, a tip is shown instead of the flowchart.
        if (businessKey == null) {
            view.showTipNotification(ResManager.loadKDString("单据没有审批流程。", "CentralAppBillService_2", "epm-eb-business"));
            return;
        }
        WorkflowServiceHelper.viewFlowchart(view.getPageId(), businessKey);
    }

    /**
     * 列设置中属性为所给类型之一的列。
     */
    public List<String> getConfigCols(Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colTypes, List<ColCfgPropEnum> types) {
        List<String> cols = new ArrayList<>(16);
        // A null map gives an empty list; types must not be null, because contains is called on it
        // for every column.
        if (colTypes == null) {
            return cols;
        }
        for (Map<String, ColCfgPropEnum> colMap : colTypes.values()) {
            colMap.forEach((col, prop) -> {
                // A column can sit under several property types. contains keeps only its first
                // occurrence, in colTypes iteration order, so the list has no duplicates.
                if (types.contains(prop) && !cols.contains(col)) {
                    cols.add(col);
                }
            });
        }
        return cols;
    }

    /**
     * 与这些申报单同在一张审批单中的全部申报单。
     */
    public Set<String> getAllApplyBillNumbers(Set<String> billNumbers) {
        // Two steps: find the approval bills holding any given number, then read every report
        // number on those bills. The given numbers come back too when they are on such a bill.
        Set<String> appBillNos = new HashSet<>(16);
        QueryServiceHelper.query(ApproveBillUtil.BILL_ENTITY, "billno", new QFilter(RPT_BILL_NO, "in", billNumbers).toArray())
                .forEach(e -> appBillNos.add(e.getString("billno")));
        // No containing approval bill gives an empty set, not the input numbers.
        if (appBillNos.isEmpty()) {
            return new HashSet<>(0);
        }
        return getReportBillNos(new QFilter("billno", "in", appBillNos));
    }

    private Set<String> getReportBillNos(QFilter appBillFilter) {
        // Blank numbers are dropped and insertion order is kept; one approval bill with several
        // entries contributes several numbers.
        Set<String> billNos = new LinkedHashSet<>(16);
        QueryServiceHelper.query(ApproveBillUtil.BILL_ENTITY, RPT_BILL_NO, appBillFilter.toArray())
                .forEach(e -> {
                    String no = e.getString(RPT_BILL_NO);
                    if (StringUtils.isNotEmpty(no)) {
                        billNos.add(no);
                    }
                });
        return billNos;
    }

    /**
     * 汇总单所引用的申报单：同模型同申报方案、组织在汇总组织之下的申请单。其他单据没有引用。
     */
    public Set<String> getRefedBillNums(String applyBillNumber, Long modelId) {
        Set<String> billNos = new HashSet<>(16);
        QFilter filter = new QFilter("billnumber", "=", applyBillNumber);
        filter.and("model", "=", modelId);
        DynamicObject bill = QueryServiceHelper.queryOne(APPLY_BILL, "billtype,applyscheme,collectorg", filter.toArray());
        // A missing bill, or any type other than COLLECY, gives an empty set; only summary bills
        // reference others.
        if (bill == null || !ApplyBillType.COLLECY.getNumber().equals(bill.getString("billtype"))) {
            return billNos;
        }
        Long collectOrg = IDUtils.toLong(bill.get("collectorg"));
        // A collecting organization id of 0 means none is set, which ends the lookup.
        if (collectOrg == 0L) {
            return billNos;
        }
        // Organizations under the collecting organization in the main tree (view 0), with range
        // ALL_DETAIL_INCLUDE.
        Set<Long> orgs = getEntities(collectOrg, 0L, modelId, RangeEnum.ALL_DETAIL_INCLUDE.getIndex());
        QFilter refFilter = new QFilter("model", "=", modelId);
        refFilter.and("applyscheme", "=", IDUtils.toLong(bill.get("applyscheme")));
        refFilter.and("billtype", "=", ApplyBillType.APPLY.getNumber());
        // Only APPLY-type bills of the same model and apply scheme whose org is in that set are
        // referenced.
        refFilter.and("org", "in", orgs);
        QueryServiceHelper.query(APPLY_BILL, "billnumber", refFilter.toArray())
                .forEach(e -> billNos.add(e.getString("billnumber")));
        // The summary bill's own number is never part of the result.
        billNos.remove(applyBillNumber);
        return billNos;
    }

    /**
     * 单据行上调整（审批）记录的查看界面参数。
     */
    public FormShowParameter getAdjustShowPage(String billNo, long orgId, Map<String, String> dims, Long templateId,
                                               AdjustShowTypeEnum showType, ApplyBillType billType, Long datasetId, Long modelId) {
        // All search criteria go into one RecordSearchEntry, which is serialized to JSON under
        // recordSearchEntry, so the modal record form gets them as a single custom parameter.
        RecordSearchEntry entry = new RecordSearchEntry();
        entry.setBillNo(billNo);
        entry.setOrg(orgId);
        entry.setDims(dims);
        entry.setTemplate(templateId);
        entry.setType(showType);
        // A null billType leaves both the entry's bill type and billFormType null.
        entry.setBillType(billType == null ? null : billType.getNumber());
        entry.setDataset(datasetId);
        entry.setModel(modelId);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(RECORD_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("recordSearchEntry", SerializationUtils.toJsonString(entry));
        showParameter.setCustomParam("billFormType", billType == null ? null : billType.getNumber());
        return showParameter;
    }
}
