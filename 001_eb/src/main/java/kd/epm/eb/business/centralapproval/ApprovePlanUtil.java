/*
 * Reads approval plans and central schemes into ApprovePlan and CentralScheme objects, works out
 * the real approver user ids for a bill, and detects overlap between central schemes. loadPlans
 * groups each plan's approver settings by type (user, role, relation). getApprovers turns one
 * group into user ids through perm_userrole role assignments, fields of the loaded approval bill,
 * or GetUsersUtil reporting relations. getCentralSchemeMutexInfo compares the accounts and
 * organizations of the current schemes with each other scheme to report conflicts. The
 * package-visible mulIds and refId read multi-select and reference fields as ids throughout.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproverRelationEnum;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.CentralSchemeMutexInfo;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 审批方案（eb_centralappplanentity）与归口方案（eb_centralscheme）的读取和审批人解析。
 * <p>审批方案：number、name、model、cenapprove（是否归口审批）、approvetype（审批分类 eb_approvaltype）、
 * centralplans（引用的归口方案）、templateentry.billtemplate（适用模板）、approver（指定用户）、
 * roleentry（role、billorgkey）、relationentry（referenceperson、relation）。
 * 归口方案：name、centralentity（归口组织）、effectstatus、approver、entity、account（多选基础资料）。
 */
public class ApprovePlanUtil {

    public static final String PLAN_ENTITY = "eb_centralappplanentity";
    public static final String SCHEME_ENTITY = "eb_centralscheme";

    private static class InnerClass {
        private static final ApprovePlanUtil INSTANCE = new ApprovePlanUtil();
    }

    public static ApprovePlanUtil getInstance() {
        return InnerClass.INSTANCE;
    }

    private ApprovePlanUtil() {
    }

    /**
     * @param onlyEffect 只取已生效的归口方案
     */
    public List<CentralScheme> getCentralSchemesById(List<Long> ids, boolean onlyEffect) {
        List<CentralScheme> schemes = new ArrayList<>(16);
        if (ids == null || ids.isEmpty()) {
            return schemes;
        }
        QFilter filter = new QFilter("id", "in", ids);
        if (onlyEffect) {
            // effectstatus "1" marks an effective scheme; with onlyEffect false, schemes of every
            // status are returned.
            filter.and("effectstatus", "=", "1");
        }
        // Ids that are not found, or are filtered out by status, are simply absent, so the result
        // can be shorter than ids.
        for (DynamicObject obj : BusinessDataServiceHelper.load(SCHEME_ENTITY, "id,name,centralentity,effectstatus,approver,entity,account", filter.toArray())) {
            CentralScheme scheme = new CentralScheme();
            scheme.setId(obj.getLong("id"));
            scheme.setName(obj.getString("name"));
            scheme.setCentralEntity(refId(obj.get("centralentity")));
            scheme.setApprovers(mulIds(obj, "approver"));
            scheme.setEntities(mulIds(obj, "entity"));
            scheme.setAccounts(mulIds(obj, "account"));
            schemes.add(scheme);
        }
        return schemes;
    }

    public List<ApprovePlan> getApprovePlansByNumber(Set<String> numbers, Long model) {
        if (numbers == null || numbers.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Plans are matched by number within the given model only; numbers with no plan in that
        // model are missing from the result without error.
        QFilter filter = new QFilter("number", "in", numbers);
        filter.and("model", "=", model);
        return loadPlans(filter);
    }

    List<ApprovePlan> loadPlans(QFilter filter) {
        List<ApprovePlan> plans = new ArrayList<>(16);
        for (DynamicObject obj : BusinessDataServiceHelper.load(PLAN_ENTITY,
                "id,number,name,model,cenapprove,centralplans,templateentry.billtemplate,approver,roleentry.role,roleentry.billorgkey,relationentry.referenceperson,relationentry.relation",
                filter.toArray())) {
            ApprovePlan plan = new ApprovePlan();
            plan.setNumber(obj.getString("number"));
            plan.setName(obj.getString("name"));
            plan.setCenApprove(obj.getBoolean("cenapprove"));
            // The referenced scheme ids come from a HashSet, so the list order does not follow the
            // order on the form.
            plan.setCentralPlans(new ArrayList<>(mulIds(obj, "centralplans")));
            Set<Long> templates = new HashSet<>(16);
            for (DynamicObject row : obj.getDynamicObjectCollection("templateentry")) {
                templates.add(refId(row.get("billtemplate")));
            }
            plan.setTemplates(templates);
            // A type becomes a key only when the plan has at least one row of it. For example, a
            // plan with no role rows has no ROLE key, so a caller looking up that type passes null
            // to getApprovers and gets an empty set.
            Map<ApproverTypeEnum, List<ApproverDto>> approvers = new HashMap<>(4);
            for (Long user : mulIds(obj, "approver")) {
                ApproverDto dto = new ApproverDto();
                dto.setApproverId(user);
                approvers.computeIfAbsent(ApproverTypeEnum.USER, k -> new ArrayList<>()).add(dto);
            }
            for (DynamicObject row : obj.getDynamicObjectCollection("roleentry")) {
                ApproverDto dto = new ApproverDto();
                dto.setApproverId(refId(row.get("role")));
                dto.setBillOrgKey(row.getString("billorgkey"));
                approvers.computeIfAbsent(ApproverTypeEnum.ROLE, k -> new ArrayList<>()).add(dto);
            }
            for (DynamicObject row : obj.getDynamicObjectCollection("relationentry")) {
                ApproverDto dto = new ApproverDto();
                dto.setReferencePerson(row.getString("referenceperson"));
                dto.setRelation(row.getInt("relation"));
                approvers.computeIfAbsent(ApproverTypeEnum.RELATION, k -> new ArrayList<>()).add(dto);
            }
            plan.setApprovers(approvers);
            plans.add(plan);
        }
        return plans;
    }

    /**
     * 审批方案的审批分类名称（未设分类时为空串）。
     */
    public String getApprovePlanClassifyName(ApprovePlan plan) {
        // The plan is looked up by number alone, without a model condition.
        DynamicObject obj = QueryServiceHelper.queryOne(PLAN_ENTITY, "approvetype.name",
                new QFilter("number", "=", plan.getNumber()).toArray());
        // An empty string is returned both when no plan is found and when the plan has no
        // classification.
        return obj == null || obj.getString("approvetype.name") == null ? "" : obj.getString("approvetype.name");
    }

    /**
     * 按审批人设置取出该单据实际的审批人：指定用户；角色下属于单据组织的用户；参考人的汇报关系用户。
     */
    public Set<Long> getApprovers(ApproverTypeEnum type, List<ApproverDto> approvers, ApproveBill approveBill) {
        Set<Long> users = new HashSet<>(16);
        if (approvers == null) {
            return users;
        }
        // The approval bill is loaded at most once per call, the first time a ROLE or RELATION row
        // needs it, and then shared by later rows.
        DynamicObject billObj = null;
        for (ApproverDto dto : approvers) {
            switch (type) {
                case USER:
                    users.add(dto.getApproverId());
                    break;
                case ROLE:
                    // Without billOrgKey, or when the bill holds no value for that key, the filter
                    // is by role alone, so every user holding the role in any org is returned.
                    QFilter filter = new QFilter("role", "=", dto.getApproverId());
                    if (StringUtils.isNotEmpty(dto.getBillOrgKey())) {
                        billObj = billObj == null ? loadBill(approveBill) : billObj;
                        Set<Long> orgs = billValues(billObj, dto.getBillOrgKey());
                        if (!orgs.isEmpty()) {
                            // With billOrgKey, role holders are limited to the orgs read from that
                            // bill field, either on the head or across the entry rows.
                            filter.and("org", "in", orgs);
                        }
                    }
                    QueryServiceHelper.query("perm_userrole", "user", filter.toArray())
                            .forEach(e -> users.add(IDUtils.toLong(e.get("user"))));
                    break;
                case RELATION:
                    billObj = billObj == null ? loadBill(approveBill) : billObj;
                    // A "creator" reference uses the creator id already on the ApproveBill when it
                    // is set; any other key, or a missing creator, is read from the loaded bill
                    // through billValues.
                    Set<Long> refUsers = "creator".equals(dto.getReferencePerson()) && approveBill.getCreator() != null
                            ? new HashSet<>(Collections.singleton(approveBill.getCreator()))
                            : billValues(billObj, dto.getReferencePerson());
                    // An unknown relation index gives null, and that row then adds no users.
                    ApproverRelationEnum relation = ApproverRelationEnum.getByIndex(dto.getRelation());
                    if (relation != null) {
                        users.addAll(GetUsersUtil.getInstance().getUsersByType(refUsers, relation, false));
                    }
                    break;
                default:
                    break;
            }
        }
        return users;
    }

    /**
     * 流程中当前节点的审批方案：单据停在该节点时所记录的等待方案（逗号分隔），没有时为 null。
     */
    public String getPlanByWorkFlow(String businessKey, String curNode) {
        // businessKey is the approval bill id as a string.
        DynamicObject bill = QueryServiceHelper.queryOne(ApproveBillUtil.BILL_ENTITY, "curnode,centralwaitplan",
                new QFilter("id", "=", IDUtils.toLong(businessKey)).toArray());
        // Returns null when the bill is missing, curNode is null, or the bill now sits on another
        // node, so a workflow node that is out of date gets no plan.
        if (bill == null || curNode == null || !curNode.equals(bill.getString("curnode"))) {
            return null;
        }
        String plans = bill.getString("centralwaitplan");
        return StringUtils.isEmpty(plans) ? null : plans;
    }

    /**
     * 当前归口方案与他人正在审批的归口方案之间的冲突：key 为他人的方案，值为与当前方案重叠的科目和组织。
     */
    public Map<Long, CentralSchemeMutexInfo> getCentralSchemeMutexInfo(Set<Long> curSchemes, Set<Long> otherSchemes) {
        Map<Long, CentralSchemeMutexInfo> result = new HashMap<>(16);
        // Example: current schemes cover accounts {1,2} and entities {10}; another scheme covering
        // accounts {2,3} and entities {10,11} is reported with accounts {2} and entities {10}. A
        // scheme whose accounts overlap but whose entities do not is not a conflict.
        if (curSchemes == null || curSchemes.isEmpty() || otherSchemes == null || otherSchemes.isEmpty()) {
            return result;
        }
        Set<Long> curAccounts = new HashSet<>(16);
        Set<Long> curEntities = new HashSet<>(16);
        // Schemes are loaded whatever their effect status, so schemes that are not yet effective
        // also take part in the comparison.
        for (CentralScheme scheme : getCentralSchemesById(new ArrayList<>(curSchemes), false)) {
            curAccounts.addAll(scheme.getAccounts());
            curEntities.addAll(scheme.getEntities());
        }
        for (CentralScheme scheme : getCentralSchemesById(new ArrayList<>(otherSchemes), false)) {
            Set<Long> accounts = new HashSet<>(scheme.getAccounts());
            accounts.retainAll(curAccounts);
            Set<Long> entities = new HashSet<>(scheme.getEntities());
            entities.retainAll(curEntities);
            if (accounts.isEmpty() || entities.isEmpty()) {
                continue;
            }
            CentralSchemeMutexInfo info = new CentralSchemeMutexInfo();
            info.setName(scheme.getName());
            info.setAccounts(accounts);
            info.setEntities(entities);
            // The result is keyed by the other scheme's id. Other schemes that were not found are
            // absent, as are those without both kinds of overlap.
            result.put(scheme.getId(), info);
        }
        return result;
    }

    private DynamicObject loadBill(ApproveBill approveBill) {
        return BusinessDataServiceHelper.loadSingle(approveBill.getId(), ApproveBillUtil.BILL_ENTITY);
    }

    /** 单据头或分录（centralapprptentity）上某字段的取值 id。 */
    private Set<Long> billValues(DynamicObject billObj, String key) {
        // The head field is checked first; when it has a value, only that single id is returned
        // and the entry rows are not read. Otherwise the value of each centralapprptentity row
        // that has one is collected.
        Set<Long> ids = new HashSet<>(16);
        if (billObj == null || StringUtils.isEmpty(key)) {
            return ids;
        }
        Object head = billObj.get(key);
        if (head != null) {
            ids.add(refId(head));
            return ids;
        }
        for (DynamicObject row : billObj.getDynamicObjectCollection(ApproveBillUtil.BILL_ENTRY)) {
            Object value = row.get(key);
            if (value != null) {
                ids.add(refId(value));
            }
        }
        return ids;
    }

    static Set<Long> mulIds(DynamicObject obj, String key) {
        Set<Long> ids = new HashSet<>(16);
        Object value = obj.get(key);
        if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                // Multi-select base data comes as rows holding the referenced record under
                // fbasedataid; plain values are taken as they are.
                Object base = row instanceof DynamicObject ? ((DynamicObject) row).get("fbasedataid") : row;
                Long id = refId(base);
                // Zero ids are dropped, so an empty selection adds nothing. A value that is not a
                // collection yields an empty set.
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    static Long refId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return IDUtils.toLong(value);
    }
}
