/*
 * Works out what a model workbench may show for a central approval bill. It reads account
 * permissions and expands organizations from bill entries. filterByPlans checks which approve
 * plans the current user approves and narrows the shared CentralAppShowInfo in place: its plan
 * numbers, scheme ids, entity set, templates and accounts. Permission lookups resolve to member id
 * sets, and a null from the permission helper is read as full access.
 */
package kd.epm.eb.business.centralapproval;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 根据审核方案过滤出 模型工作台需要展示内容
 */
public class AppBillDataFilterService {

    private static final Log log = LogFactory.getLog(AppBillDataFilterService.class);

    /**
     * Gives a new instance on each call; the class has no instance state, so instances are
     * interchangeable.
     */
    public static AppBillDataFilterService getInstance() {
        return new AppBillDataFilterService();
    }

    public Long getBizModelFromScheme(Long scheme) {
        DynamicObject query = QueryServiceHelper.queryOne("eb_rptscheme", "bizrange", new QFilter[]{new QFilter("id", "=", scheme)});
        // Returns 0 when no scheme row has this id, so callers get 0 rather than null.
        if (query == null) {
            return 0L;
        }
        return query.getLong("bizrange");
    }

    /**
     * 根据权限信息获取权限内的科目信息
     * 管理员返回全部科目
     */
    public Set<Long> getAccountInPerm(Long model, Long bizModel, DataPermTypeEnum perm, Long usrId) {
        Set<Long> accountSet = new HashSet<>(16);

        //请求为模型管理者则即有科目都有权限
        if (CentralAppBillService.getInstance().isModelAdmin(model, usrId)) {
            accountSet.addAll(getAllAccounts(Collections.singleton(bizModel)));
        }else{
            // Falls back to every leaf account when the lookup returns null, which getDimMemInPerm
            // uses to mean full permission.
            Set<Long> dimMemInPerm = getDimMemInPerm(SysDimensionEnum.Account.getNumber(), Collections.singleton(bizModel), model, perm, usrId);
            if (dimMemInPerm != null) {
                accountSet.addAll(dimMemInPerm);
            }else {
                accountSet.addAll(getAllAccounts(Collections.singleton(bizModel)));
            }

        }


        return accountSet;
    }

    public Set<Long> getAllAccounts(Set<Long> bizModels) {
        Set<Long> dataSetIds = new HashSet<>(16);
        Set<Long> accounts = new HashSet<>(16);
        // Collects dataset ids across all business models, and skips the account query when there
        // are none.
        bizModels.forEach(e -> dataSetIds.addAll(BusinessModelServiceHelper.getInstance().queryDataSetIds(e)));
        if (dataSetIds.size() == 0) {
            return accounts;
        }
        accounts.addAll(getAccountByDatasets(dataSetIds));
        return accounts;

    }

    private Set<Long> getAccountByDatasets(Set<Long> dataSetIds) {
        Set<Long> memList = new HashSet<>(16);

        QFBuilder qfBuilder = new QFBuilder("dataset", "in", dataSetIds);
        // Only leaf account members are returned; parent nodes of the account tree are left out.
        qfBuilder.add(new QFilter("isleaf", "=", true));

        DynamicObjectCollection dcs = QueryServiceHelper
                .query("epm_accountmembertree", "id",
                        qfBuilder.toArray());
        if (dcs == null || dcs.size() == 0) {
            return memList;
        }
        for (DynamicObject dc : dcs) {
            memList.add(dc.getLong("id"));
        }

        return memList;
    }

    public Set<Long> getDimMemInPerm(String dimNum, Set<Long> bizModels, Long model, DataPermTypeEnum perm, Long usrId) {
        Set<Long> dimMem = new HashSet<>(16);
        // The result is the union of permitted members over all business models. As soon as one
        // model gives null (full access), the method returns null and drops what it had gathered.
        // For example, {1,2} for the first model and null for the second returns null.
        for (Long bizModel : bizModels) {
            Set<Long> permMemIds = DimMembPermHelper
                    .getPermMembIds(usrId, dimNum, model, bizModel, perm, true);

            //若权限组返回null，代表一个数据维度拥有全部权限，不会出现二次过滤。
            if (permMemIds == null) {
                return null;
            }
            if (permMemIds.size() != 0) {
                dimMem.addAll(permMemIds);
            }
        }


        return dimMem;
    }


    public void filterByPlans(ApproveBill approveBill, List<ApprovePlan> plans, CentralAppShowInfo showInfo) {
        boolean needAccount = true;
        Set<Long> accounts = new HashSet<>(16);
        Set<Long> templateSet = new HashSet<>(16);
        Set<Long> preEntitySet = new HashSet<>(16);
        Set<String> curPlans = showInfo.getCurPlans();
        Set<Long> curCentralScheme = showInfo.getCurCentralScheme();
        Long usrId = UserUtils.getUserId();
        ApprovePlanUtil instance = ApprovePlanUtil.getInstance();

        for (ApprovePlan plan : plans) {
            boolean isApprover = false;
            // For central-approval plans, each matched scheme whose approvers include the user
            // adds its entities and accounts to the running unions and records its id in showInfo.
            if (plan.isCenApprove()) {
                List<Long> centralPlans = plan.getCentralPlans();
                List<CentralScheme> centralSchemes = instance.getCentralSchemesById(centralPlans, true);
                for (CentralScheme centralScheme : centralSchemes) {
                    Set<Long> approvers = centralScheme.getApprovers();
                    if (approvers.contains(usrId)) {
                        preEntitySet.addAll(centralScheme.getEntities());
                        accounts.addAll(centralScheme.getAccounts());
                        curCentralScheme.add(centralScheme.getId());
                        isApprover = true;
                    }
                }
            } else {
                Set<Long> approverIds = new HashSet<>(16);
                //判断审批人
                Map<ApproverTypeEnum, List<ApproverDto>> approvers = plan.getApprovers();
                // Each approver type and its entries are resolved against the bill into concrete
                // user ids.
                approvers.forEach((key, value) -> {
                    //获取到实际的审批人信息
                    approverIds.addAll(instance.getApprovers(key, value, approveBill));
                });
                if (approverIds.contains(usrId)) {
                    isApprover = true;
                }
                // Any non-central plan turns off the account restriction for the whole result,
                // even when the user is not its approver.
                needAccount = false;
            }
            if (!isApprover) {
                continue;
            }
            // curPlans is showInfo's own set, so adding here changes showInfo directly.
            curPlans.add(plan.getNumber());
            templateSet.addAll(plan.getTemplates());
        }

        // The entity set is intersected with the matched schemes' entities, and only when some
        // central scheme matched. retainAll changes the set that getEntitySet returned.
        if (preEntitySet.size() != 0) {
            Set<Long> orgSet = showInfo.getEntitySet();
            orgSet.retainAll(preEntitySet);
            showInfo.setEntitySet(orgSet);
        }
        // Templates are narrowed to the union of the matched plans' templates. When no plan
        // matched, the templates are left unchanged.
        if (templateSet.size() != 0) {
            Set<Long> templates = showInfo.getTemplates();
            templates.retainAll(templateSet);
            showInfo.setTemplates(templates);
        }
        // The account set is replaced, not intersected, with the union of the matched schemes'
        // accounts. This happens only when every plan was central and curPlans holds at least one
        // entry.
        if (curPlans.size() != 0 && needAccount) {
            showInfo.setAccountSet(accounts);
        }

    }

    public void getEntryInfos(List<ApproveBillEntry> entity, Set<String> billNos,
                              Set<Long> templates, Set<Long> orgSet, Long modelId) {
        // The caller owns the output sets; entries only add to them, and nothing is ever removed.
        if (entity == null || entity.size() == 0) {
            return;
        }
        Set<Long> centralOrg = new HashSet<>(16);

        entity.forEach(e -> {
            billNos.add(e.getReportBillNo());
            templates.add(e.getTemplate());
            orgSet.add(e.getEntity());

            Long centralEntity = e.getCentralEntity();
            // A central entity of 0 means the entry has none and is skipped.
            if (centralEntity != 0) {
                centralOrg.add(centralEntity);
            }
        });

        //找到直属上级中央组织，扩展其子公司信息
        if (centralOrg.size() != 1 || !centralOrg.contains(0L)) {
            // Each central organization adds its whole range, including details, to orgSet,
            // widening it beyond the entries' own entities.
            centralOrg.forEach(e -> orgSet.addAll(CentralAppBillService.getInstance().getEntities(e, 0L, modelId, RangeEnum.ALL_DETAIL_INCLUDE.getIndex())));
        }
    }

    /**
     * 获取到明细主体范围内组织
     */
    private Set<Long> getDetailEntities(Set<Long> preEntitySet, Long bizModel, Long modelId) {
        // Maps entity ids to cached members, finds the business model's entity view, then expands
        // each member to its detail-including range and returns the ids. Each early exit returns a
        // new empty set.
        Set<Member> detailMembers = new HashSet<>(16);

        String dimNumber = SysDimensionEnum.Entity.getNumber();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Member> members = preEntitySet.stream()
                .map(e -> modelCacheHelper.getMember(dimNumber, e))
                .collect(Collectors.toSet());
        if (members.size() == 0) {
            return new HashSet<>(16);
        }

        // With no views for this business model there is no view to expand in, so the result is
        // empty.
        Map<String, Long> views = modelCacheHelper.getViewsByBusModel(bizModel);
        if (views == null) {
            return new HashSet<>(16);
        }
        Long view = views.get(dimNumber);

        members.forEach(e -> detailMembers.addAll(modelCacheHelper.getMember(dimNumber, view, e.getNumber(), RangeEnum.ALL_DETAIL_INCLUDE.getIndex())));
        if (detailMembers.size() == 0) {
            return new HashSet<>(16);
        }

        return detailMembers.stream().map(BaseCache::getId).collect(Collectors.toSet());
    }


}
