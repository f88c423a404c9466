/*
 * Copies data from a main budget model into a sub model whose parentnumber names it, and reports
 * what was synced through log rows and a sync status on the sub model. modelSync checks that both
 * models exist, share a datasource and that the executing user may manage the main model. It then
 * builds a form-id-to-record-id map from the scheme's foundway and hands it to syncSubModel.
 * syncSubModel holds a distributed lock and sorts the data into delete, modify, add-edit, add and
 * empty buckets. It widens that set with members referenced by templates, business rules and
 * examine rules, adjusts parent/level fields, then deletes and imports in its own transaction
 * before writing logs and status. The public rendering helpers at the end read the same sync
 * fields to mark rows in list views.
 */
package kd.epm.eb.formplugin.sonmodel.sync.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.DataModelFormCommon;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.Part.DataModelICUtil;
import kd.epm.eb.formplugin.dataModelTrans.Part.DataModelViewUtil;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub.DMMainSubConfig;
import kd.epm.eb.formplugin.dataModelTrans.api.MainSubLoadModelJsonParam;
import kd.epm.eb.formplugin.dataModelTrans.api.MainSubModelTransApi;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.rulemanage.utils.RuleRefMember;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubListDataFilterUtil;
import kd.epm.eb.formplugin.sonmodel.MainSubModelEnum;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.formplugin.sonmodel.sync.constant.BgmdMainSubModelSyncConstant;
import kd.epm.eb.formplugin.sonmodel.sync.entity.BgmdMainSubModelLog;
import kd.epm.eb.formplugin.sonmodel.sync.enums.MainSubModelSyncStatusEnum;
import kd.epm.eb.formplugin.sonmodel.sync.enums.MainSubModelSyncTypeEnum;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 主子体系同步操作入口类，基于dataModelTrans的同步子体系实现，增加了失败日志的记录
 */
public class BgmdMainSubModelSyncService {

    private static final Log log = LogFactory.getLog(BgmdMainSubModelSyncService.class);

    /**
     * Holder idiom: the JVM creates the singleton only when getInstance first touches InnerClass,
     * and class initialisation makes that creation happen once even under concurrent callers.
     */
    private static class InnerClass {
        private static final BgmdMainSubModelSyncService instance = new BgmdMainSubModelSyncService();
    }

    public static BgmdMainSubModelSyncService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Option bag for one sync run. Every category flag defaults to true and isAddSync to false, so
     * the shorter constructors leave template, add, delete and modify syncing switched on. Only
     * the nine-argument constructor can turn them off, unless the setters are used afterwards.
     */
    public static class ModelSyncParam {

        private String subModelNumber;

        private boolean isSyncExamine = true; //是否同步审核规则

        private boolean isSyncBizRule = true; //是否同步业务规则

        private boolean isSyncTemplate = true; //是否同步模板

        private boolean isSyncAdd = true; //是否同步新增数据

        private boolean isSyncDelete = true; //是否同步删除数据

        private boolean isSyncModify = true; //是否同步修改的数据

        private Long executeUserId; //执行同步的用户id

        /**
         * Only read by downLoadJsonFile; when null, the JSON that is about to be imported is never
         * offered as a download.
         */
        private IFormView formView = null;

        /**
         * Read only on the PARTIAL_SYNC path of syncSubModel, where true makes both JSON loads use
         * OutputTypeEnum.BIZMODEL instead of PARTIAL_SYNC.
         */
        private boolean isAddSync = false; //是否增量同步

        /**
         * Full constructor; the only one that sets the template, add, delete and modify flags, and
         * it leaves formView null.
         */
        public ModelSyncParam(String subModelNumber, boolean isSyncExamine, boolean isSyncBizRule, boolean isSyncTemplate,
                boolean isSyncAdd, boolean isSyncDelete, boolean isSyncModify, Long executeUserId, boolean isAddSync) {
            this.subModelNumber = subModelNumber;
            this.isSyncExamine = isSyncExamine;
            this.isSyncBizRule = isSyncBizRule;
            this.isSyncTemplate = isSyncTemplate;
            this.isSyncAdd = isSyncAdd;
            this.isSyncDelete = isSyncDelete;
            this.isSyncModify = isSyncModify;
            this.executeUserId = executeUserId;
            this.isAddSync = isAddSync;
        }

        /**
         * Leaves template, add, delete and modify syncing at true and formView null.
         */
        public ModelSyncParam(String subModelNumber, boolean isSyncExamine, boolean isSyncBizRule, Long executeUserId, boolean isAddSync) {
            this.subModelNumber = subModelNumber;
            this.isSyncBizRule = isSyncBizRule;
            this.isSyncExamine = isSyncExamine;
            this.executeUserId = executeUserId;
            this.isAddSync = isAddSync;
        }


        /**
         * Same as the previous constructor but also keeps a form view, so a JSON download can be
         * offered during the import step.
         */
        public ModelSyncParam(String subModelNumber, boolean isSyncExamine, boolean isSyncBizRule, Long executeUserId, IFormView formView, boolean isAddSync) {

            this.subModelNumber = subModelNumber;
            this.isSyncBizRule = isSyncBizRule;
            this.isSyncExamine = isSyncExamine;
            this.executeUserId = executeUserId;

            this.isAddSync = isAddSync;

            this.formView = formView;
        }

        /**
         * No isAddSync argument, so the PARTIAL_SYNC path always loads with the PARTIAL_SYNC
         * output type for objects built here.
         */
        public ModelSyncParam(String subModelNumber, boolean isSyncExamine, boolean isSyncBizRule, Long executeUserId, IFormView formView) {
            this.subModelNumber = subModelNumber;
            this.isSyncBizRule = isSyncBizRule;
            this.isSyncExamine = isSyncExamine;
            this.executeUserId = executeUserId;

            this.formView = formView;
        }

        public boolean isSyncTemplate() {
            return isSyncTemplate;
        }

        public void setSyncTemplate(boolean syncTemplate) {
            isSyncTemplate = syncTemplate;
        }

        public boolean isSyncAdd() {
            return isSyncAdd;
        }

        public void setSyncAdd(boolean syncAdd) {
            isSyncAdd = syncAdd;
        }

        public boolean isSyncDelete() {
            return isSyncDelete;
        }

        public void setSyncDelete(boolean syncDelete) {
            isSyncDelete = syncDelete;
        }

        public boolean isSyncModify() {
            return isSyncModify;
        }

        public void setSyncModify(boolean syncModify) {
            isSyncModify = syncModify;
        }

        public boolean isAddSync() {
            return isAddSync;
        }

        public void setAddSync(boolean addSync) {
            isAddSync = addSync;
        }

        public IFormView getFormView() {
            return formView;
        }

        public void setFormView(IFormView formView) {
            this.formView = formView;
        }

        public Long getExecuteUserId() {
            return executeUserId;
        }

        public void setExecuteUserId(Long executeUserId) {
            this.executeUserId = executeUserId;
        }

        public String getSubModelNumber() {
            return subModelNumber;
        }

        public void setSubModelNumber(String subModelNumber) {
            this.subModelNumber = subModelNumber;
        }

        public boolean isSyncExamine() {
            return isSyncExamine;
        }

        public void setSyncExamine(boolean syncExamine) {
            isSyncExamine = syncExamine;
        }

        public boolean isSyncBizRule() {
            return isSyncBizRule;
        }

        public void setSyncBizRule(boolean syncBizRule) {
            isSyncBizRule = syncBizRule;
        }
    }

    /**
     * 查询模型对应的体系的数据源id
     *
     * @param modelId
     * @return
     */
    private Long queryModelDataSourceId(Long modelId) {
        // Returns 0 both for an empty id and for a model row that cannot be found, so callers
        // compare plain values and never see null.
        if (IDUtils.isEmptyLong(modelId)) {
            return 0L;
        }
        QFilter filter = new QFilter("id", "=", modelId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "datasource", filter.toArray());
        if (dynamicObject == null) {
            return 0L;
        }
        // getLong on the datasource field yields the referenced datasource id; modelSync compares
        // the main and sub values with equals.
        return dynamicObject.getLong("datasource");
    }


    /**
     * 根据子体系编号和主体系编号实现子体系数据同步操作
     *
     * @param modelSyncParam
     */
    public void modelSync(ModelSyncParam modelSyncParam) {
        // Each early return below ends the run quietly. Only the datasource mismatch throws, and
        // only the datasource and permission exits write an info line through addLog.
        if (modelSyncParam == null) {
            return;
        }
        String subModelNumber = modelSyncParam.getSubModelNumber();
        // queryMainModelObj reads the sub model's parentnumber and loads the model with that
        // shownumber. It returns null on a blank number, a missing row or any query exception.
        DynamicObject mainModelObj = queryMainModelObj(subModelNumber);
        if (mainModelObj == null) {
            return;
        }
        DynamicObject subModelObj = queryModelObj(subModelNumber);
        if (subModelObj == null) {
            return;
        }
        long mainModelId = mainModelObj.getLong("id");
        long subModelId = subModelObj.getLong("id");

        // Both ids come back as 0 for a missing row, so the equality check below compares two
        // non-null Long values.
        Long mainModelDataSourceId = queryModelDataSourceId(mainModelId);
        Long subModelDataSourceId = queryModelDataSourceId(subModelId);
        if (!mainModelDataSourceId.equals(subModelDataSourceId)) {
            addLog("0", "datasource not equal.");
            throw new KDBizException(ResManager.loadKDString("主子体系数据源不一致，不允许同步。",
                    "BgmdMainSubModelSyncService_1", "epm-eb-formplugin"));
        }

        // The returned set lists the models the executing user may manage. An empty result or one
        // without the main model id stops the run after a log line, with no exception for the
        // caller.
        Set<Long> limitedModelListByUser = MemberPermHelper.getLimitedModelListByUser(null, modelSyncParam.getExecuteUserId());

        if (CollectionUtils.isEmpty(limitedModelListByUser)) {
            addLog("1", "no model manager perm");
            return;
        }

        if (!limitedModelListByUser.contains(mainModelObj.getLong("id"))) {
            addLog("2", "no model manager perm");
            return;
        }

        // The scheme row stores how the sub model was set up; its foundway value chooses both the
        // output type and whether an id map is built at all.
        DynamicObject mainSubModelBaseScheme = MainSubModelService.getInstance().getMainSubModelId(subModelNumber);
        if (mainSubModelBaseScheme == null) {
            return;
        }
        String foundway = mainSubModelBaseScheme.getString("foundway");
        // No id map is passed on this branch, so syncSubModel skips its business-model widening
        // and loads with OutputTypeEnum.ALL.
        if ("1".equalsIgnoreCase(foundway)) {// 按体系出：引用方案，出所有基础数据
            syncSubModel(mainSubModelBaseScheme, mainModelObj, subModelObj, subModelNumber, null, OutputTypeEnum.ALL, modelSyncParam);
        } else if ("2".equalsIgnoreCase(foundway)) {// 按用户：用户定义模型出数
            // Only the business model ids chosen on the scheme are passed, keyed by the business
            // model form id, and the load uses OutputTypeEnum.BIZMODEL.
            DynamicObjectCollection bizmodel = mainSubModelBaseScheme.getDynamicObjectCollection("bizmodel");
            Set<Long> bizModelIdSet = new HashSet<>(bizmodel.size());
            bizmodel.forEach(p -> {
                bizModelIdSet.add(p.getDynamicObject("fbasedataid").getLong("id"));
            });
            Map<String, Set<Long>> param = new HashMap<>(16);
            param.put("eb_businessmodel", bizModelIdSet);
            syncSubModel(mainSubModelBaseScheme, mainModelObj, subModelObj, subModelNumber, param, OutputTypeEnum.BIZMODEL, modelSyncParam);
        } else if ("3".equalsIgnoreCase(foundway)) { // 按选择：分录出所有基础数据
            // 从方案中取出基础数据信息
            // 1.根据formid,key记录元数据id的map
            Map<String, Set<Long>> param = new HashMap<>(16);
            // Groups the scheme's entry ids by resolved form id first, so each form's main-model
            // ids can be mapped to sub-model ids in one query pair.
            Map<String, Set<Long>> paramTemp = new HashMap<>(16);

            DynamicObjectCollection entryentity = mainSubModelBaseScheme.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isNotEmpty(entryentity)) {
                for (DynamicObject dynamicObject : entryentity) {
                    String reletype = dynamicObject.getString("reletype");
                    long reledataid = dynamicObject.getLong("reledataid");
                    // A reletype that MainSubModelEnum recognises is mapped to its entity form id;
                    // any other value is used as the form id itself. A blank result drops the
                    // entry.
                    MainSubModelEnum enumByTree = MainSubModelEnum.getEnumByTree(reletype);
                    String formId = "";
                    if (enumByTree == null) {
                        formId = reletype;
                    } else {
                        formId = enumByTree.getEntity();
                    }
                    if (StringUtils.isBlank(formId)) {
                        continue;
                    }
                    Set<Long> relatedDataIds = paramTemp.computeIfAbsent(formId, t -> new HashSet<>(16));
                    relatedDataIds.add(reledataid);
                }
            }
            // For every form, param ends up holding the main ids plus the ids of sub-model records
            // with the same numbers. Example: main ids {101, 102} with numbers {A, B}, where the
            // sub model has A as id 901, give {101, 102, 901}.
            for (Map.Entry<String, Set<Long>> entry : paramTemp.entrySet()) {
                String formId = entry.getKey();
                Set<Long> mainModelBaseDataIds = entry.getValue();
                if (CollectionUtils.isEmpty(mainModelBaseDataIds)) {
                    continue;
                }
                param.put(formId, mainModelBaseDataIds);
                // Translates main ids to numbers, which are then looked up inside the sub model;
                // examine categories go through their code field instead of number.
                Set<String> numbers = queryBaseDataNumberByIds(formId, mainModelBaseDataIds);
                Set<Long> subModelBaseDataIds = queryBaseDataIdSet(formId, numbers, subModelId);
                Set<Long> longs = param.computeIfAbsent(formId, t -> new HashSet<>(16));
                longs.addAll(subModelBaseDataIds);

                // Entity and user-defined dimension selections also pull in view members and
                // dimension views, because members are synced together with their positions in
                // views.
                if (StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.Entity.getFormID()) ||
                        StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.userdefine.getFormID())) {
                    QFilter filter = new QFilter("id", "in", mainModelBaseDataIds);
                    // Looks up eb_viewmember rows whose own id is in the selected id set, and
                    // gathers their ids, view ids and view numbers.
                    DynamicObjectCollection viewMemberNumbers = QueryServiceHelper.query("eb_viewmember", "id, number, view.id, view.number, dimension.number", filter.toArray());
                    Set<Long> viewMemberIdSet = new HashSet<>(16);
                    Set<Long> dimensionViewIdSet = new HashSet<>(16);
                    // dimensionNumber keeps the first non-blank value it sees. That single value
                    // is then used for every view in the sub-model lookup below.
                    String viewNumber = "";
                    String dimensionNumber = "";
                    Map<String, Set<String>> dimensionViewMemberNumMap = new HashMap<>(16);
                    for (DynamicObject viewMemberNumber : viewMemberNumbers) {
                        viewMemberIdSet.add(viewMemberNumber.getLong("id"));
                        dimensionViewIdSet.add(viewMemberNumber.getLong("view.id"));
                        viewNumber = viewMemberNumber.getString("view.number");
                        if (StringUtils.isBlank(dimensionNumber)) {
                            dimensionNumber = viewMemberNumber.getString("dimension.number");
                        }
                        String number = viewMemberNumber.getString("number");
                        Set<String> strings = dimensionViewMemberNumMap.computeIfAbsent(viewNumber, t -> new HashSet<>(16));
                        strings.add(number);
                    }
                    // For each view number, finds sub-model view members with the same dimension,
                    // view number and member numbers. Their ids and view ids join the main-model
                    // ones, so both sides of each view travel in param.
                    for (Map.Entry<String, Set<String>> stringSetEntry : dimensionViewMemberNumMap.entrySet()) {
                        viewNumber = stringSetEntry.getKey();
                        Set<String> value = stringSetEntry.getValue();
                        QFilter filter1 = new QFilter("model", "=", subModelId);
                        filter1.and("dimension.number", "=", dimensionNumber);
                        filter1.and("view.number", "=", viewNumber);
                        filter1.and("number", "in", value);
                        DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", "id, number, view.id, view.number, dimension.number", filter1.toArray());
                        for (DynamicObject dynamicObject : query) {
                            viewMemberIdSet.add(dynamicObject.getLong("id"));
                            dimensionViewIdSet.add(dynamicObject.getLong("view.id"));
                        }
                    }
                    Set<Long> viewMemberIds = param.computeIfAbsent(DataModelTransEnum.viewmember.getFormID(), t -> new HashSet<>(16));
                    viewMemberIds.addAll(viewMemberIdSet);
                    Set<Long> dimensionViewIds = param.computeIfAbsent(DataModelTransEnum.dimensionview.getFormID(), t -> new HashSet<>(16));
                    dimensionViewIds.addAll(dimensionViewIdSet);

                    // View members in views whose source is "1", referencing either the main or
                    // the sub member ids, add their view ids as well.
                    QFilter filter1 = new QFilter("view.source", "=", "1");
                    filter1.and("memberid", "in", mainModelBaseDataIds);
                    viewMemberNumbers = QueryServiceHelper.query("eb_viewmember", "view.id", filter1.toArray());
                    for (DynamicObject viewMemberNumber : viewMemberNumbers) {
                        dimensionViewIdSet.add(viewMemberNumber.getLong("view.id"));
                    }

                    QFilter filter21 = new QFilter("view.source", "=", "1");
                    filter21.and("memberid", "in", subModelBaseDataIds);
                    viewMemberNumbers = QueryServiceHelper.query("eb_viewmember", "view.id", filter21.toArray());
                    for (DynamicObject viewMemberNumber : viewMemberNumbers) {
                        dimensionViewIdSet.add(viewMemberNumber.getLong("view.id"));
                    }
                    // The set was already handed to param before the source-filtered view ids were
                    // added. Because computeIfAbsent returns the existing set here, this addAll is
                    // what puts those late additions into param.
                    Set<Long> dimensionViewIdsWithSource = param.computeIfAbsent(DataModelTransEnum.dimensionview.getFormID(), t -> new HashSet<>(16));
                    dimensionViewIdsWithSource.addAll(dimensionViewIdSet);
                }
            }

            // The scheme's business models are passed on this branch too, so syncSubModel can
            // widen them and loadToSyncJson can add their datasets. Entries without a fbasedataid
            // are skipped.
            DynamicObjectCollection bizmodel = mainSubModelBaseScheme.getDynamicObjectCollection("bizmodel");
            Set<Long> bizModelIdSet = new HashSet<>(bizmodel.size());
            for (DynamicObject dynamicObject : bizmodel) {
                DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                if (fbasedataid == null) {
                    continue;
                }
                bizModelIdSet.add(fbasedataid.getLong("id"));
            }
            param.put("eb_businessmodel", bizModelIdSet);
            syncSubModel(mainSubModelBaseScheme, mainModelObj, subModelObj, subModelNumber, param, OutputTypeEnum.PARTIAL_SYNC, modelSyncParam);
        }
    }

    /**
     * 根据id查询存在的基础数据id
     *
     * @param baseDataType
     * @param baseDataIdSet
     * @return
     */
    private Set<Long> queryBaseDataNumber(String baseDataType, Set<Long> baseDataIdSet) {
        String numberFlag = "id,number";
        if (DataModelTransEnum.examinecategory.getFormID().equalsIgnoreCase(baseDataType)) {
            numberFlag = "id,code";
        }
        DynamicObjectCollection query = QueryServiceHelper.query(baseDataType, numberFlag, new QFilter[]{new QFilter("id", "in", baseDataIdSet)});
        if (CollectionUtils.isEmpty(query)) {
            return Sets.newHashSet();
        }
        Set<Long> result = new HashSet<>(16);
        for (DynamicObject dynamicObject : query) {
            result.add(dynamicObject.getLong("id"));
        }
        return result;
    }

    /**
     * Maps ids to record numbers, reading code for examine categories and number for everything
     * else. An empty or unmatched id set gives an empty set instead of null.
     */
    private Set<String> queryBaseDataNumberByIds(String baseDataType, Set<Long> baseDataIdSet) {
        String numberFlag = "id,number";
        if (DataModelTransEnum.examinecategory.getFormID().equalsIgnoreCase(baseDataType)) {
            numberFlag = "id,code";
        }
        DynamicObjectCollection query = QueryServiceHelper.query(baseDataType, numberFlag, new QFilter[]{new QFilter("id", "in", baseDataIdSet)});
        if (CollectionUtils.isEmpty(query)) {
            return Sets.newHashSet();
        }
        Set<String> result = new HashSet<>(16);
        for (DynamicObject dynamicObject : query) {
            if (DataModelTransEnum.examinecategory.getFormID().equalsIgnoreCase(baseDataType)) {
                result.add(dynamicObject.getString("code"));
            } else {
                result.add(dynamicObject.getString("number"));
            }
        }
        return result;
    }

    /**
     * 仅记录日志
     *
     * @param key
     * @param info
     */
    private void addLog(String key, String info) {
        // Info-level log only. The key distinguishes the early-exit reasons in modelSync, or
        // carries a label such as subModelNumber.
        log.info("----subModelSync:" + key + ":" + info);
    }


    /**
     * 执行数据同步操作
     *
     * @param mainSubModelBaseScheme
     * @param mainModelObj
     * @param subModelObj
     * @param subModelNumber
     * @param param
     * @param transTypeEnum
     * @param modelSyncParam
     */
    public void syncSubModel(DynamicObject mainSubModelBaseScheme, DynamicObject mainModelObj, DynamicObject subModelObj,
                             String subModelNumber, Map<String, Set<Long>> param, OutputTypeEnum transTypeEnum, ModelSyncParam modelSyncParam) {

        // Runs the whole sync for one sub model. It collects ids by sync type, loads the JSON to
        // import, trims rows whose parents or related members fail, then deletes and imports in a
        // new transaction and finally writes logs and model status. A missing model or scheme
        // returns before the lock is touched.
        addLog("subModelNumber", subModelNumber);
        if (mainModelObj == null) {
            return;
        }
        if (subModelObj == null) {
            return;
        }
        if (mainSubModelBaseScheme == null) {
            return;
        }
        long mainModelId = mainModelObj.getLong("id");
        // Cache helpers for both models. The main helper is later also passed in the sub-model
        // slot of the load parameters whenever main-model data is wanted.
        IModelCacheHelper mainModelCacheHelper = ModelCacheContext.getOrCreate(mainModelId);
        long subModelId = subModelObj.getLong("id");

        IModelCacheHelper subModelCacheHelper = ModelCacheContext.getOrCreate(subModelId);


        String subModelName = subModelObj.getString("name");
        // The datasource id is handed to importModel so imported rows land in the sub model's
        // datasource.
        long subModelDataSourceId = subModelObj.getLong("datasource.id");

        // The last sync time is the threshold for spotting newly created main-model rows. It is
        // also written back unchanged when the run produces no log entries.
        Date syncdate = subModelObj.getDate("syncdate");

        // Restored as the sub model's status when the run produces no log entries at all.
        String syncstatus = subModelObj.getString("syncstatus");

        // The lock path holds the sub model id, so two syncs of the same sub model cannot overlap,
        // while different sub models can sync at the same time.
        DLock dLock = DLock.create("/subModelSync/" + subModelId);

        Map<String, List<BgmdMainSubModelLog>> subModelSyncLogListMap = null;

        // One timestamp taken per run and reused for the model JSON, every log row and the final
        // status update, so they all match.
        Date newSyncDate = TimeServiceHelper.now();
        // A one-slot array lets importModel pass its result object back; a slot left empty means
        // there are no import tips to merge.
        DataModelImportResult[] resultArr = new DataModelImportResult[1];

        MainSubLoadModelJsonParam mainSubLoadModelJsonParam = new MainSubLoadModelJsonParam();
        Map<String, Set<Long>> paramTemp = null;
        // Widens the chosen business models with same-numbered ones from the sub model. Example:
        // main business model 5 numbered BM1, where the sub model has BM1 as id 77, gives {5, 77}.
        // This changes the caller's param in place.
        if (param != null) {
            Set<Long> mainModelBizModelIds = param.get(DataModelTransEnum.bizmodel.getFormID());
            if (CollectionUtils.isNotEmpty(mainModelBizModelIds)) {
                QFilter filter = new QFilter("id", "in", mainModelBizModelIds);
                DynamicObjectCollection query = QueryServiceHelper.query("eb_businessmodel", "id, number", filter.toArray());
                Set<Long> subModelBizModelIds = new HashSet<>(16);
                Set<String> subModelBizModelNumbers = new HashSet<>(16);
                for (DynamicObject dynamicObject : query) {
                    String number = dynamicObject.getString("number");
                    subModelBizModelNumbers.add(number);
                }
                if (CollectionUtils.isNotEmpty(subModelBizModelNumbers)) {
                    QFilter filter1 = new QFilter("model", "=", subModelId);
                    filter1.and("number", "in", subModelBizModelNumbers);
                    DynamicObjectCollection bizModelRows = QueryServiceHelper.query("eb_businessmodel", "id", filter1.toArray());
                    for (DynamicObject dynamicObject : bizModelRows) {
                        subModelBizModelIds.add(dynamicObject.getLong("id"));
                    }
                }
                if (CollectionUtils.isNotEmpty(subModelBizModelIds)) {
                    Set<Long> longs = param.computeIfAbsent(DataModelTransEnum.bizmodel.getFormID(), t -> new HashSet<>(16));
                    longs.addAll(subModelBizModelIds);
                }
            }
            // mergeParam copies every set into a new HashSet, so later edits to param do not reach
            // the map handed to the loader.
            paramTemp = new HashMap<>(16);
            mergeParam(param, paramTemp);
        }
        // Stays null on the foundway path that passes no id map, so the loader gets no id
        // restriction there.
        mainSubLoadModelJsonParam.setParam(paramTemp);
        mainSubLoadModelJsonParam.setMainModelCacheHelper(mainModelCacheHelper);
        mainSubLoadModelJsonParam.setSubModelCacheHelper(subModelCacheHelper);
        mainSubLoadModelJsonParam.setTransType(transTypeEnum);
        //是否是获取子体系数据
        mainSubLoadModelJsonParam.setSubModelSync(true);
        //是否获取指定条件下的数据
        mainSubLoadModelJsonParam.setSyncSpecialFilter(false);
        mainSubLoadModelJsonParam.setMainModelId(mainModelId);

        try {
            // Sync type, then form id, then record numbers. These numbers become the per-item log
            // rows, and the LinkedHashMap keeps the types in the order they were first filled.
            Map<MainSubModelSyncTypeEnum, Map<String, Set<String>>> syncLogParam = new LinkedHashMap<>(16);

            // tryLock does not wait. A busy lock writes one failure log under the SYNC_EMPTY code
            // and throws a KDBizException, which the outer catch rethrows unchanged.
            boolean locked = dLock.tryLock();
            if (!locked) {
                String exceptionInfo = ResManager.loadResFormat("体系【%1】正在同步，请勿同时进行同步。",
                        "BgmdMainSubModelSyncService_2", "epm-eb-formplugin", subModelNumber);
                BgmdMainSubModelLog exceptionErrorInfo = createExceptionErrorInfo(exceptionInfo, mainModelId, subModelId, newSyncDate, modelSyncParam.executeUserId);

                subModelSyncLogListMap = new HashMap<>(16);
                List<BgmdMainSubModelLog> bgmdMainSubModelLogs = subModelSyncLogListMap.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_EMPTY.getCode(), t -> new ArrayList<>(16));
                bgmdMainSubModelLogs.add(exceptionErrorInfo);

                BgmdMainSubModelSyncLogService.getInstance().saveMainSubSyncLog(subModelSyncLogListMap, subModelId);
                throw new KDBizException(exceptionInfo);
            }

            // Sync type, then form id, then record ids; this is the working set that every later
            // step reads.
            Map<MainSubModelSyncTypeEnum, Map<String, Set<Long>>> syncParam = new LinkedHashMap<>(16);

            // Form id to sub-model numbers whose fsyncmainnumber is cleared after a successful
            // import; it is filled only by the add-edit case.
            Map<String, Set<String>> addEditParamToUpdateSubModel = new HashMap<>(16);

            //获取修改和删除同步的数据
            if (transTypeEnum == OutputTypeEnum.ALL || transTypeEnum == OutputTypeEnum.BIZMODEL) {
                // The first load runs with the sub-model flag set, so the rows it returns carry
                // the sub model's FSYNCSTATUS and FSYNCMAINNUMBER markers that drive delete,
                // modify and add-edit sorting.
                mainSubLoadModelJsonParam.setTransType(transTypeEnum);
                JSONObject subModelJsonObjToGetModify = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                getMainModelModifyData(subModelJsonObjToGetModify, syncParam, syncLogParam, addEditParamToUpdateSubModel, mainModelId, modelSyncParam);

            } else if (transTypeEnum == OutputTypeEnum.PARTIAL_SYNC) {
                JSONObject subModelJsonObjToGetModify;

                // isAddSync swaps the output type to BIZMODEL for this load, so partial-sync
                // schemes are read the same way as the foundway path that passes business models.
                if (modelSyncParam.isAddSync) {
                    mainSubLoadModelJsonParam.setTransType(OutputTypeEnum.BIZMODEL);
                    subModelJsonObjToGetModify =
                            MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                } else {
                    mainSubLoadModelJsonParam.setTransType(transTypeEnum);
                    subModelJsonObjToGetModify = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                }
                getMainModelModifyData(subModelJsonObjToGetModify, syncParam, syncLogParam, addEditParamToUpdateSubModel, mainModelId, modelSyncParam);

            }


            //获取增量数据
            if (transTypeEnum == OutputTypeEnum.ALL || transTypeEnum == OutputTypeEnum.BIZMODEL) {
                // For add detection the main helper fills both slots, and the special filter plus
                // the last sync date are passed on. getMainModelAddData then compares each row's
                // creation date against that same syncdate.
                mainSubLoadModelJsonParam.setSubModelSync(false);
                mainSubLoadModelJsonParam.setSyncSpecialFilter(true);
                mainSubLoadModelJsonParam.setSubModelCacheHelper(mainModelCacheHelper);
                mainSubLoadModelJsonParam.setSyncDate(syncdate);
                mainSubLoadModelJsonParam.setTransType(transTypeEnum);
                JSONObject subModelJsonObjToGetAdd = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                getMainModelAddData(subModelJsonObjToGetAdd, syncParam, syncLogParam, syncdate, modelSyncParam, transTypeEnum, subModelNumber);

            } else if (transTypeEnum == OutputTypeEnum.PARTIAL_SYNC) {

                // Mirrors the ALL/BIZMODEL branch with output type BIZMODEL, so add-sync partial
                // schemes detect new rows by date only.
                if (modelSyncParam.isAddSync()) {
                    mainSubLoadModelJsonParam.setTransType(OutputTypeEnum.BIZMODEL);
                    //该模式下仅通过出数的方法来获取增量相关数据
                    mainSubLoadModelJsonParam.setSubModelSync(false);
                    mainSubLoadModelJsonParam.setSubModelCacheHelper(mainModelCacheHelper);
                    mainSubLoadModelJsonParam.setSyncSpecialFilter(true);
                    mainSubLoadModelJsonParam.setSyncDate(syncdate);
                    JSONObject subModelJsonObjToGetAdd = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                    getMainModelAddData(subModelJsonObjToGetAdd, syncParam, syncLogParam, syncdate, modelSyncParam,
                            OutputTypeEnum.BIZMODEL, subModelNumber);
                } else {

                    // A plain partial load without date, special filter or main model id.
                    // getMainModelAddData then treats older rows missing from the sub model as
                    // SYNC_EMPTY items because the output type stays PARTIAL_SYNC.
                    mainSubLoadModelJsonParam.setTransType(transTypeEnum);
                    mainSubLoadModelJsonParam.setSubModelCacheHelper(mainModelCacheHelper);
                    mainSubLoadModelJsonParam.setSubModelSync(false);
                    mainSubLoadModelJsonParam.setSyncSpecialFilter(false);
                    mainSubLoadModelJsonParam.setSyncDate(null);
                    mainSubLoadModelJsonParam.setMainModelId(null);
                    JSONObject subModelJsonObjFromScheme = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                    getMainModelAddData(subModelJsonObjFromScheme, syncParam, syncLogParam, syncdate, modelSyncParam, transTypeEnum
                            , subModelNumber);

                }
            }

            // Form id, then record number, then error text. It collects every reason a record was
            // not synced and feeds the failure reasons written to the log rows.
            Map<String, Map<String, String>> syncErrorNumberMap = new LinkedHashMap<>(16);

            // Relation form id (template, business rule, examine), then owner record id, then
            // referenced form id, then member ids. It lets failed members be traced back to the
            // owners that use them.
            Map<String, Map<Long, Map<String, Set<Long>>>> relationParam = new HashMap<>(16);

            // View id to entity ids collected from intercompany members. It is filled by
            // getSyncRelationDataParam and passed to importModel.
            Map<Long, Set<Long>> entityByIc = new HashMap<>(16);
            Map<String, Set<Long>> toSyncParam = getSyncRelationDataParam(syncParam, modelSyncParam, mainModelId, relationParam, entityByIc);
            // Returns null when getSyncRelationDataParam produced no ids, and then the import step
            // is skipped.
            JSONObject toSyncJson = loadToSyncJson(toSyncParam, param, mainModelCacheHelper, transTypeEnum);
            if (toSyncJson != null) {
                JSONObject jsonObject = toSyncJson.getJSONObject(DataModelTransEnum.model.getFormID());
                // The model row is stamped with the sub model's level and this run's sync time, so
                // importing it does not replace them with main-model values.
                handleModelSync(jsonObject, DataModelTransEnum.model.getTableName().toLowerCase(), subModelCacheHelper, newSyncDate);

                // Re-parents imported members to sub-model nodes. Rows whose sub-model parent
                // holds data are dropped from the JSON, and an error is recorded for each.
                handleBaseDataSyncLevelSlip(toSyncJson, syncErrorNumberMap, subModelCacheHelper, mainModelCacheHelper);

                // A second pass runs only when there are relation owners and at least one error.
                // Templates, rules and examines that reference a failed member are removed from
                // toSyncParam so they are not imported pointing at a missing member.
                if (relationParam.size() > 0 && syncErrorNumberMap.size() > 0) {
                    Map<Long, Map<String, Set<Long>>> templateRelationParam = relationParam.get(DataModelTransEnum.templateentity.getFormID());
                    Map<Long, Map<String, Set<Long>>> bizruleRelationParam = relationParam.get(DataModelTransEnum.bizruleset.getFormID());
                    Map<Long, Map<String, Set<Long>>> examineRelationParam = relationParam.get(DataModelTransEnum.examine.getFormID());
                    Set<Long> removeTemplateHasErrorRelationData = getRemoveHasErrorRelationData(templateRelationParam, syncErrorNumberMap,
                            DataModelTransEnum.templateentity);
                    Set<Long> removeBizRuleHasErrorRelationData = getRemoveHasErrorRelationData(bizruleRelationParam, syncErrorNumberMap,
                            DataModelTransEnum.bizruleset);
                    Set<Long> removeExamineHasErrorRelationData = getRemoveHasErrorRelationData(examineRelationParam, syncErrorNumberMap,
                            DataModelTransEnum.examine);

                    Set<Long> templateIds = toSyncParam.get(DataModelTransEnum.templateentity.getFormID());
                    Set<Long> bizRuleIds = toSyncParam.get(DataModelTransEnum.bizruleset.getFormID());
                    Set<Long> examineIds = toSyncParam.get(DataModelTransEnum.examine.getFormID());

                    boolean needReLoad = false;
                    // removeIf edits the sets inside toSyncParam directly, so the reload below
                    // works from the reduced id sets.
                    if (CollectionUtils.isNotEmpty(removeTemplateHasErrorRelationData) && CollectionUtils.isNotEmpty(templateIds)) {
                        needReLoad = true;
                        templateIds.removeIf(removeTemplateHasErrorRelationData::contains);
                    }

                    if (CollectionUtils.isNotEmpty(removeBizRuleHasErrorRelationData) && CollectionUtils.isNotEmpty(bizRuleIds)) {
                        needReLoad = true;
                        bizRuleIds.removeIf(removeBizRuleHasErrorRelationData::contains);
                    }

                    if (CollectionUtils.isNotEmpty(removeExamineHasErrorRelationData) && CollectionUtils.isNotEmpty(examineIds)) {
                        needReLoad = true;
                        examineIds.removeIf(removeExamineHasErrorRelationData::contains);
                    }
                    // The reload repeats the model stamping and parent adjustment, because the new
                    // JSON is built from scratch and has lost the earlier edits.
                    if (needReLoad) {
                        toSyncJson = loadToSyncJson(toSyncParam, param, mainModelCacheHelper, transTypeEnum);
                        jsonObject = toSyncJson.getJSONObject(DataModelTransEnum.model.getFormID());
                        handleModelSync(jsonObject, DataModelTransEnum.model.getTableName().toLowerCase(), subModelCacheHelper, newSyncDate);
                        syncErrorNumberMap = new HashMap<>(16);

                        handleBaseDataSyncLevelSlip(toSyncJson, syncErrorNumberMap, subModelCacheHelper, mainModelCacheHelper);
                    }
                }
            }

            log.info("syncParam:" + subModelNumber + ":" + SerializationUtils.toJsonString(syncParam));
            log.info("syncErrorNumberMap:" + subModelNumber + ":" + SerializationUtils.toJsonString(syncErrorNumberMap));
            log.info("toSyncParam:" + subModelNumber + ":" + SerializationUtils.toJsonString(toSyncParam));

            // Deletion, import and number clearing share one new transaction. Any exception marks
            // it for rollback and is rethrown into the outer catch, so a failed import also undoes
            // the deletions.
            try (TXHandle tx = TX.requiresNew("syncSubModel")) {
                try {
                    // Deletions run before the import inside the same transaction. Only ids from
                    // the SYNC_DELETE bucket are passed; a null bucket is a no-op.
                    deleteSubModelSync(syncParam.get(MainSubModelSyncTypeEnum.SYNC_DELETE), syncErrorNumberMap, subModelId
                            , subModelCacheHelper);

                    if (toSyncJson != null && toSyncJson.size() > 0) {
                        downLoadJsonFile(toSyncJson, "toSyncJson", modelSyncParam.formView);
                        // The import writes its result object into resultArr[0], which is read
                        // after the transaction closes.
                        MainSubModelTransApi.getInstance().importModel(toSyncJson, resultArr, subModelId, subModelNumber,
                                subModelName, 0L, subModelDataSourceId, "1",
                                true, newSyncDate, modelSyncParam.executeUserId, 0, "", "", true, entityByIc);
                        // The import has handled the records listed by number for this purpose, so
                        // their fsyncmainnumber column is reset in the sub-model table of each
                        // form.
                        if (addEditParamToUpdateSubModel.size() > 0) {
                            for (Map.Entry<String, Set<String>> entry : addEditParamToUpdateSubModel.entrySet()) {
                                Set<String> value = entry.getValue();
                                String key = entry.getKey();
                                DataModelTransEnum enumByFormID = DataModelTransEnum.getEnumByFormID(key);
                                if (enumByFormID != null) {
                                    String tableName = enumByFormID.getTableName();
                                    String filterModelField = enumByFormID.getFilterModelField();
                                    updateSyncMainNumber(subModelId, filterModelField, tableName, enumByFormID.getFnumber(), value);

                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                    log.error(exception);
                    tx.markRollback();
                    throw exception;
                }
            }
            // Merges import tips into syncErrorNumberMap by form id and record number. A new error
            // list has any existing text appended last. Example: existing "x" with new ["a", "b"]
            // becomes "a;b;x".
            for (DataModelImportResult dataModelImportResult : resultArr) {
                if (dataModelImportResult != null) {
                    Map<String, Map<String, List<Object>>> tipInfoMap = dataModelImportResult.getTipInfoMap();
                    if (tipInfoMap.size() > 0) {
                        for (Map.Entry<String, Map<String, List<Object>>> entry : tipInfoMap.entrySet()) {
                            String tableName = entry.getKey();

                            DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(tableName);
                            if (enumByTableName == null) {
                                continue;
                            }
                            String formId = enumByTableName.getFormID();
                            Map<String, String> map = syncErrorNumberMap.computeIfAbsent(formId, t -> new HashMap<>(16));
                            Map<String, List<Object>> value = entry.getValue();
                            for (Map.Entry<String, List<Object>> stringListEntry : value.entrySet()) {
                                String number = stringListEntry.getKey();
                                List<Object> errorDesc = stringListEntry.getValue();
                                String existingError = map.get(number);
                                if (StringUtils.isBlank(existingError)) {
                                    map.put(number, String.join(";", errorDesc.toArray(new String[0])));
                                } else {
                                    errorDesc.add(existingError);
                                    map.put(number, String.join(";", errorDesc.toArray(new String[0])));
                                }
                            }
                        }
                    }
                }
            }
            // Turns syncLogParam into log rows keyed "1" when a record has error text and "0" when
            // it has none.
            subModelSyncLogListMap = createSubModelSyncLogList(syncLogParam, syncErrorNumberMap, mainModelId,
                    subModelId, modelSyncParam.executeUserId, newSyncDate);

            // Any import tip adds one generic warning row under the SYNC_EMPTY code, in addition
            // to the per-record rows.
            Set<Object> tipInfos = resultArr[0] == null ? null : resultArr[0].getTipInfos();
            if (tipInfos != null && tipInfos.size() > 0) {
                String errorInfo = ResManager.loadKDString("同步传输的数据中存在错误的关联数据，可能会有不完整的数据，可联系管理员查看错误日志。",
                        "BgmdMainSubModelSyncService_10", "epm-eb-formplugin");

                BgmdMainSubModelLog exceptionErrorInfo = createExceptionErrorInfo(errorInfo, mainModelId, subModelId, newSyncDate,
                        modelSyncParam.executeUserId);
                List<BgmdMainSubModelLog> bgmdMainSubModelLogs =
                        subModelSyncLogListMap.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_EMPTY.getCode(), t -> new ArrayList<>(16));
                bgmdMainSubModelLogs.add(exceptionErrorInfo);

            }

            // With both success and error rows, status becomes SYNC_SUCCESS_PART and a
            // KDBizException is thrown. With error rows only, logs are saved and an exception is
            // thrown without touching the status. Otherwise logs are saved and status becomes
            // SYNC_SUCCESS with this run's time.
            if (subModelSyncLogListMap.size() > 0) {
                List<BgmdMainSubModelLog> successLogs = subModelSyncLogListMap.get("0");
                List<BgmdMainSubModelLog> errorLogs = subModelSyncLogListMap.get("1");

                if (CollectionUtils.isNotEmpty(successLogs) && CollectionUtils.isNotEmpty(errorLogs)) {
                    updateModelSyncStatus(MainSubModelSyncStatusEnum.SYNC_SUCCESS_PART.getCode(), subModelId, newSyncDate);

                    BgmdMainSubModelSyncLogService.getInstance().saveMainSubSyncLog(subModelSyncLogListMap, subModelId);
                    throw new KDBizException(ResManager.loadResFormat("子体系【%1】部分同步成功，请查看同步日志。",
                            "BgmdMainSubModelSyncService_5", "epm-eb-formplugin", subModelNumber));

                }

                if (!CollectionUtils.isEmpty(errorLogs)) {

                    BgmdMainSubModelSyncLogService.getInstance().saveMainSubSyncLog(subModelSyncLogListMap, subModelId);
                    throw new KDBizException(ResManager.loadResFormat("子体系【%1】同步失败，请查看同步日志。",
                            "BgmdMainSubModelSyncService_6", "epm-eb-formplugin", subModelNumber));
                }

                BgmdMainSubModelSyncLogService.getInstance().saveMainSubSyncLog(subModelSyncLogListMap, subModelId);

                updateModelSyncStatus(MainSubModelSyncStatusEnum.SYNC_SUCCESS.getCode(), subModelId, newSyncDate);

            } else {

                // Nothing was logged, so the previous status and sync time are written back
                // unchanged and the threshold for the next run stays where it was.
                updateModelSyncStatus(syncstatus, subModelId, syncdate);

            }
        } catch (Exception exception) {
            // A KDBizException, including the lock-busy, partial and failure messages above, is
            // rethrown as is. Any other exception gets a log row with the trace id, sets
            // SYNC_FAILED, keeps the old sync time through the null date, and is rethrown as a
            // KDBizException.
            log.error("sycmodel excption:");
            log.error(exception);
            String exceptionInfo = ResManager.loadKDString("其他原因", "BgmdMainSubModelSyncService_8", "epm-eb-formplugin");

            if (!(exception instanceof KDBizException)) {
                exceptionInfo = exceptionInfo + "traceId:[" + RequestContext.get().getTraceId() + "]";
                BgmdMainSubModelLog exceptionLog = createExceptionErrorInfo(exceptionInfo, mainModelId, subModelId,
                        newSyncDate, modelSyncParam.executeUserId);
                if (subModelSyncLogListMap == null) {
                    subModelSyncLogListMap = new HashMap<>(16);
                }

                List<BgmdMainSubModelLog> bgmdMainSubModelLogs =
                        subModelSyncLogListMap.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_EMPTY.getCode(), t -> new ArrayList<>(16));
                bgmdMainSubModelLogs.add(exceptionLog);
                BgmdMainSubModelSyncLogService.getInstance().saveMainSubSyncLog(subModelSyncLogListMap, subModelId);

                updateModelSyncStatus(MainSubModelSyncStatusEnum.SYNC_FAILED.getCode(), subModelId, null);
                throw new KDBizException(ResManager.loadResFormat("子体系【%1】同步发生异常，请查看同步日志。",
                        "BgmdMainSubModelSyncService_7", "epm-eb-formplugin", subModelNumber));
            } else {
                throw exception;
            }

        } finally {
            // Runs on every exit path once the try block has been entered, releasing the lock
            // taken by tryLock.
            dLock.unlock();
        }
    }

    /**
     * Returns the owner ids whose referenced members have a recorded error. For each such owner it
     * also stores "memberNumber:error" pairs joined by ";" under the owner's number. Example:
     * template T1 using member M3 with error "e" gives {T1's id} and the entry T1 -> "M3:e".
     */
    private Set<Long> getRemoveHasErrorRelationData(Map<Long, Map<String, Set<Long>>> templateRelationParam,
                                                    Map<String, Map<String, String>> syncErrorNumberMap, DataModelTransEnum dataModelTransEnum) {
        Set<Long> toRemoveTemplateIds = new HashSet<>(16);
        if (templateRelationParam != null && templateRelationParam.size() > 0) {
            // Creates the owner form's error map even when no owner fails, so an empty entry for
            // that form can appear in syncErrorNumberMap.
            Map<String, String> templateErrorMap = syncErrorNumberMap.computeIfAbsent(dataModelTransEnum.getFormID(),
                    t -> new HashMap<>(16));
            // One query maps owner ids to numbers, because errors are stored by number while
            // relations are stored by id.
            QFilter filter1 = new QFilter("id", "in", templateRelationParam.keySet());
            DynamicObjectCollection templateRows = QueryServiceHelper.query(dataModelTransEnum.getFormID(), "id, number", filter1.toArray());
            Map<Long, String> templateIdNumberMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : templateRows) {
                templateIdNumberMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
            }
            for (Map.Entry<Long, Map<String, Set<Long>>> entry : templateRelationParam.entrySet()) {
                Long templateId = entry.getKey();
                String templateNumber = templateIdNumberMap.get(templateId);
                List<String> errorDescList = new ArrayList<>(16);
                Map<String, Set<Long>> value = entry.getValue();
                for (Map.Entry<String, Set<Long>> stringSetEntry : value.entrySet()) {
                    String formId = stringSetEntry.getKey();
                    Map<String, String> errorNumberMap = syncErrorNumberMap.get(formId);
                    // When a related form has no errors, that form is skipped.
                    if (errorNumberMap == null) {
                        continue;
                    }
                    Set<Long> relationIds = stringSetEntry.getValue();

                    QFilter filter = new QFilter("id", "in", relationIds);
                    // Resolves the related ids to numbers in their own form, because
                    // syncErrorNumberMap is keyed by number.
                    DynamicObjectCollection query = QueryServiceHelper.query(formId, "number", filter.toArray());
                    for (DynamicObject dynamicObject : query) {
                        String number = dynamicObject.getString("number");
                        if (!errorNumberMap.containsKey(number)) {
                            continue;
                        }
                        String errorInfo = errorNumberMap.get(number);
                        // Only related members with a recorded error mark the rule as failed.
                        toRemoveTemplateIds.add(templateId);
                        errorDescList.add(number + ":" + errorInfo);
                    }
                }
                if (CollectionUtils.isNotEmpty(errorDescList)) {
                    templateErrorMap.put(templateNumber, String.join(";", errorDescList));
                }
            }
        }
        return toRemoveTemplateIds;
    }


    /**
     * 下载json文件
     *
     * @param jsonObject
     * @param logFileName
     * @param formView
     */
    private void downLoadJsonFile(JSONObject jsonObject, String logFileName, IFormView formView) {
        // Only offered when a form is present and its isdownloadjsonfile field is set. The file
        // name is the main model's shownumber, "!", and the given label.
        if (formView != null && (boolean) formView.getModel().getValue("isdownloadjsonfile")) {
            DynamicObject mainmodel = (DynamicObject) formView.getModel().getValue("mainmodel");
            String mainModelNumber = mainmodel.getString("shownumber");
            DataModelFormCommon.downLoadJsonFile(jsonObject, mainModelNumber + "!" + logFileName, formView);
        }
    }

    /**
     * 创建一个异常错误日志
     *
     * @param exceptionInfo
     * @param mainModelId
     * @param subModelId
     * @param newSyncDate
     * @param executeUserId
     * @return
     */
    private BgmdMainSubModelLog createExceptionErrorInfo(String exceptionInfo, Long mainModelId, Long subModelId, Date newSyncDate,
                                                         Long executeUserId) {
        // Builds a log row with a fresh global id, blank module, record and type fields, and
        // status "1". It therefore lands with the error rows when logs are grouped by status.
        BgmdMainSubModelLog exceptionLog = new BgmdMainSubModelLog(createGlobalId(),
                mainModelId, subModelId, "", "", "", newSyncDate, "1", executeUserId);
        exceptionLog.setSyncfailedreason(exceptionInfo);
        return exceptionLog;
    }

    /**
     * Loads the final import JSON from the main model with no date or special filter. When the
     * output type is not ALL and an id map exists, it first adds the datasets of the chosen
     * business models.
     */
    private JSONObject loadToSyncJson(Map<String, Set<Long>> toSyncParam, Map<String, Set<Long>> param,
                                      IModelCacheHelper mainModelCacheHelper, OutputTypeEnum transTypeEnum) {
        JSONObject toSyncJson = null;
        Long mainModelId = mainModelCacheHelper.getModelobj().getId();
        if (toSyncParam.size() > 0) {

            if (transTypeEnum != OutputTypeEnum.ALL && param != null) {
                Set<Long> bizModelIdSet = param.get(DataModelTransEnum.bizmodel.getFormID());

                Set<Long> datasetIds = queryDatasetNumberList(bizModelIdSet, mainModelId);

                // Adds the dataset ids into the caller's toSyncParam itself; a second call simply
                // re-adds the same ids into the set.
                toSyncParam.computeIfAbsent("eb_dataset", t -> new HashSet<>(16)).addAll(datasetIds);
            }

            MainSubLoadModelJsonParam mainSubLoadModelJsonParam = new MainSubLoadModelJsonParam();
            mainSubLoadModelJsonParam.setParam(toSyncParam);
            mainSubLoadModelJsonParam.setMainModelCacheHelper(mainModelCacheHelper);
            mainSubLoadModelJsonParam.setSubModelCacheHelper(mainModelCacheHelper);
            mainSubLoadModelJsonParam.setTransType(OutputTypeEnum.PARTIAL);
            mainSubLoadModelJsonParam.setSubModelSync(false);
            mainSubLoadModelJsonParam.setSyncSpecialFilter(false);
            mainSubLoadModelJsonParam.setSyncDate(null);
            mainSubLoadModelJsonParam.setMainModelId(null);
            toSyncJson = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
        }
        return toSyncJson;
    }


    /**
     * Builds the id map that is actually imported: the add, empty, add-edit and modify buckets
     * (never delete) plus members referenced by rules, examines and templates, their view members
     * and dimension views, and intercompany entities.
     */
    private Map<String, Set<Long>> getSyncRelationDataParam(Map<MainSubModelSyncTypeEnum, Map<String, Set<Long>>> syncParam,
                                                            ModelSyncParam modelSyncParam, Long mainModelId,
                                                            Map<String, Map<Long, Map<String, Set<Long>>>> relationDataMap,
                                                            Map<Long, Set<Long>> entityByIc) {

        // No buckets at all gives an empty map, which makes loadToSyncJson return null and skips
        // the import.
        if (syncParam == null || syncParam.size() == 0) {
            return new HashMap<>(16);
        }
        Map<String, Set<Long>> toSyncParam = new LinkedHashMap<>(16);

        // computeIfAbsent guarantees non-null buckets for the merges below and leaves empty ones
        // behind in syncParam.
        Map<String, Set<Long>> addParam = syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_ADD, t -> new LinkedHashMap<>(16));

        Map<String, Set<Long>> emptyParam = syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_EMPTY, t -> new LinkedHashMap<>(16));

        Map<String, Set<Long>> modifyParam = syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_MODIFY, t -> new LinkedHashMap<>(16));

        Map<String, Set<Long>> addEditParam = syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_MODIFY_ADD, t -> new LinkedHashMap<>(16));

        // View id to intercompany member ids, kept as strings; addRelationMember fills it and
        // DataModelICUtil reads it.
        Map<Long, Set<String>> icEntityViewIdMap = new HashMap<>(16);

        // Each relation pass starts from a fresh union of the four buckets. The relation method
        // adds referenced member ids into that union, and the union is then merged into
        // toSyncParam.
        if (modelSyncParam.isSyncBizRule()) {
            Map<String, Set<Long>> param = new LinkedHashMap<>(16);
            mergeParam(addParam, param);
            mergeParam(emptyParam, param);
            mergeParam(addEditParam, param);
            mergeParam(modifyParam, param);

            Map<Long, Map<String, Set<Long>>> bizRuleRelationData = getBizRuleRelationData(param, icEntityViewIdMap, mainModelId);

            mergeParam(param, toSyncParam);

            relationDataMap.put(DataModelTransEnum.bizruleset.getFormID(), bizRuleRelationData);
        }

        // Examine relations are collected only when examine syncing is on. getExamineRelationData
        // also adds the templates its rules use to the union, so those templates get imported too.
        if (modelSyncParam.isSyncExamine()) {
            Map<String, Set<Long>> param = new LinkedHashMap<>(16);
            mergeParam(addParam, param);
            mergeParam(emptyParam, param);
            mergeParam(addEditParam, param);
            mergeParam(modifyParam, param);

            Map<Long, Map<String, Set<Long>>> examineRelationData = getExamineRelationData(param, icEntityViewIdMap, mainModelId);

            mergeParam(param, toSyncParam);
            relationDataMap.put(DataModelTransEnum.examine.getFormID(), examineRelationData);
        }

        // Template relations are collected on every run, because no flag guards this pass.
        Map<String, Set<Long>> param = new LinkedHashMap<>(16);
        mergeParam(addParam, param);
        mergeParam(emptyParam, param);
        mergeParam(addEditParam, param);
        mergeParam(modifyParam, param);

        Map<Long, Map<String, Set<Long>>> templateRelationData = getTemplateRelationData(param, icEntityViewIdMap, mainModelId);
        mergeParam(param, toSyncParam);

        relationDataMap.put(DataModelTransEnum.templateentity.getFormID(), templateRelationData);

        DataModelViewUtil.getInstance().getViewAndDataSetDefaultIds(mainModelId, toSyncParam);


        // Every view member to be synced also brings its dimension view, and its member id under
        // the member form of its dimension. A dimension not found in SysDimensionEnum falls back
        // to the user-defined form.
        Set<Long> viewMemberIds = toSyncParam.get(DataModelTransEnum.viewmember.getFormID());
        if (CollectionUtils.isNotEmpty(viewMemberIds)) {
            Map<Long, Set<Long>> viewEntityIdMap = new HashMap<>(16);
            QFilter filter = new QFilter("id", "in", viewMemberIds);
            DynamicObjectCollection query = QueryServiceHelper.query(DataModelTransEnum.viewmember.getFormID(),
                    "id, memberid, dimension.number, view", filter.toArray());
            String formId = "";
            for (DynamicObject dynamicObject : query) {
                long memberid = dynamicObject.getLong("memberid");
                String dimensionNum = dynamicObject.getString("dimension.number");
                long view = dynamicObject.getLong("view");
                Set<Long> longs1 = toSyncParam.computeIfAbsent(DataModelTransEnum.dimensionview.getFormID(), t -> new HashSet<>(16));
                longs1.add(view);
                SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimensionNum);
                if (enumByNumber == null) {
                    formId = DataModelTransEnum.userdefine.getFormID();
                } else {
                    formId = enumByNumber.getMemberTreemodel();
                }
                Set<Long> longs = toSyncParam.computeIfAbsent(formId, t -> new HashSet<>(16));
                longs.add(memberid);
                if (DataModelTransEnum.Entity.getFormID().equalsIgnoreCase(formId)) {

                    Set<Long> longs2 = viewEntityIdMap.computeIfAbsent(view, t -> new HashSet<>(16));
                    long id = dynamicObject.getLong("id");
                    longs2.add(id);
                }
            }
        }
        // Intercompany members found in relations pull in their entity ids per view. The entities
        // of the "IC_E001" base view are also stored under key 0, and the views and entities are
        // added to toSyncParam.
        if (icEntityViewIdMap.size() > 0) {

            Map<Long, Set<Long>> entityByICs = DataModelICUtil.getInstance().getEntityByICs(mainModelId, icEntityViewIdMap);

            entityByIc.putAll(entityByICs);

            Long baseIcViewId = DataModelICUtil.getInstance().getOneBaseViewId(mainModelId, "IC_E001");
            Set<Long> longs = entityByIc.get(baseIcViewId);
            if (CollectionUtils.isNotEmpty(longs)) {
                entityByIc.put(0L, longs);
            }
            Set<Long> dimensionViewIds = toSyncParam.computeIfAbsent(DataModelTransEnum.dimensionview.getFormID(), t -> new HashSet<>(16));
            dimensionViewIds.addAll(entityByICs.keySet());

            Set<Long> entityIds = toSyncParam.computeIfAbsent(DataModelTransEnum.Entity.getFormID(), t -> new HashSet<>(16));
            Set<Long> ids = new HashSet<>(16);
            for (Map.Entry<Long, Set<Long>> entry : entityByICs.entrySet()) {
                ids.addAll(entry.getValue());
            }
            entityIds.addAll(ids);
            Set<Long> viewIds = toSyncParam.computeIfAbsent(DataModelTransEnum.viewmember.getFormID(), t -> new HashSet<>(16));
            viewIds.addAll(ids);
        }
        return toSyncParam;
    }

    //根据业务模型查询数据集
    private Set<Long> queryDatasetNumberList(Set<Long> bizModelIdSet, Long mainModelId) {
        // Returns the ids of main-model datasets whose business model is in the set; an empty set
        // or an empty model id gives an empty result without a query.
        Set<Long> result = new HashSet<>(16);
        if (CollectionUtils.isEmpty(bizModelIdSet) || IDUtils.isEmptyLong(mainModelId)) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", mainModelId);
        filter.and("businessmodel.id", "in", bizModelIdSet);
        DynamicObjectCollection datasetList = QueryServiceHelper.query("eb_dataset",
                "id,number", filter.toArray());
        if (CollectionUtils.isEmpty(datasetList)) {
            return result;
        }
        for (DynamicObject dynamicObject : datasetList) {
            result.add(dynamicObject.getLong("id"));
        }
        return result;
    }


    /**
     * Sets fsyncmainnumber to a single space for the sub model's rows with the given numbers.
     * Table and column names come from DataModelTransEnum, and the numbers are bound through
     * appendIn.
     */
    private void updateSyncMainNumber(Long subModelId, String filterModelField, String tableName, String fnumber,
                                      Set<String> numbers) {
        if (CollectionUtils.isEmpty(numbers)) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update " + tableName + " set fsyncmainnumber = ' ' where " + filterModelField + " = "
                + subModelId + " and ");
        sqlBuilder.appendIn(fnumber, numbers.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    //合并map
    private void mergeParam(Map<String, Set<Long>> param, Map<String, Set<Long>> toParam) {

        // Union merge: each key in toParam gets a new HashSet when missing. The source sets are
        // copied, never shared, so later edits to toParam leave param untouched.
        for (Map.Entry<String, Set<Long>> entry : param.entrySet()) {
            String key = entry.getKey();
            Set<Long> value = entry.getValue();
            Set<Long> targetIds = toParam.computeIfAbsent(key, t -> new HashSet<>(16));
            targetIds.addAll(value);
        }
    }


    /**
     * 同步完毕以后更新同步状态
     *
     * @param syncStatus
     * @param modelId
     * @param syncDate
     */
    private void updateModelSyncStatus(String syncStatus, Long modelId, Date syncDate) {
        // Loads the full model, sets only the values that are not null and saves. Passing a null
        // date therefore keeps the previous sync time.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        if (syncDate != null) {
            dynamicObject.set("syncdate", syncDate);
        }
        if (syncStatus != null) {
            dynamicObject.set("syncstatus", syncStatus);
        }
        SaveServiceHelper.update(dynamicObject);
    }

    /**
     * 获取审核规则应用范围中的维度信息
     *
     * @param param 主体系同步相关表的id
     */
    private Map<Long, Map<String, Set<Long>>> getExamineRelationData(Map<String, Set<Long>> param, Map<Long, Set<String>> entityViewIdMap, Long mainModelId) {
        // Collects, per examine rule of the main model, the members its range and formula refer
        // to. Every member found is also added to param so it is synced with the rule.
        Map<Long, Map<String, Set<Long>>> relationParam = new HashMap<>(16);
        Set<Long> examineIdSet = param.get(DataModelTransEnum.examine.getFormID());
        if (CollectionUtils.isEmpty(examineIdSet)) {
            return relationParam;
        }

        QFilter qFilter = new QFilter("id", "in", examineIdSet);
        qFilter.and(new QFilter("model", "=", mainModelId));
        DynamicObjectCollection examineList = QueryServiceHelper.query(DataModelTransEnum.examine.getFormID(),
                "id", qFilter.toArray());
        // Ids that do not belong to the main model give an empty result before any parsing.
        if (CollectionUtils.isEmpty(examineList)) {
            return relationParam;
        }

        // 审核规则引用的模板
        Map<Long, Set<Long>> examineDisTemplate = ExamineServiceImpl.getInstance().getExamineDisTemplate(examineIdSet);


        // Templates referenced by the examine rules join param, so they are imported along with
        // the rules.
        for (Map.Entry<Long, Set<Long>> entry : examineDisTemplate.entrySet()) {
            Set<Long> value = entry.getValue();
            Set<Long> longs = param.computeIfAbsent(DataModelTransEnum.templateentity.getFormID(), t -> new HashSet<>(16));
            longs.addAll(value);
        }


        IModelCacheHelper mainModelCacheHelper = ModelCacheContext.getOrCreate(mainModelId);

        // parseDimViewRangeStr2Map returns dimension number, then view id, then member numbers;
        // each view's numbers are resolved to member ids by addRelationMember.
        Map<Long, DynamicObject> map = MainSubModelService.getInstance().queryExamine(examineIdSet);
        for (Map.Entry<Long, DynamicObject> entry : map.entrySet()) {
            DynamicObject value = entry.getValue();
            long id = value.getLong("id");
            Map<String, Set<Long>> stringSetMap = relationParam.computeIfAbsent(id, t -> new HashMap<>(16));
            Map<String, Map<Long, Set<String>>> singDims = ExamineServiceHelper.parseDimViewRangeStr2Map(mainModelId, entry.getValue().getLong("group.businessmodel.id"),
                    entry.getValue().getString("rangediminfo"), entry.getValue().getString("formula"));

            for (Map.Entry<String, Map<Long, Set<String>>> entry1 : singDims.entrySet()) {
                String dimNumber = entry1.getKey();
                Map<Long, Set<String>> value1 = entry1.getValue();
                for (Map.Entry<Long, Set<String>> longSetEntry : value1.entrySet()) {
                    Long viewId = longSetEntry.getKey();
                    Set<String> numberSet = longSetEntry.getValue();
                    addRelationMember(dimNumber, numberSet, mainModelCacheHelper, viewId, param, entityViewIdMap, stringSetMap);
                }
            }
        }
        return relationParam;
    }

    /**
     * Same idea for templates: each main-model template with non-blank data that
     * TemplateModelJSONUtil can parse is scanned through getTemplateDimMap. Templates that fail to
     * parse are skipped and get no relation entry.
     */
    private Map<Long, Map<String, Set<Long>>> getTemplateRelationData(Map<String, Set<Long>> param, Map<Long, Set<String>> entityViewIdMap, Long mainModelId) {
        Map<Long, Map<String, Set<Long>>> relationParam = new HashMap<>(16);

        if (param == null || param.size() == 0) {
            return relationParam;
        }

        Set<Long> templateIdSet = param.get(DataModelTransEnum.templateentity.getFormID());

        if (CollectionUtils.isEmpty(templateIdSet)) {
            return relationParam;
        }

        IModelCacheHelper mainModelCacheHelper = ModelCacheContext.getOrCreate(mainModelId);

        QFilter qFilter = new QFilter("id", "in", templateIdSet);
        qFilter.and(new QFilter("model", "=", mainModelId));
        DynamicObjectCollection templateList = QueryServiceHelper.query(DataModelTransEnum.templateentity.getFormID(),
                "id, data,dataset", qFilter.toArray());
        if (CollectionUtils.isEmpty(templateList)) {
            return relationParam;
        }
        for (DynamicObject templateObj : templateList) {
            long dataset = templateObj.getLong("dataset");
            String data = templateObj.getString("data");
            long id = templateObj.getLong("id");
            if (StringUtils.isNotBlank(data)) {
                ITemplateModel iTemplateModel = TemplateModelJSONUtil.parseITemplateModel(data);
                if (iTemplateModel == null) {
                    continue;
                }
                // The relation entry is created before the scan, so a template that references
                // nothing still appears with an empty map.
                Map<String, Set<Long>> stringSetMap = relationParam.computeIfAbsent(id, t -> new HashMap<>(16));
                Map<String, Map<Long, Collection<String>>> stringCollectionMap = MainSubModelService.getInstance().
                        getTemplateDimMap(data, dataset);

                for (Map.Entry<String, Map<Long, Collection<String>>> entry : stringCollectionMap.entrySet()) {

                    String dimNum = entry.getKey();
                    Map<Long, Collection<String>> value = entry.getValue();
                    for (Map.Entry<Long, Collection<String>> entry1 : value.entrySet()) {
                        Long viewId = entry1.getKey();
                        Collection<String> memberNumber = entry1.getValue();
                        addRelationMember(dimNum, memberNumber, mainModelCacheHelper, viewId, param, entityViewIdMap, stringSetMap);
                    }
                }
            }
        }

        return relationParam;
    }

    /**
     * Same idea for business rules: RuleUtils gives each rule's referenced members by dimension
     * with one view per dimension, and those are resolved and added to param.
     */
    private Map<Long, Map<String, Set<Long>>> getBizRuleRelationData(Map<String, Set<Long>> param, Map<Long, Set<String>> entityViewIdMap, Long mainModelId) {
        Map<Long, Map<String, Set<Long>>> relationParam = new HashMap<>(16);
        if (param == null || param.size() == 0) {
            return relationParam;
        }

        Set<Long> ruleIdList = param.get(DataModelTransEnum.bizruleset.getFormID());

        if (CollectionUtils.isEmpty(ruleIdList)) {
            return relationParam;
        }

        // Restricts the rule ids to rules of the main model before asking RuleUtils for their
        // references.
        QFilter qFilter = new QFilter("id", "in", ruleIdList);
        qFilter.and(new QFilter("model", "=", mainModelId));
        DynamicObjectCollection ruleList = QueryServiceHelper.query("eb_bizruleset",
                "id", qFilter.toArray());


        List<Long> ruleIds = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(ruleList)) {
            ruleIds.addAll(ruleList.stream().map(t -> t.getLong("id")).collect(Collectors.toList()));
        }
        IModelCacheHelper mainModelCacheHelper = ModelCacheContext.getOrCreate(mainModelId);

        List<RuleRefMember> ruleRefMemberList = RuleUtils.getRuleRefMember(mainModelId, ruleIds);
        if (CollectionUtils.isNotEmpty(ruleRefMemberList)) {
            for (RuleRefMember ruleRefMember : ruleRefMemberList) {
                Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = ruleRefMember.getRefMemberMap();
                Long ruleId = ruleRefMember.getRuleId();
                Map<String, Set<Long>> stringSetMap = relationParam.computeIfAbsent(ruleId, t -> new HashMap<>(16));
                for (Map.Entry<String, RuleRefMember.RuleViewRefMember> entry : refMemberMap.entrySet()) {
                    String dimNumber = entry.getKey();
                    RuleRefMember.RuleViewRefMember value = entry.getValue();
                    Long viewId = value.getViewId();
                    Set<String> memberNums = value.getMembers();
                    addRelationMember(dimNumber, memberNums, mainModelCacheHelper, viewId, param, entityViewIdMap, stringSetMap);

                }
            }
        }

        return relationParam;
    }

    /**
     * Resolves member numbers to main-model members and records their ids in three places: param
     * (so they are synced), the owner's relation map (for error tracing), and, for intercompany
     * members, the view map. Example: user-defined dimension, view 7, numbers {a, b} resolving to
     * 11 and 12 add 11 and 12 to both maps.
     */
    private void addRelationMember(String dimNum, Collection<String> memberNums, IModelCacheHelper mainModelCacheHelper,
                                   Long viewId, Map<String, Set<Long>> param, Map<Long, Set<String>> entityViewIdMap,
                                   Map<String, Set<Long>> relationParam) {
        String formId = "";
        SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimNum);
        if (enumByNumber != null) {
            formId = enumByNumber.getMemberTreemodel();
        } else {
            formId = DataModelTransEnum.userdefine.getFormID();
        }
        List<Member> members = null;
        // Account members are looked up without a view; every other dimension is looked up inside
        // the given view.
        if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(dimNum)) {
            members = mainModelCacheHelper.getMembers(dimNum, memberNums);
        } else {
            members = mainModelCacheHelper.getMembers(dimNum, viewId, memberNums);
        }
        Set<Long> memberIds = new HashSet<>(16);
        for (Member member : members) {
            memberIds.add(member.getId());
            Set<Long> formMemberIds = param.computeIfAbsent(formId, t -> new HashSet<>(16));
            formMemberIds.add(member.getId());

            Set<Long> longs = relationParam.computeIfAbsent(formId, t -> new HashSet<>(16));
            longs.add(member.getId());
            if (DataModelTransEnum.InternalCompany.getFormID().equalsIgnoreCase(formId)) {
                Set<String> strings1 = entityViewIdMap.computeIfAbsent(viewId, t -> new HashSet<>(16));
                strings1.add(member.getId() + "");
            }
        }
        // View members are added only for non-account dimensions, using the main model id and the
        // same view, so the members' placement in that view is imported too.
        if (!SysDimensionEnum.Account.getNumber().equalsIgnoreCase(dimNum)) {
            //科目成员不按视图成员处理
            Set<Long> viewMemberIds = queryViewMemberIds(mainModelCacheHelper.getModelobj().getId(), viewId, memberIds);
            Set<Long> longs = param.computeIfAbsent(DataModelTransEnum.viewmember.getFormID(), t -> new HashSet<>(16));
            longs.addAll(viewMemberIds);

            Set<Long> longs1 = relationParam.computeIfAbsent(DataModelTransEnum.viewmember.getFormID(), t -> new HashSet<>(16));
            longs1.addAll(viewMemberIds);
        }


    }

    /**
     * Returns the ids of view members in one view of one model that point at the given member ids.
     */
    private Set<Long> queryViewMemberIds(Long modelId, Long viewId, Set<Long> memberIds) {
        Set<Long> result = new HashSet<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("view", "=", viewId);
        filter.and("memberid", "in", memberIds);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", "id", filter.toArray());
        for (DynamicObject dynamicObject : query) {
            result.add(dynamicObject.getLong("id"));
        }
        return result;
    }


    /**
     * Finds ids in a given model by record number, or by code for examine categories. The same
     * helper maps main numbers to sub ids and sub numbers to main ids, depending on the model id
     * passed.
     */
    private Set<Long> queryBaseDataIdSet(String formId, Set<String> numberSet, Long modelId) {
        Set<Long> result = new HashSet<>(16);
        String numberFlag = "number";
        if (DataModelTransEnum.examinecategory.getFormID().equalsIgnoreCase(formId)) {
            numberFlag = "code";
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter(numberFlag, "in", numberSet));
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(formId, "id", filter.toArray());
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return result;
        }
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            result.add(dynamicObject.getLong("id"));
        }
        return result;
    }

    /**
     * Global ids from DB, used for log rows; one id is shared by every row of the same sync type.
     */
    private Long createGlobalId() {
        return DB.genGlobalLongId();
    }

    /**
     * 根据同步参数创建子体系同步日志数据
     *
     * @param syncLogParam
     * @return
     */
    private Map<String, List<BgmdMainSubModelLog>> createSubModelSyncLogList(Map<MainSubModelSyncTypeEnum, Map<String, Set<String>>> syncLogParam,
                                                                             Map<String, Map<String, String>> syncErrorNumberMap, Long mainModelId,
                                                                             Long subModelId, Long syncUserId, Date syncDate) {

        // Groups log rows by status: "1" when a record has non-blank error text in
        // syncErrorNumberMap, else "0". An empty syncLogParam gives an empty map.
        Map<String, List<BgmdMainSubModelLog>> result = new HashMap<>(16);

        if (syncLogParam == null || syncLogParam.size() == 0) {
            return result;
        }
        // Caches user-defined dimension names so each dimension is queried once per call.
        Map<Long, String> userDimensionIdNameMap = new LinkedHashMap<>(16);
        for (Map.Entry<MainSubModelSyncTypeEnum, Map<String, Set<String>>> entryType : syncLogParam.entrySet()) {
            MainSubModelSyncTypeEnum key = entryType.getKey();
            Map<String, Set<String>> value = entryType.getValue();

            Long id = createGlobalId();

            for (Map.Entry<String, Set<String>> entry : value.entrySet()) {
                String formId = entry.getKey();

                DataModelTransEnum dataModelTransEnum = DataModelTransEnum.getEnumByFormID(formId);

                if (dataModelTransEnum == null) {
                    continue;
                }
                String moduleName = dataModelTransEnum.getChineseName();

                // Variable forms get their own module labels instead of the enum's Chinese name.
                if (dataModelTransEnum == DataModelTransEnum.dimensionvariable) {
                    moduleName = ResManager.loadKDString("变量-维度", "DataModelTransEnum_38", "epm-eb-formplugin");
                }
                if (dataModelTransEnum == DataModelTransEnum.periodvariable) {
                    moduleName = ResManager.loadKDString("变量", "DataModelTransEnum_14", "epm-eb-formplugin");
                }
                Set<String> numberSet = entry.getValue();
                Map<String, String> errorCodeDescMap = null;
                if (syncErrorNumberMap != null) {
                    errorCodeDescMap = syncErrorNumberMap.get(formId);
                }
                for (String number : numberSet) {
                    String syncbasedata;
                    // User-defined entries were stored by addLogParam as "dimensionId#number".
                    // Example: "123#M01" logs M01 with the name of dimension 123 as its module.
                    if (StringUtils.equalsIgnoreCase(DataModelTransEnum.userdefine.getFormID(), formId)) {
                        Long dimensionId = IDUtils.toLong(number.split("#")[0]);
                        syncbasedata = number.split("#")[1];
                        String dimensionName = userDimensionIdNameMap.get(dimensionId);
                        if (StringUtils.isBlank(dimensionName)) {
                            dimensionName = queryDimensionName(dimensionId);
                            userDimensionIdNameMap.put(dimensionId, dimensionName);

                        }
                        moduleName = dimensionName;
                    } else {
                        syncbasedata = number;
                    }
                    String errorDesc = null;
                    if (errorCodeDescMap != null) {
                        errorDesc = errorCodeDescMap.get(number);
                    }
                    String syncStatus;
                    // A record with any non-blank error text counts as failed; all others count as
                    // succeeded.
                    if (StringUtils.isNotBlank(errorDesc)) {
                        syncStatus = "1";

                    } else {
                        syncStatus = "0";

                    }
                    BgmdMainSubModelLog bgmdMainSubModelLog = new BgmdMainSubModelLog(id, mainModelId, subModelId, moduleName,
                            syncbasedata, key.getNumber(), syncDate, syncStatus, syncUserId);
                    bgmdMainSubModelLog.setSyncfailedreason(errorDesc);
                    List<BgmdMainSubModelLog> bgmdMainSubModelLogs = result.computeIfAbsent(syncStatus, t -> new ArrayList<>(16));
                    bgmdMainSubModelLogs.add(bgmdMainSubModelLog);
                }
            }
        }
        return result;
    }

    /**
     * Returns the dimension's name in the current locale, or "" when no dimension has that id.
     */
    private String queryDimensionName(Long dimensionId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epm_dimension", "id, name",
                new QFilter[]{new QFilter("id", "=", dimensionId)});
        if (dynamicObject == null) {
            return "";
        }
        return ((OrmLocaleValue) dynamicObject.get("name")).getLocaleValue();
    }


    /**
     * 获取主体系中修改的数据
     * @param jsonObjectValue  从体系中导出的json数据
     * @param syncParam 同步参数数据（待获取主体系相应的数据）
     */
    private void handleMainModifyDataForHasSyncStatus(JSONObject jsonObjectValue, Map<MainSubModelSyncTypeEnum, Map<String, Set<Long>>> syncParam,
                                                      Map<MainSubModelSyncTypeEnum, Map<String, Set<String>>> syncLogParam,
                                                      Map<String, Set<String>> addEditParamToUpdateSubModel, Long mainModelId,
                                                      ModelSyncParam modelSyncParam
    ) {
        // Sorts sub-model rows by their sync markers. A non-blank FSYNCMAINNUMBER goes to
        // add-edit; status "2" goes to delete; status "3" goes to modify. Each is subject to the
        // delete, modify and per-category flags. Modify and add-edit ids are then translated to
        // main-model ids by number, while delete ids stay sub-model ids.
        Map<String, Set<Long>> modifyParam = syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_MODIFY, t -> new LinkedHashMap<>(16));
        Map<String, Set<Long>> deleteParam = syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_DELETE, t -> new LinkedHashMap<>(16));
        Map<String, Set<Long>> addEditParam = syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_MODIFY_ADD, t -> new LinkedHashMap<>(16));

        Map<String, Set<String>> modifyParamLog = syncLogParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_MODIFY, t -> new LinkedHashMap<>(16));
        Map<String, Set<String>> deleteParamLog = syncLogParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_DELETE, t -> new LinkedHashMap<>(16));
        Map<String, Set<String>> addEditParamLog = syncLogParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_MODIFY_ADD, t -> new LinkedHashMap<>(16));

        Map<String, Set<String>> addEditNumberParam = new HashMap<>(16);
        for (Map.Entry<String, Object> stringObjectEntry : jsonObjectValue.entrySet()) {

            String tableName = stringObjectEntry.getKey();

            DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(tableName);

            if (enumByTableName == null) {
                return;
            }
            String formIdName = enumByTableName.getFormID();

            // JSON rows use upper-case column names, so the number column name from the enum is
            // upper-cased to read them.
            String numberFlag = enumByTableName.getFnumber().toUpperCase();
            if (StringUtils.isBlank(formIdName)) {
                continue;
            }
            if (StringUtils.equalsIgnoreCase(formIdName, DataModelTransEnum.model.getFormID())) {
                continue;
            }

            // Only forms listed in DMMainSubConfig.subModelSyncFormIds take part in sync.
            if (!DMMainSubConfig.subModelSyncFormIds.contains(formIdName)) {
                continue;
            }
            Object valueArrayObj = stringObjectEntry.getValue();

            if (valueArrayObj instanceof JSONArray) {

                JSONArray valueArray = (JSONArray) valueArrayObj;
                for (Object o : valueArray) {
                    JSONObject valueJson = (JSONObject) o;
                    String fnumber = valueJson.getString(numberFlag);
                    if (StringUtils.isBlank(fnumber)) {
                        continue;
                    }
                    // FID here is the sub-model row id. It is used as is for deletion and
                    // translated to a main id for modification.
                    long fid = valueJson.getLong("FID");
                    String fsyncstatus = valueJson.getString("FSYNCSTATUS");

                    if (valueJson.containsKey("FSYNCMAINNUMBER")) {
                        String fsyncmainnumber = valueJson.getString("FSYNCMAINNUMBER");

                        //如果当前是修改状态 且 fsyncmainnumber不为空，同步到子体系时，分为新增同步及修改到子体系的操作。
                        if (StringUtils.isNotBlank(fsyncmainnumber) && (modelSyncParam.isSyncModify())) {

                            if ((!modelSyncParam.isSyncExamine() && DataModelTransEnum.examine.getFormID().equalsIgnoreCase(formIdName)) ||
                                    (!modelSyncParam.isSyncTemplate() && DataModelTransEnum.templateentity.getFormID().equalsIgnoreCase(formIdName))) {
                                continue;
                            }
                            Set<String> strings2 = addEditNumberParam.computeIfAbsent(formIdName, t -> new HashSet<>(16));
                            strings2.add(fsyncmainnumber);

                            Set<String> strings1 = addEditParamToUpdateSubModel.computeIfAbsent(formIdName, t -> new HashSet<>(16));
                            strings1.add(fnumber);

                            addLogParam(addEditParamLog, formIdName, fsyncmainnumber, valueJson);

                            continue;
                        }
                    }
                    // Delete needs the delete flag and, for business rules, examine rules and
                    // templates, their own category flag as well.
                    if ("2".equalsIgnoreCase(fsyncstatus)) {
                        if (modelSyncParam.isSyncDelete() && ((modelSyncParam.isSyncBizRule() || !DataModelTransEnum.bizruleset.getFormID().equalsIgnoreCase(formIdName)) &&
                                (modelSyncParam.isSyncExamine() || !DataModelTransEnum.examine.getFormID().equalsIgnoreCase(formIdName)) &&
                                (modelSyncParam.isSyncTemplate() || !DataModelTransEnum.templateentity.getFormID().equalsIgnoreCase(formIdName)))) {
                            Set<Long> deleteIds = deleteParam.computeIfAbsent(formIdName, t -> new HashSet<>(16));
                            deleteIds.add(fid);
                            addLogParam(deleteParamLog, formIdName, fnumber, valueJson);
                        }
                    } else if ("3".equalsIgnoreCase(fsyncstatus)) {
                        if (modelSyncParam.isSyncModify() && ((modelSyncParam.isSyncBizRule() || !DataModelTransEnum.bizruleset.getFormID().equalsIgnoreCase(formIdName)) &&
                                (modelSyncParam.isSyncExamine() || !DataModelTransEnum.examine.getFormID().equalsIgnoreCase(formIdName)) &&
                                (modelSyncParam.isSyncTemplate() || !DataModelTransEnum.templateentity.getFormID().equalsIgnoreCase(formIdName)))) {
                            Set<Long> modifyIds = modifyParam.computeIfAbsent(formIdName, t -> new HashSet<>(16));
                            modifyIds.add(fid);
                            addLogParam(modifyParamLog, formIdName, fnumber, valueJson);
                        }
                    }
                }

            }

            // Modify ids so far are sub-model ids; they are swapped for the main-model ids of the
            // same numbers, because the import reads from the main model.
            if (CollectionUtils.isNotEmpty(modifyParam.get(formIdName))) {
                Set<Long> subModelBaseDataIds = modifyParam.get(formIdName);
                numberFlag = "number";
                if (DataModelTransEnum.examinecategory.getFormID().equalsIgnoreCase(formIdName)) {
                    numberFlag = "code";
                }
                String selectFields = "";
                if (DataModelTransEnum.viewmember.getFormID().equalsIgnoreCase(formIdName)) {
                    selectFields += numberFlag + ",view.number,dimension.number";
                } else {
                    selectFields += numberFlag;

                }
                QFilter filter = new QFilter("id", "in", subModelBaseDataIds);
                DynamicObjectCollection query = QueryServiceHelper.query(formIdName, selectFields, filter.toArray());
                Set<String> mainModelBaseDataNumbers = new HashSet<>(16);
                Map<String, Set<String>> dimensionViewNumberMap = new HashMap<>(16);
                // View members are matched by dimension number, view number and member number
                // together, since a member number alone can repeat across views.
                if (DataModelTransEnum.viewmember.getFormID().equalsIgnoreCase(formIdName)) {
                    for (DynamicObject dynamicObject : query) {
                        String dimNum = dynamicObject.getString("dimension.number");
                        String viewNumber = dynamicObject.getString("view.number");
                        String number = dynamicObject.getString(numberFlag);
                        Set<String> strings = dimensionViewNumberMap.computeIfAbsent(dimNum + "#" + viewNumber, t -> new HashSet<>(16));
                        strings.add(number);
                    }
                    Set<Long> ids = new HashSet<>(16);

                    for (Map.Entry<String, Set<String>> entry : dimensionViewNumberMap.entrySet()) {
                        String key = entry.getKey();
                        Set<String> value = entry.getValue();
                        String dimNum = key.split("#")[0];
                        String viewNum = key.split("#")[1];

                        QFilter filter1 = new QFilter("model", "=", mainModelId);
                        filter1.and("dimension.number", "=", dimNum);
                        filter1.and("view.number", "=", viewNum);
                        filter1.and("number", "in", value);
                        DynamicObjectCollection viewMemberRows = QueryServiceHelper.query("eb_viewmember", "id", filter1.toArray());
                        for (DynamicObject dynamicObject : viewMemberRows) {
                            ids.add(dynamicObject.getLong("id"));
                        }
                        modifyParam.put(formIdName, ids);

                    }

                } else {
                    for (DynamicObject dynamicObject : query) {
                        if (DataModelTransEnum.examinecategory.getFormID().equalsIgnoreCase(formIdName)) {
                            mainModelBaseDataNumbers.add(dynamicObject.getString("code"));
                        } else {
                            mainModelBaseDataNumbers.add(dynamicObject.getString("number"));
                        }
                    }

                    Set<Long> longs1 = queryBaseDataIdSet(formIdName, mainModelBaseDataNumbers, mainModelId);

                    modifyParam.put(formIdName, longs1);
                }


            }

            // Translates the main numbers gathered for add-edit into main-model ids for this form
            // and adds them to the add-edit bucket.
            if (addEditNumberParam.size() > 0) {
                Set<String> value = addEditNumberParam.get(formIdName);
                Set<Long> longs = queryBaseDataIdSet(formIdName, value, mainModelId);
                Set<Long> longs1 = addEditParam.computeIfAbsent(formIdName, t -> new HashSet<>(16));
                longs1.addAll(longs);
            }
        }

    }


    /**
     * User-defined members are logged as "dimensionId#number" so the log builder can show the
     * dimension name; all other forms log the bare number. Sets drop duplicates.
     */
    private void addLogParam(Map<String, Set<String>> syncLogParam, String formId, String fnumber, JSONObject valueJson) {

        if (StringUtils.equalsIgnoreCase(DataModelTransEnum.userdefine.getFormID(), formId)) {
            Set<String> strings = syncLogParam.computeIfAbsent(formId, t -> new HashSet<>(16));
            String dimensionid = valueJson.getString("FDIMENSIONID");
            strings.add(dimensionid + "#" + fnumber);
        } else {
            Set<String> strings = syncLogParam.computeIfAbsent(formId, t -> new HashSet<>(16));
            strings.add(fnumber);
        }
    }

    /**
     * 获取主体系中修改的数据
     *
     * @param subModelJsonObj 从体系中导出的json数据
     * @param syncParam       同步参数数据（待获取主体系相应的数据）
     * @param mainModelId
     * @param modelSyncParam
     */
    public void getMainModelModifyData(JSONObject subModelJsonObj, Map<MainSubModelSyncTypeEnum, Map<String, Set<Long>>> syncParam,
                                       Map<MainSubModelSyncTypeEnum, Map<String, Set<String>>> syncLogParam,
                                       Map<String, Set<String>> addEditParamToUpdateSubModel, Long mainModelId,
                                       ModelSyncParam modelSyncParam) {
        // The loaded JSON is keyed by form id, each value being a JSONObject of table name to
        // rows; only JSON values for synced forms are passed on.
        for (Map.Entry<String, Object> entry : subModelJsonObj.entrySet()) {

            String formId = entry.getKey();

            Object value = entry.getValue();

            if (!(value instanceof JSONObject)) {
                continue;
            }
            JSONObject jsonObjectValue = (JSONObject) value;


            if (DMMainSubConfig.subModelSyncFormIds.contains(formId)) {
                handleMainModifyDataForHasSyncStatus(jsonObjectValue, syncParam, syncLogParam, addEditParamToUpdateSubModel,
                        mainModelId, modelSyncParam);

            }
        }
    }


    /**
     * 获取主体系中新增的数据
     *
     * @param jsonObject     主体系导出的json数据
     * @param syncParam      同步参数数据（待获取主体系相应的数据）
     * @param syncdate       从体系数据最近同步时间
     * @param modelSyncParam 同步参数
     * @param transTypeEnum  出数方式
     * @param subModelNumber 子体系编号
     */
    public void getMainModelAddData(JSONObject jsonObject, Map<MainSubModelSyncTypeEnum, Map<String, Set<Long>>> syncParam,
                                    Map<MainSubModelSyncTypeEnum, Map<String, Set<String>>> syncLogParam, Date syncdate,
                                    ModelSyncParam modelSyncParam, OutputTypeEnum transTypeEnum, String subModelNumber
    ) {

        // Sorts main-model rows by date. Rows created after the last sync become SYNC_ADD, subject
        // to the flags; view members are never added here. Older rows become SYNC_EMPTY only on
        // PARTIAL_SYNC, when their number is missing from the sub model.
        Map<String, Set<Long>> addParam = syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_ADD, t -> new LinkedHashMap<>(16));
        Map<String, Set<Long>> emptyParam = syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_EMPTY, t -> new LinkedHashMap<>(16));

        Map<String, Set<String>> addParamLog = syncLogParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_ADD, t -> new LinkedHashMap<>(16));
        Map<String, Set<String>> emptyParamLog = syncLogParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_EMPTY, t -> new LinkedHashMap<>(16));

        //从体系中主体系同步过来的从体系的基础数据元数据信息
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            String formId = entry.getKey();
            // Intercompany and model entries are skipped here; intercompany data reaches the
            // import through the entity path in getSyncRelationDataParam instead.
            if (StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.InternalCompany.getFormID())) {
                continue;
            }
            if (StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.model.getFormID())) {
                continue;
            }

            Object value = entry.getValue();
            if (value == null) {
                continue;
            }

            String tableName = DataModelTransEnum.getTableNameByFormID(formId);
            if (StringUtils.isBlank(tableName)) {
                continue;
            }
            DataModelTransEnum dataModelTransEnum = DataModelTransEnum.getEnumByTableName(tableName);

            if (dataModelTransEnum == null) {
                continue;
            }
            String FnumberFlag = dataModelTransEnum.getFnumber().toUpperCase();
            String numberFlag = "number";
            if (StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.examinecategory.getFormID())) {
                numberFlag = "code";
            }

            if (DMMainSubConfig.subModelSyncFormIds.contains(formId) &&
                    !DataModelTransEnum.model.getFormID().equalsIgnoreCase(formId)) {
                JSONObject jsonObjectValue = (JSONObject) value;

                Set<String> numbers = null;
                Map<Long, Set<String>> viewMemberNumberMap = null;
                // Only PARTIAL_SYNC reads the sub model's current numbers, and per view for view
                // members. On other output types numbers stays null and older rows produce
                // nothing.
                if (transTypeEnum == OutputTypeEnum.PARTIAL_SYNC) {
                    List<String> selectFields = new ArrayList<>(16);
                    selectFields.add(numberFlag);
                    if (StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID())) {
                        selectFields.add("view");
                    }
                    DynamicObjectCollection collection = QueryServiceHelper.query(formId, String.join(",", selectFields),
                            new QFilter[]{new QFilter("model.number", "=", subModelNumber)});

                    if (CollectionUtils.isNotEmpty(collection)) {
                        numbers = new LinkedHashSet<>(16);
                        viewMemberNumberMap = new HashMap<>(16);
                        for (DynamicObject dynamicObject : collection) {
                            String number = dynamicObject.getString(numberFlag);

                            numbers.add(number);
                            if (StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID())) {
                                long view = dynamicObject.getLong("view");
                                Set<String> strings = viewMemberNumberMap.computeIfAbsent(view, t -> new HashSet<>(16));
                                strings.add(number);
                            }

                        }
                    }
                }

                for (Map.Entry<String, Object> stringObjectEntry : jsonObjectValue.entrySet()) {

                    Object valueArrayObj = stringObjectEntry.getValue();

                    if (valueArrayObj instanceof JSONArray) {
                        JSONArray valueArray = (JSONArray) valueArrayObj;

                        for (Object o : valueArray) {

                            JSONObject valueJson = (JSONObject) o;

                            if (!valueJson.containsKey(FnumberFlag)) {
                                continue;
                            }

                            String fnumber = valueJson.getString(FnumberFlag);
                            Long fid = valueJson.getLong("FID");
                            if (StringUtils.isBlank(fnumber)) {
                                continue;
                            }

                            // The row date falls back from FCREATEDATE to FCREATETIME, then
                            // FMODIFYDATE, then FMODIFYTIME; a row with none of them is ignored.
                            Date fcreatedate = valueJson.getDate("FCREATEDATE");
                            if (fcreatedate == null) {
                                fcreatedate = valueJson.getDate("FCREATETIME");
                            }

                            if (fcreatedate == null) {
                                Date fmodifydate = valueJson.getDate("FMODIFYDATE");
                                if (fmodifydate == null) {
                                    fmodifydate = valueJson.getDate("FMODIFYTIME");
                                }
                                fcreatedate = fmodifydate;
                            }
                            if (fcreatedate == null) {
                                continue;
                            }
                            // Example: last sync 10:00 and a row created at 11:00 is an add, while
                            // a row created at 09:00 whose number the sub model lacks becomes
                            // SYNC_EMPTY on PARTIAL_SYNC.
                            if (fcreatedate.getTime() > syncdate.getTime()) {
                                //视图成员不按新增处理
                                if ((StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID()))) {
                                    continue;
                                }
                                if (!modelSyncParam.isSyncAdd()) {
                                    continue;
                                }
                                // 单独处理审核规则/业务规则/模板
                                if ((!modelSyncParam.isSyncBizRule() && DataModelTransEnum.bizruleset.getFormID().equalsIgnoreCase(formId)) ||
                                        (!modelSyncParam.isSyncExamine() && DataModelTransEnum.examine.getFormID().equalsIgnoreCase(formId)) ||
                                        (!modelSyncParam.isSyncTemplate() && DataModelTransEnum.templateentity.getFormID().equalsIgnoreCase(formId))) {
                                    continue;
                                }
                                Set<Long> addIds = addParam.computeIfAbsent(formId, t -> new HashSet<>(16));
                                addIds.add(fid);
                                addLogParam(addParamLog, formId, fnumber, valueJson);
                            } else {

                                // An older view member is marked SYNC_EMPTY if any sub-model
                                // view's number set lacks it. Because ids go into sets, several
                                // such views still record it once.
                                if (StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID())) {
                                    if (viewMemberNumberMap != null) {
                                        for (Map.Entry<Long, Set<String>> longSetEntry : viewMemberNumberMap.entrySet()) {
                                            Set<String> value1 = longSetEntry.getValue();
                                            if (!value1.contains(fnumber)) {
                                                Set<Long> emptyIds = emptyParam.computeIfAbsent(formId, t -> new HashSet<>(16));
                                                emptyIds.add(fid);

                                                addLogParam(emptyParamLog, formId, fnumber, valueJson);
                                            }
                                        }


                                    }
                                    continue;
                                }

                                if (numbers != null) {
                                    if (!numbers.contains(fnumber)) {
                                        Set<Long> emptyIds = emptyParam.computeIfAbsent(formId, t -> new HashSet<>(16));
                                        emptyIds.add(fid);
                                        addLogParam(emptyParamLog, formId, fnumber, valueJson);
                                    }
                                }


                            }

                        }
                    }
                }


            }

        }
    }

    /**
     * Returns template number to the reasons it cannot be deleted: references from tasks,
     * rolling-budget settings, template organisations or template users. Ids that match no
     * template give an empty map.
     */
    private Map<String, List<String>> checkTemplateIsReferenced(Set<Long> idSet) {
        Map<String, List<String>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(idSet)) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", idSet);
        Map<Long, String> idNumberMap = new HashMap<>(16);
        DynamicObjectCollection templateList = QueryServiceHelper.query("eb_templateentity", "id, number",
                filter.toArray());
        if (CollectionUtils.isEmpty(templateList)) {
            return result;
        }

        for (DynamicObject dynamicObject : templateList) {
            idNumberMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
        }

        // A live key-set view of the id-to-number map, used as the id filter for every reference
        // query below.
        Set<Long> toDeleteTemplateIds = idNumberMap.keySet();

        // 执行任务引用的模板不允许删除
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_task", "name, entryentity.templateid", new QFilter[]{new QFilter("entryentity.templateid", "in", toDeleteTemplateIds)});
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long templateId = dynamicObject.getLong("entryentity.templateid");

                List<String> errorResultList = result.computeIfAbsent(idNumberMap.get(templateId),
                        t -> new ArrayList<>(16));
                errorResultList.add(ResManager.loadKDString("所选模板已被任务%s引用，不允许删除。"
                        , "BgTemplateListPlugin_16"
                        , "epm-eb-formplugin"
                        , dynamicObjects.stream().map(e -> e.getString("name")).collect(Collectors.toSet())));
            }

        }
        // 滚动预算配置引用的模板不允许删除
        DynamicObjectCollection query = QueryServiceHelper.query("eb_rollconfig", "rolltemplate.fbasedataid", new QFilter[]{new QFilter("rolltemplate.fbasedataid", "in", toDeleteTemplateIds)});
        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject dynamicObject : query) {
                Long templateId = dynamicObject.getLong("rolltemplate.fbasedataid");
                List<String> errorResultList = result.computeIfAbsent(idNumberMap.get(templateId),
                        t -> new ArrayList<>(16));
                errorResultList.add(ResManager.loadKDString("所选模板已被滚动预算引用，不允许删除。"
                        , "BgTemplateListPlugin_40"
                        , "epm-eb-formplugin"));

            }
        }

        // 检查模板所属组织和成员 编制方案或预算模板的权限中引用时 不允许删除
        DynamicObjectCollection templateOrgRows = QueryServiceHelper.query("eb_templateorg", "template", new QFilter[]{new QFilter("template", "in", toDeleteTemplateIds)});
        DynamicObjectCollection templateUserRows = QueryServiceHelper.query("eb_templateuser_entity", "templateid", new QFilter[]{new QFilter("templateid", "in", toDeleteTemplateIds)});

        // Both the organisation and user references produce the same message, so a template
        // referenced both ways gets it twice in its list.
        if (CollectionUtils.isNotEmpty(templateOrgRows) || CollectionUtils.isNotEmpty(templateUserRows)) {
            for (DynamicObject dynamicObject : templateOrgRows) {
                Long templateId = dynamicObject.getLong("template");
                List<String> errorResultList = result.computeIfAbsent(idNumberMap.get(templateId),
                        t -> new ArrayList<>(16));
                errorResultList.add(ResManager.loadKDString("该模板已被编制方案或预算模板权限引用，不允许删除。"
                        , "BgTemplateListPlugin_42"
                        , "epm-eb-formplugin"));

            }
            for (DynamicObject dynamicObject : templateUserRows) {
                Long templateId = dynamicObject.getLong("templateid");
                List<String> errorResultList = result.computeIfAbsent(idNumberMap.get(templateId),
                        t -> new ArrayList<>(16));
                errorResultList.add(ResManager.loadKDString("该模板已被编制方案或预算模板权限引用，不允许删除。"
                        , "BgTemplateListPlugin_42"
                        , "epm-eb-formplugin"));
            }
        }

        return result;
    }


    /**
     * 执行主子体系基础数据删除操作
     *
     * @param deleteParam
     * @param syncErrorNumberMap 记录同步错误的取值
     * @param subModelCacheHelper
     */
    private void deleteSubModelSync(Map<String, Set<Long>> deleteParam, Map<String, Map<String, String>> syncErrorNumberMap, Long subModelId,
                                    IModelCacheHelper subModelCacheHelper) {
        // Deletes sub-model records per form after dropping the ones still in use. Referenced
        // templates are kept, quoted dimension members are kept, and entities whose intercompany
        // members are quoted are kept, each with an error under its number. Examine and business
        // rule ids are deleted without checks.
        if (deleteParam == null || deleteParam.size() <= 0) {
            return;
        }
        // One quote check per dimension id, reused across forms through computeIfAbsent.
        Map<Long, CheckQuote> checkQuoteMap = new LinkedHashMap<>(16);

        String errorInfo = "";
        for (Map.Entry<String, Set<Long>> entry : deleteParam.entrySet()) {
            String formId = entry.getKey();
            Set<Long> idSet = entry.getValue();

            if (StringUtils.equals(DataModelTransEnum.model.getFormID(), formId) || CollectionUtils.isEmpty(idSet)) {
                continue;
            }

            DataModelTransEnum dataModelTransEnum = DataModelTransEnum.getEnumByFormID(formId);
            if (dataModelTransEnum == null) {
                continue;
            }
            Set<Long> toDeleteParentIds = new HashSet<>(16);
            Set<Long> toDeleteIcIds = new HashSet<>(16);
            Iterator<Long> iterator = idSet.iterator();
            if (StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID())) {
                QFilter filter = new QFilter("id", "in", idSet);
                QueryServiceHelper.query("eb_viewmember", "id, number, view, parent, memberid, dimension.number, dimension",
                        filter.toArray());

            }
            if (DataModelTransEnum.templateentity.getFormID().equalsIgnoreCase(formId)) {
                // Referenced templates are taken out of idSet by id, and their reasons are joined
                // with ";". An error text already stored for the template number is kept.
                Map<String, List<String>> errorIdMap = checkTemplateIsReferenced(idSet);
                Map<String, Long> templateNumberIdMap = new HashMap<>(16);
                if (!errorIdMap.isEmpty()) {
                    DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "id, number",
                            new QFilter[]{new QFilter("id", "in", idSet)});
                    for (DynamicObject template : templates) {
                        templateNumberIdMap.put(template.getString("number"), template.getLong("id"));
                    }
                }
                for (Map.Entry<String, List<String>> stringListEntry : errorIdMap.entrySet()) {
                    Map<String, String> map = syncErrorNumberMap.computeIfAbsent(formId, t -> new HashMap<>(16));
                    String key = stringListEntry.getKey();
                    List<String> value = stringListEntry.getValue();
                    map.computeIfAbsent(key, t -> String.join(";", value));

                    idSet.remove(templateNumberIdMap.get(key));

                }
            } else if (!DataModelTransEnum.examine.getFormID().equalsIgnoreCase(formId) && !DataModelTransEnum.bizruleset.getFormID().equalsIgnoreCase(formId)) {
                // Only forms that map to a system dimension, or the user-defined form, get quote
                // checks; other forms fall through to plain deletion.
                SysDimensionEnum enumByMemberTreemodel = SysDimensionEnum.getEnumByMemberTreemodel(formId);
                if (DataModelTransEnum.userdefine.getFormID().equalsIgnoreCase(formId)) {
                    QFilter filter = new QFilter("id", "in", idSet);
                    DynamicObjectCollection query = QueryServiceHelper.query(formId, "id, dimension", filter.toArray());
                    Map<Long, Set<Long>> userdefineDimensionIdsMap = new HashMap<>(16);
                    for (DynamicObject dynamicObject : query) {
                        long dimension = dynamicObject.getLong("dimension");
                        long id = dynamicObject.getLong("id");
                        Set<Long> longs = userdefineDimensionIdsMap.computeIfAbsent(dimension, t -> new HashSet<>(16));
                        longs.add(id);
                    }
                    Set<Long> hasQuoteIds = null;
                    for (Map.Entry<Long, Set<Long>> entry1 : userdefineDimensionIdsMap.entrySet()) {
                        Long dimensionId = entry1.getKey();
                        Set<Long> value = entry1.getValue();

                        QFilter filter2 = new QFilter("id", "in", idSet);
                        DynamicObjectCollection wantToDeleteRows = QueryServiceHelper.query(formId, "id, number, parent", filter2.toArray());
                        Map<Long, DynamicObject> wantToDeleteMap = new HashMap<>(16);
                        for (DynamicObject dynamicObject : wantToDeleteRows) {
                            wantToDeleteMap.put(dynamicObject.getLong("id"), dynamicObject);
                        }

                        // setCheckChild(true) extends the check to child members, so a member
                        // whose subtree is still referenced is also kept.
                        CheckQuote checkQuote = checkQuoteMap.computeIfAbsent(dimensionId, t -> QuoteBuilder.build(subModelId, dimensionId, value));
                        checkQuote.setCheckChild(true);
                        hasQuoteIds = MemberQuote.get().checkQuote(checkQuote);

                        QuoteCheckResult quoteCheckResult = MemberQuote.get().checkQuoteResult(checkQuote);
                        errorInfo = quoteCheckResult.getMsg();
                        removeMemberIdIfHasQuote(hasQuoteIds, wantToDeleteMap, idSet.iterator(), formId, toDeleteParentIds, errorInfo,
                                syncErrorNumberMap);
                    }
                } else if (enumByMemberTreemodel != null) {
                    String number = enumByMemberTreemodel.getNumber();
                    Dimension dimension = subModelCacheHelper.getDimension(number);
                    Set<Long> hasQuoteIds = null;
                    QFilter filter = new QFilter("id", "in", idSet);
                    DynamicObjectCollection query = QueryServiceHelper.query(formId, "id, number, parent", filter.toArray());
                    Map<Long, DynamicObject> wantToDeleteMap = new HashMap<>(16);
                    for (DynamicObject dynamicObject : query) {
                        wantToDeleteMap.put(dynamicObject.getLong("id"), dynamicObject);
                    }

                    if (dimension != null) {


                        // idSet is handed to QuoteBuilder for the whole form, so quoted ids come
                        // back in one check per dimension.
                        CheckQuote checkQuote = checkQuoteMap.computeIfAbsent(dimension.getId(),
                                t -> QuoteBuilder.build(subModelId, dimension.getId(), idSet));

                        checkQuote.setCheckChild(true);
                        hasQuoteIds = MemberQuote.get().checkQuote(checkQuote);

                        QuoteCheckResult quoteCheckResult = MemberQuote.get().checkQuoteResult(checkQuote);
                        errorInfo = quoteCheckResult.getMsg();
                        removeMemberIdIfHasQuote(hasQuoteIds, wantToDeleteMap, iterator, formId, toDeleteParentIds, errorInfo,
                                syncErrorNumberMap);


                        // For entities, each remaining entity's intercompany members in the sub
                        // model are checked too. A quoted one keeps the entity with an error;
                        // otherwise those intercompany ids are deleted together with it.
                        if (DataModelTransEnum.Entity.getFormID().equalsIgnoreCase(formId)) {

                            iterator = idSet.iterator();
                            while (iterator.hasNext()) {
                                Long next = iterator.next();
                                DynamicObject dynamicObject = wantToDeleteMap.get(next);
                                if(dynamicObject==null) {
                                    continue;
                                }
                                String baseDataNum = dynamicObject.getString("number");

                                Map<String, Set<Long>> icViewMemberMap = new HashMap<>(16);
                                Map<Long, Set<Long>> entityViewMemberIds = new HashMap<>(16);

                                Set<Long> sets = new HashSet<>(16);
                                sets.add(next);
                                // Key 0 here asks addICInfos for the intercompany members of this
                                // single entity id, without naming a view.
                                entityViewMemberIds.put(0L, sets);
                                DataModelICUtil.getInstance().addICInfos(subModelId, entityViewMemberIds, false, icViewMemberMap);
                                Set<Long> icMemberIds = icViewMemberMap.get(DataModelTransEnum.InternalCompany.getFormID());
                                if (CollectionUtils.isNotEmpty(icMemberIds)) {
                                    Dimension icDimension = subModelCacheHelper.getDimension(SysDimensionEnum.InternalCompany.getNumber());
                                    if (icDimension != null) {
                                        CheckQuote checkQuoteIc = QuoteBuilder.build(subModelId, icDimension.getId(), new HashSet<>(icMemberIds));
                                        checkQuoteIc.setCheckChild(true);
                                        Set<Long> hasQuoteIdsIc = MemberQuote.get().checkQuote(checkQuoteIc);
                                        QuoteCheckResult quoteCheckResultIc = MemberQuote.get().checkQuoteResult(checkQuoteIc);
                                        String errorInfoIC = quoteCheckResultIc.getMsg();
                                        if (CollectionUtils.isNotEmpty(hasQuoteIdsIc)) {
                                            icMemberIds.retainAll(hasQuoteIdsIc);
                                            if (CollectionUtils.isNotEmpty(icMemberIds)) {
                                                Map<String, String> map =
                                                        syncErrorNumberMap.computeIfAbsent(formId, t -> new HashMap<>(16));
                                                String errorInfoStr = map.get(baseDataNum);
                                                if (StringUtils.isBlank(errorInfoStr)) {
                                                    map.put(baseDataNum, errorInfoIC);
                                                } else {
                                                    errorInfo = String.join(";", errorInfoIC, errorInfoStr);
                                                    map.put(baseDataNum, errorInfo);
                                                }
                                                iterator.remove();
                                                continue;
                                            }
                                        }
                                    }


                                    toDeleteIcIds.addAll(icMemberIds);
                                }
                            }
                        }

                    }


                }
            }

            String tableName = dataModelTransEnum.getTableName();

            if (CollectionUtils.isNotEmpty(idSet)) {

                String subModelNumber = subModelCacheHelper.getModelobj().getNumber();
                if (CollectionUtils.isNotEmpty(idSet)) {
                    // Removes the scheme's relation entries that point at the ids being deleted,
                    // so the sub model's scheme stops listing records that no longer exist.
                    Set<Long> toDeleteMainSubModelBaseReleIds = queryDeleteMainSubModelBaseRele(subModelNumber, idSet);
                    deleteMainSubModelBaseRele(toDeleteMainSubModelBaseReleIds);
                }

                deleteSubModelData(dataModelTransEnum, idSet);
                if (CollectionUtils.isNotEmpty(toDeleteIcIds)) {
                    deleteSubModelData(DataModelTransEnum.InternalCompany, toDeleteIcIds);
                }
            }

            // Parents of deleted members become leaves only if nothing still points at them; this
            // runs even when no id was deleted.
            updateParentIsLeaf(toDeleteParentIds, formId, tableName);

        }
    }

    /**
     * 将已无下级成员的父节点更新为明细
     *
     * @param toDeleteParentIds
     * @param formId
     * @param tableName
     */
    private void updateParentIsLeaf(Set<Long> toDeleteParentIds, String formId, String tableName) {
        // Example: parents {5, 6} where member 9 still has parent 6 gives only 5 set as a leaf.
        // With no remaining children at all, every given parent is set.
        if (CollectionUtils.isNotEmpty(toDeleteParentIds)) {
            DynamicObjectCollection parent =
                    QueryServiceHelper.query(formId, "id, parent", new QFilter[]{new QFilter("parent", "in", toDeleteParentIds)});
            if (CollectionUtils.isEmpty(parent)) {
                updateMemberToLeaf(toDeleteParentIds, tableName);
            } else {
                Set<Long> toUpdateParentIds = new HashSet<>(16);
                Set<Long> hasParentIds = new HashSet<>(16);
                for (DynamicObject dynamicObject : parent) {
                    long parentId = dynamicObject.getLong("parent");
                    hasParentIds.add(parentId);
                }

                for (Long toDeleteParentId : toDeleteParentIds) {
                    if (hasParentIds.contains(toDeleteParentId)) {
                        continue;
                    }
                    toUpdateParentIds.add(toDeleteParentId);
                }
                updateMemberToLeaf(toUpdateParentIds, tableName);

            }
        }
    }


    /**
     * 移除被引用的成员id并记录错误，其余成员的父id放入相应集合中
     *
     * @param hasQuoteIds
     * @param wantToDeleteMap
     * @param iterator
     * @param formId
     * @param toDeleteParentIds
     * @param errorInfo
     * @param syncErrorNumberMap
     */
    private void removeMemberIdIfHasQuote(Set<Long> hasQuoteIds, Map<Long, DynamicObject> wantToDeleteMap,
                                          Iterator<Long> iterator, String formId,
                                          Set<Long> toDeleteParentIds, String errorInfo, Map<String, Map<String, String>> syncErrorNumberMap) {
        // Quoted ids are removed through the iterator and get the error under their number; the
        // others contribute their parent id. When hasQuoteIds is empty the loop does not run, so
        // no parents are collected either.
        if (CollectionUtils.isNotEmpty(hasQuoteIds)) {
            while (iterator.hasNext()) {
                Long id = iterator.next();
                DynamicObject dynamicObject = wantToDeleteMap.get(id);
                if(dynamicObject==null) {
                    continue;
                }
                String baseDataNum = dynamicObject.getString("number");
                long parent = dynamicObject.getLong("parent");


                if (hasQuoteIds.contains(id)) {
                    Map<String, String> map = syncErrorNumberMap.computeIfAbsent(formId, t -> new HashMap<>(16));
                    String errorInfoStr = map.get(baseDataNum);
                    if (StringUtils.isBlank(errorInfoStr)) {
                        map.put(baseDataNum, errorInfo);
                    } else {
                        errorInfo = String.join(";", errorInfo, errorInfoStr);
                        map.put(baseDataNum, errorInfo);
                    }
                    iterator.remove();
                } else {
                    toDeleteParentIds.add(parent);
                }
            }
        }
    }

    /**
     * Joins the scheme header and its relation entries on fid, filtered by header number equal to
     * the sub model number and relation data id in the set; the number is bound as a parameter.
     */
    private Set<Long> queryDeleteMainSubModelBaseRele(String subModelNumber, Set<Long> toDeleteReleDataIds) {
        Set<Long> toDeleteMainSubModelBaseReleIds = new HashSet<>(16);

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select b.fentryid from t_eb_mainsubmodel a, t_eb_mainsubmodel_rele b where a.fid = b.fid and a.fnumber = ? and ",
                subModelNumber);
        sqlBuilder.appendIn(" b.freledataid ", toDeleteReleDataIds.toArray());
        DataSet dataSet = DB.queryDataSet("queryMainSubModelBase", DBRoute.of("epm"), sqlBuilder);
        while (dataSet != null && dataSet.hasNext()) {
            Row next = dataSet.next();
            Long entryId = next.getLong("fentryid");
            toDeleteMainSubModelBaseReleIds.add(entryId);
        }
        return toDeleteMainSubModelBaseReleIds;
    }

    /**
     * Deletes the relation entry rows by entry id on the epm route; an empty set skips the
     * statement.
     */
    private void deleteMainSubModelBaseRele(Set<Long> toDeleteMainSubModelBaseReleIds) {
        if (CollectionUtils.isNotEmpty(toDeleteMainSubModelBaseReleIds)) {
            SqlBuilder deleteBuilder = new SqlBuilder();
            deleteBuilder.append("delete from t_eb_mainsubmodel_rele where ");
            deleteBuilder.appendIn(" fentryid ", toDeleteMainSubModelBaseReleIds.toArray());
            DB.execute(DBRoute.of("epm"), deleteBuilder);
        }
    }


    /**
     * 修改指定主键数据为明细
     *
     * @param ids
     */
    private void updateMemberToLeaf(Set<Long> ids, String tableName) {
        // Sets fisleaf to '1' for the given ids in the given table; an empty set skips the
        // statement.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update " + tableName + " set fisleaf = '1' where ");
        sqlBuilder.appendIn(" fid ", ids.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * 删除子体系基础数据
     *
     * @param enumByTableName
     * @param idSet
     */
    private void deleteSubModelData(DataModelTransEnum enumByTableName, Set<Long> idSet) {
        // Deletes through DeleteServiceHelper using the enum's form id, so the platform's delete
        // handling for that form runs rather than raw SQL.
        if (CollectionUtils.isEmpty(idSet)) {
            return;
        }
        QFilter filter = new QFilter("id", "in", idSet);
        DeleteServiceHelper.delete(enumByTableName.getFormID(), filter.toArray());
    }


    /**
     * 同步处理维度信息和视图成员信息结构信息（到子体系借用缓存数据记录的是子体系原有的结构信息）
     *
     * @param toSyncJson
     */
    private void handleBaseDataSyncLevelSlip(JSONObject toSyncJson, Map<String, Map<String, String>> syncErrorNumberMap,
                                             IModelCacheHelper subModelCacheHelper, IModelCacheHelper mainModelCacheHelper) {
        // Adjusts parent, long number and level of the JSON rows before import: first every system
        // dimension's member form, then user-defined members, then view members, which go through
        // their own method. Form JSON is read by form id and rows by lower-case table name.
        if (toSyncJson == null || subModelCacheHelper == null) {
            return;
        }
        String tableName = null;
        JSONObject jsonObject = null;
        //维度处理
        for (SysDimensionEnum value : SysDimensionEnum.values()) {
            String formId = value.getMemberTreemodel();
            jsonObject = toSyncJson.getJSONObject(formId);
            DataModelTransEnum enumByFormID = DataModelTransEnum.getEnumByFormID(formId);
            if (enumByFormID != null) {
                tableName = enumByFormID.getTableName().toLowerCase();
                handleDimSlip(jsonObject, syncErrorNumberMap, tableName, subModelCacheHelper, mainModelCacheHelper);
            }
        }
        jsonObject = toSyncJson.getJSONObject(DataModelTransEnum.userdefine.getFormID());
        tableName = DataModelTransEnum.userdefine.getTableName().toLowerCase();
        handleDimSlip(jsonObject, syncErrorNumberMap, tableName, subModelCacheHelper, mainModelCacheHelper);

        //视图成员单独处理
        jsonObject = toSyncJson.getJSONObject(DataModelTransEnum.viewmember.getFormID());
        tableName = DataModelTransEnum.viewmember.getTableName().toLowerCase();
        handleViewMemberSlip(jsonObject, tableName, subModelCacheHelper.getModelobj().getId(), mainModelCacheHelper);

    }

    /**
     * 将子体系的层级和同步时间写入体系数据
     *
     * @param tableName
     * @param modelJson
     */
    private void handleModelSync(JSONObject modelJson, String tableName, IModelCacheHelper subModelCacheHelper, Date syncDate) {
        // Writes the sub model's level and this run's sync time into each model row with an FID. A
        // sub model that cannot be found leaves the rows untouched.
        if (modelJson == null) {
            return;
        }
        if (StringUtils.isBlank(tableName)) {
            return;
        }

        JSONArray jsonArray = modelJson.getJSONArray(tableName);
        DynamicObject subModelObj = QueryServiceHelper.queryOne("epm_model", "level",
                new QFilter[]{new QFilter("id", "=", subModelCacheHelper.getModelobj().getId())});
        if (subModelObj != null) {
            for (Object o : jsonArray) {
                JSONObject jsonObject = (JSONObject) o;
                if (!jsonObject.containsKey("FID")) {
                    continue;
                }
                jsonObject.put("FLEVEL", subModelObj.get("level"));
                jsonObject.put("FSYNCDATE", syncDate);
            }
        }
    }

    /**
     * 处理视图中成员顶级节点的层级关系
     *
     * @param viewMemberJsonFromMain
     * @param tableName
     * @param subModelId
     */
    private void handleViewMemberSlip(JSONObject viewMemberJsonFromMain, String tableName, Long subModelId,
                                      IModelCacheHelper mainModelCacheHelper) {
        // Re-parents view members whose parent is not in the same view's JSON. Each goes under the
        // sub-model view member with the parent's number, else under the view's root; longnumber
        // and level follow, and the new parents are set non-leaf. Example: parent P with
        // longnumber "D!P", level 2, gives "D!P!X", level 3.
        if (viewMemberJsonFromMain == null) {
            return;
        }
        if (StringUtils.isBlank(tableName)) {
            return;
        }
        Long mainModelId = mainModelCacheHelper.getModelobj().getId();
        JSONArray jsonArray = viewMemberJsonFromMain.getJSONArray(tableName);

        // View id to the FIDs present in the JSON; a row whose parent is in that set keeps the
        // parent that is imported with it.
        Map<Long, Set<Long>> viewIddInJson = new HashMap<>(16);

        for (Object o : jsonArray) {
            JSONObject next = (JSONObject) o;
            if (!next.containsKey("FID") || !next.containsKey("FVIEWID")) {
                continue;
            }

            Long fviewid = next.getLong("FVIEWID");
            Long fid = next.getLong("FID");

            Set<Long> longs = viewIddInJson.computeIfAbsent(fviewid, t -> new HashSet<>(16));
            longs.add(fid);
        }
        QFilter filter = new QFilter("model", "=", subModelId);


        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "dimension.number, number, id",
                filter.toArray());

        // Sub-model views as dimension number, then view number, then id. The main map below is
        // keyed by id instead, so a main view id can be turned into the sub view id through its
        // number.
        Map<String, Map<String, Long>> subDimensionViewMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : query) {
            Map<String, Long> dimension = subDimensionViewMap.computeIfAbsent(dynamicObject.getString("dimension.number"),
                    t -> new HashMap<>(16));
            dimension.put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
        }

        filter = new QFilter("model", "=", mainModelId);
        query = QueryServiceHelper.query("eb_dimensionview", "dimension.number, number, id", filter.toArray());

        Map<String, Map<Long, String>> mainDimensionViewMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : query) {
            Map<Long, String> dimensionIdMap = mainDimensionViewMap.computeIfAbsent(dynamicObject.getString("dimension.number"),
                    t -> new HashMap<>(16));
            dimensionIdMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
        }

        Iterator<Object> iterator = jsonArray.iterator();

        Set<Long> parentMemberIdSet = new HashSet<>(16);
        while (iterator.hasNext()) {
            JSONObject next = (JSONObject) iterator.next();
            if (!next.containsKey("FID") || !next.containsKey("FVIEWID")) {
                continue;
            }
            Long fviewid = next.getLong("FVIEWID");
            Long fdimensionid = next.getLong("FDIMENSIONID");
            Long fparentid = next.getLong("FPARENTID");

            Set<Long> longs = viewIddInJson.get(fviewid);
            if (CollectionUtils.isNotEmpty(longs) && longs.contains(fparentid)) {
                continue;
            }
            Dimension mainDimension = mainModelCacheHelper.getDimension(fdimensionid);
            if (mainDimension == null) {
                continue;
            }

            QFilter filter2 = new QFilter("id", "=", fparentid);
            // The parent is read by its main-model id, and only its number is carried over to the
            // sub model.
            DynamicObjectCollection mainModelParentCollection =
                    QueryServiceHelper.query("eb_viewmember", "number, id", filter2.toArray());
            if (CollectionUtils.isEmpty(mainModelParentCollection)) {
                continue;
            }
            String mainMemberNumber = mainModelParentCollection.get(0).getString("number");
            Map<Long, String> mainDimensionViewIdMap = mainDimensionViewMap.get(mainDimension.getNumber());
            Map<String, Long> subViewIdMap = subDimensionViewMap.get(mainDimension.getNumber());
            if (mainDimensionViewIdMap == null || subViewIdMap == null) {
                continue;
            }

            String viewNumber = mainDimensionViewIdMap.get(fviewid);

            Long subViewId = subViewIdMap.get(viewNumber);

            if (IDUtils.isNotEmptyLong(subViewId)) {
                //找寻子体系对应的parent
                QFilter filter3 = new QFilter("number", "=", mainMemberNumber);
                filter3.and("view", "=", subViewId);
                DynamicObjectCollection subParentMemberCollection =
                        QueryServiceHelper.query("eb_viewmember", "number, id, longnumber,level", filter3.toArray());

                //查询子体系该视图中维度的根成员
                QFilter filter41 = new QFilter("view", "=", subViewId);
                filter41.and("number", "=", mainDimension.getNumber());
                DynamicObjectCollection rootMemberCollection =
                        QueryServiceHelper.query("eb_viewmember", "number, id, longnumber, level",
                                filter41.toArray());
                String fnumber = next.getString("FNUMBER");
                if (CollectionUtils.isNotEmpty(subParentMemberCollection)) {
                    next.put("FPARENTID", subParentMemberCollection.get(0).getLong("id"));
                    next.put("FLONGNUMBER", subParentMemberCollection.get(0).getString("longnumber")
                            + "!" + fnumber);
                    next.put("FLEVEL", subParentMemberCollection.get(0).getInt("level") + 1);
                    parentMemberIdSet.add(subParentMemberCollection.get(0).getLong("id"));
                } else if (CollectionUtils.isNotEmpty(rootMemberCollection)) {

                    next.put("FPARENTID", rootMemberCollection.get(0).getLong("id"));
                    next.put("FLONGNUMBER", mainDimension.getNumber() + "!" + fnumber);
                    next.put("FLEVEL", 2);
                    parentMemberIdSet.add(rootMemberCollection.get(0).getLong("id"));
                }
            }

        }
        // Marks every new parent as non-leaf, since it now has at least one child.
        if (CollectionUtils.isNotEmpty(parentMemberIdSet)) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update " + tableName + " set fisleaf = '0' where ");
            sqlBuilder.appendIn(" fid ", parentMemberIdSet.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);
        }


    }

    /**
     * 处理维度成员相关信息
     * 1.父成员在子体系中不存在时，将父节点置为当前维度的根成员
     * 2.子体系中的上级成员存在数据时，不同步该成员并记录错误
     * 3.将新的父节点更新为非明细
     *
     * @param dimJson   同步过来的成员数据
     * @param tableName 同步到的表
     */
    private void handleDimSlip(JSONObject dimJson, Map<String, Map<String, String>> syncErrorNumberMap, String tableName,
                               IModelCacheHelper subModelCacheHelper, IModelCacheHelper mainModelCacheHelper) {

        // Fits imported dimension members into the sub model's tree. A row whose parent is also in
        // the JSON keeps it, one whose parent is missing from the sub model goes under the root at
        // level 2, and otherwise it goes under the sub parent at its level plus 1. Rows whose sub
        // parent holds data are removed with an error.
        if (dimJson == null) {
            return;
        }
        if (StringUtils.isBlank(tableName)) {
            return;
        }
        JSONArray jsonArray = dimJson.getJSONArray(tableName);
        DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(tableName);
        if (enumByTableName == null) {
            return;
        }
        String numberFlag = enumByTableName.getFnumber().toUpperCase();

        Long subModelId = subModelCacheHelper.getModelobj().getId();


        Map<Long, CheckQuote> checkQuoteMap = new LinkedHashMap<>(16);
        Member rootMember = null;
        Set<Long> parentMemberIdSet = new HashSet<>(16);

        // FIDs of every JSON row, used later to tell parents arriving in this batch from parents
        // that already exist.
        Set<Long> idsInJson = new HashSet<>(16);
        Map<Long, Set<Long>> dimCheckQuoteParentIdSetMap = new HashMap<>(16);
        for (Object o : jsonArray) {
            JSONObject jsonObject = (JSONObject) o;
            if (!jsonObject.containsKey("FID")) {
                continue;
            }
            String fidStr = jsonObject.getString("FID");
            Long fid = IDUtils.toLong(fidStr);
            if (IDUtils.isEmptyLong(fid)) {
                continue;
            }
            idsInJson.add(fid);

            String fparentid = jsonObject.getString("FPARENTID");
            Long parentId = IDUtils.toLong(fparentid);

            // Rows without a parent are tree roots and need neither checking nor re-parenting.
            if (IDUtils.isEmptyLong(parentId)) {
                continue;
            }


            Long fdimensionid = jsonObject.getLong("FDIMENSIONID");
            Dimension dimension = mainModelCacheHelper.getDimension(fdimensionid);
            if (dimension == null) {
                continue;
            }

            Dimension subModelDimension = subModelCacheHelper.getDimension(dimension.getNumber());
            if (subModelDimension == null) {
                continue;
            }


            String dimensionNumber = dimension.getNumber();
            // Collects, per sub-model dimension, the sub ids of each row's parent and of the row
            // itself, matched by number, so one data check per dimension covers them all.
            Member mainModelParentMember = mainModelCacheHelper.getMember(dimensionNumber, parentId);
            if (mainModelParentMember != null) {
                Member subModelParentMember = subModelCacheHelper.getMember(dimension.getNumber(), mainModelParentMember.getNumber());
                if(subModelParentMember!=null) {
                    Set<Long> longs = dimCheckQuoteParentIdSetMap.computeIfAbsent(subModelDimension.getId(), t -> new HashSet<>(16));
                    longs.add(subModelParentMember.getId());
                }
            }
            Member mainModelMember = mainModelCacheHelper.getMember(dimensionNumber, fid);
            if (mainModelMember != null) {
                Member subModelMember = subModelCacheHelper.getMember(dimension.getNumber(), mainModelMember.getNumber());
                if(subModelMember!=null) {
                    Set<Long> longs = dimCheckQuoteParentIdSetMap.computeIfAbsent(subModelDimension.getId(), t -> new HashSet<>(16));
                    longs.add(subModelMember.getId());
                }
            }
        }
        Map<Long, Set<Long>> hasQuoteMemberIdSetMap = new HashMap<>(16);

        for (Map.Entry<Long, Set<Long>> entry : dimCheckQuoteParentIdSetMap.entrySet()) {
            Long dimensionId = entry.getKey();
            Set<Long> parentIdSet = entry.getValue();

            CheckQuote checkQuote = checkQuoteMap.computeIfAbsent(dimensionId, t -> QuoteBuilder.build(subModelId, dimensionId, parentIdSet));
            // checkDataQuote returns the members that hold data; a row is rejected later only when
            // its sub-model parent is among them.
            Set<Long> longs = MemberQuote.get().checkDataQuote(checkQuote);
            Set<Long> longs1 = hasQuoteMemberIdSetMap.computeIfAbsent(dimensionId, t -> new HashSet<>(16));
            longs1.addAll(longs);
        }
        String errorDesc = ResManager.loadKDString("子体系的上级成员存在数据。"
                , "BgmdMainSubModelSyncService_5"
                , "epm-eb-formplugin"
        );
        ResManager.loadKDString(
                "此成员在子体系的中存在数据，不能同步该成员将子体系的成员更新为非明细。"
                , "BgmdMainSubModelSyncService_9"
                , "epm-eb-formplugin"
        );

        Iterator<Object> iterator = jsonArray.iterator();
        while (iterator.hasNext()) {
            Object o = iterator.next();
            JSONObject jsonObject = (JSONObject) o;
            if (!jsonObject.containsKey("FID")) {
                continue;
            }

            String fparentid = jsonObject.getString("FPARENTID");
            Long parentId = IDUtils.toLong(fparentid);
            if (IDUtils.isEmptyLong(parentId)) {
                continue;
            }
            jsonObject.getLong("FID");

            Long fdimensionid = jsonObject.getLong("FDIMENSIONID");
            Dimension dimension = mainModelCacheHelper.getDimension(fdimensionid);
            if (dimension == null) {
                continue;
            }
            Dimension subModelDimension = subModelCacheHelper.getDimension(dimension.getNumber());
            if (subModelDimension == null) {
                continue;
            }

            String dimensionNumber = dimension.getNumber();
            // The root is looked up again whenever the row's dimension differs from the cached
            // root's dimension.
            if (rootMember == null || !StringUtils.equals(rootMember.getNumber(), dimensionNumber)) {
                rootMember = null;
                QFilter filter = new QFilter("model", "=", subModelId);
                filter.and(new QFilter("number", "=", dimensionNumber));
                DynamicObject rootMemberObj = QueryServiceHelper.queryOne(enumByTableName.getFormID(), "id",
                        new QFilter[]{filter});
                if (rootMemberObj != null) {
                    rootMember = subModelCacheHelper.getMember(dimensionNumber,
                            Long.valueOf(rootMemberObj.getLong("id")));
                }

            }
            // Stays 0 when the dimension has no root member in the sub model, and is then written
            // as the parent id.
            Long rootMemberId = 0L;
            if (rootMember != null) {
                rootMemberId = rootMember.getId();
            }
            String fnumber = jsonObject.getString(numberFlag);
            // Parent not in this batch. It goes under the sub root when the main parent is unknown
            // or has no sub counterpart; otherwise under the sub counterpart, unless that
            // counterpart holds data.
            if (!idsInJson.contains(parentId)) {
                Member mainModelParentMember = mainModelCacheHelper.getMember(dimensionNumber, parentId);
                if (mainModelParentMember != null) {
                    Member subModelParentMember = subModelCacheHelper.getMember(dimension.getNumber(), mainModelParentMember.getNumber());
                    if (subModelParentMember == null) {
                        jsonObject.put("FPARENTID", rootMemberId);
                        jsonObject.put("FLONGNUMBER", dimensionNumber + "!" + fnumber);
                        jsonObject.put("FLEVEL", 2);
                        parentMemberIdSet.add(rootMemberId);
                    } else {

                        Set<Long> longs = hasQuoteMemberIdSetMap.get(subModelDimension.getId());
                        if (CollectionUtils.isNotEmpty(longs) && longs.contains(subModelParentMember.getId())) {
                            Map<String, String> map =
                                    syncErrorNumberMap.computeIfAbsent(enumByTableName.getFormID(), t -> new HashMap<>(16));
                            String errorInfoStr = map.get(fnumber);
                            if (StringUtils.isBlank(errorInfoStr)) {
                                map.put(fnumber, errorDesc);
                            } else {
                                map.put(fnumber, String.join(";", errorInfoStr, errorDesc));
                            }
                            iterator.remove();
                            continue;
                        }
                        jsonObject.put("FPARENTID", subModelParentMember.getId());
                        // Example: sub parent longnumber "D!M1", level 2, and row number M2 give
                        // "D!M1!M2", level 3.
                        jsonObject.put("FLONGNUMBER", subModelParentMember.getLongNumber() + "!" + fnumber);
                        jsonObject.put("FLEVEL", subModelParentMember.getLevel() + 1);
                        parentMemberIdSet.add(subModelParentMember.getId());
                    }
                } else {
                    jsonObject.put("FPARENTID", rootMemberId);
                    jsonObject.put("FLONGNUMBER", dimensionNumber + "!" + fnumber);
                    jsonObject.put("FLEVEL", 2);
                    parentMemberIdSet.add(rootMemberId);
                }
            } else {
                // Parent arrives in this batch, so the hierarchy is left as is; the row is still
                // rejected when the parent's existing sub-model counterpart holds data.
                long subModelParentId = 0L;
                Member mainModelParentMember = mainModelCacheHelper.getMember(dimensionNumber, parentId);
                if (mainModelParentMember != null) {
                    Member subModelParentMember = subModelCacheHelper.getMember(dimension.getNumber(), mainModelParentMember.getNumber());
                    if (subModelParentMember != null) {
                        subModelParentId = subModelParentMember.getId();
                    }
                }

                Set<Long> longs = hasQuoteMemberIdSetMap.get(subModelDimension.getId());

                if (CollectionUtils.isNotEmpty(longs) && IDUtils.isNotEmptyLong(subModelParentId) &&
                        longs.contains(subModelParentId)) {
                    Map<String, String> map =
                            syncErrorNumberMap.computeIfAbsent(enumByTableName.getFormID(), t -> new HashMap<>(16));
                    String errorInfoStr = map.get(fnumber);
                    if (StringUtils.isBlank(errorInfoStr)) {
                        map.put(fnumber, errorDesc);
                    } else {
                        map.put(fnumber, String.join(";", errorInfoStr, errorDesc));
                    }
                    iterator.remove();

                }
            }


            String fisleaf = jsonObject.getString("FISLEAF");

            if (StringUtils.equals(fisleaf, "0")) {
            }
        }
        // Marks every parent that received children as non-leaf in the target table.
        if (CollectionUtils.isNotEmpty(parentMemberIdSet)) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update " + tableName + " set fisleaf = '0' where ");
            sqlBuilder.appendIn(" fid ", parentMemberIdSet.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);
        }
    }


    /**
     * 工具类。查询模型编号对应的模型对象
     *
     * @param modelNumber
     * @return
     */
    public DynamicObject queryModelObj(String modelNumber) {
        // Matches on shownumber and selects the datasource id, sync status and sync time that
        // syncSubModel reads; a blank number returns null without a query.
        if (StringUtils.isBlank(modelNumber)) {
            return null;
        }
        return QueryServiceHelper.queryOne("epm_model", "id, shownumber, name, parentnumber, datasource.id, syncstatus, syncdate",
                new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
    }

    /**
     * 工具类。根据子体系编号获取主体系模型对象
     *
     * @param subModelNumber
     * @return
     */
    public DynamicObject queryMainModelObj(String subModelNumber) {
        // Follows the sub model's parentnumber to the main model. Any query exception is logged
        // and turned into null, which modelSync treats like a missing model.
        if (StringUtils.isBlank(subModelNumber)) {
            return null;
        }
        try {
            DynamicObject subModelObj = QueryServiceHelper.queryOne("epm_model", "parentnumber, id"
                    , new QFilter[]{new QFilter("shownumber", "=", subModelNumber)});
            if (subModelObj == null) {
                return null;
            }
            String mainModelNumber = subModelObj.getString("parentnumber");
            return QueryServiceHelper.queryOne("epm_model", "id, shownumber, name, parentnumber, syncstatus, syncdate"
                    , new QFilter[]{new QFilter("shownumber", "=", mainModelNumber)});
        } catch (Exception exception) {
            log.error(exception);
            return null;
        }
    }

    /**
     * Looks the status up in BgmdMainSubModelSyncConstant.CHANGE_TYPE_DESC_MAP; a status not in
     * the map gives null.
     */
    public static String getSyncStatusDesc(String syncStatus) {
        return BgmdMainSubModelSyncConstant.CHANGE_TYPE_DESC_MAP.get(syncStatus);
    }

    /**
     * 工具类。根据子体系编号和从体系基础数据类型查询基础数据同步信息
     *
     * @param subModelNumber
     * @param formId
     * @param selectedFields
     * @return
     */
    public static DynamicObject[] querySubModelSyncInfo(String subModelNumber, String formId, String selectedFields) {
        // Loads the sub model's records of one form by model shownumber. With caller fields,
        // syncmainnumber is appended only for forms listed in subModelCanEditNumberFormIdSet.
        QFilter filter = new QFilter("model.shownumber", "=", subModelNumber);
        String fields = "number, name, syncdate, syncstatus, syncmainnumber";
        if (StringUtils.isNotBlank(selectedFields)) {
            fields = selectedFields;
            if (DMMainSubConfig.subModelCanEditNumberFormIdSet.contains(formId)) {
                fields += ",syncmainnumber";
            }
        }
        return BusinessDataServiceHelper.load(formId, fields,
                filter.toArray());

    }

    /**
     * 工具方法，查询子体系同步信息
     *
     * @param subModelNumber 从体系编号
     * @param formId         基础数据表单id
     * @param selectedFields 查询的字段集合
     * @return key: 基础数据编号
     * value：对应的基础数据
     */
    public static Map<String, DynamicObject> getSyncInfoMap(String subModelNumber, String formId, String selectedFields) {
        // Keyed by record number in load order; when two records share a number, the later one
        // wins.
        Map<String, DynamicObject> syncInfoMap = new LinkedHashMap<>(16);
        DynamicObject[] dynamicObjects = querySubModelSyncInfo(subModelNumber, formId, selectedFields);
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String number = dynamicObject.getString("number");
                syncInfoMap.put(number, dynamicObject);
            }
        }
        return syncInfoMap;
    }

    /**
     * Marks main-model list rows with sub-model sync data: copied status and time for matched
     * numbers, "5" for numbers a sub row names in syncmainnumber, "4" for rows created after the
     * last sync. Sub rows with status "2" are added as extra rows, then the user filter is
     * applied.
     */
    public void renderSyncInfoToBillList(DynamicObjectCollection data, String subModelNumber, String formId,
                                         List<QFilter> userFilter) {
        // A throwaway row is added only to read the list's property names, skipping fseq; it is
        // removed again once the names are known.
        DynamicObject dynamicObject = data.addNew();
        Set<String> names = null;
        Map<String, DynamicObject> syncInfoMap = null;
        Map<String, DynamicObject> mainNumberMap = null;
        if (StringUtils.isNotBlank(subModelNumber)) {
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            names = new HashSet<>(16);
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                if ("fseq".equalsIgnoreCase(name)) {//序号
                    continue;
                }
                names.add(name);
            }
            syncInfoMap = getSyncInfoMap(subModelNumber, formId, String.join(",", names));

            // 记录从体系中设置了主体系编码的数据，key为对应的主体系编码
            mainNumberMap = new HashMap<>(16);
            // Main number to the sub row that names it, so a main row without a same-numbered sub
            // row can still be linked through syncmainnumber.
            for (Map.Entry<String, DynamicObject> entry : syncInfoMap.entrySet()) {
                DynamicObject value = entry.getValue();
                if (value.containsProperty("syncmainnumber")) {
                    String syncmainnumber = value.getString("syncmainnumber");
                    if (StringUtils.isNotBlank(syncmainnumber)) {
                        mainNumberMap.put(syncmainnumber, value);

                    }
                }
            }

            data.remove(dynamicObject);
        }

        Date syncdate = getSubModelSyncDate(subModelNumber);

        List<DynamicObject> newDataList = new ArrayList<>(16);
        // Every row is moved out of data into newDataList and later copied back, so rows added for
        // sub records come before the original rows.
        for (Iterator<DynamicObject> iterator = data.iterator(); iterator.hasNext(); ) {
            DynamicObject row = iterator.next();

            if (syncInfoMap != null) {
                String number = row.getString("number");
                DynamicObject subObj = syncInfoMap.get(number);
                if (subObj != null) {
                    Object syncstatus = subObj.get("syncstatus");
                    Object subSyncdate = subObj.get("syncdate");
                    // A copied status of "1" is shown as blank; the check after the branches
                    // blanks it for the other cases too.
                    if (!StringUtils.equalsIgnoreCase("1", String.valueOf(syncstatus))) {
                        row.set("syncstatus", syncstatus);
                    } else {
                        row.set("syncstatus", "");
                    }
                    row.set("syncdate", subSyncdate);

                } else {

                    Date createdate = null;
                    if (row.containsProperty("createdate")) {
                        createdate = row.getDate("createdate");
                    }
                    if (createdate == null) {
                        if (row.containsProperty("createtime")) {
                            createdate = row.getDate("createtime");
                        }
                    }
                    if (mainNumberMap != null && mainNumberMap.size() > 0) {
                        DynamicObject modifyMainNumber = mainNumberMap.get(number);
                        if (modifyMainNumber != null) {
                            row.set("syncstatus", "5");
                        } else if (syncdate != null && createdate != null && createdate.getTime() > syncdate.getTime()) {
                            row.set("syncstatus", "4");
                        }
                    } else if (syncdate != null && createdate != null && createdate.getTime() > syncdate.getTime()) {
                        row.set("syncstatus", "4");
                    }

                }
                if (StringUtils.equals(String.valueOf(row.get("syncstatus")), "1")) {
                    row.set("syncstatus", "");
                }
                newDataList.add(row);
                iterator.remove();
            }
        }
        // Sub records with status "2" are added as new list rows, copying every collected property
        // and forcing syncstatus to "2".
        if (syncInfoMap != null && names != null) {
            for (Map.Entry<String, DynamicObject> entry : syncInfoMap.entrySet()) {
                DynamicObject value = entry.getValue();
                Object syncstatus = value.get("syncstatus");
                if (StringUtils.equalsIgnoreCase("2", syncstatus.toString())) {
                    DynamicObject row = data.addNew();
                    for (String name : names) {
                        if (StringUtils.equalsIgnoreCase("syncstatus", name)) {
                            row.set("syncstatus", "2");
                        } else {
                            row.set(name, value.get(name));
                        }
                    }
                }
            }

        }

        // Copies the original rows back property by property, limited to the names read from the
        // throwaway row.
        if (names != null) {
            for (DynamicObject object : newDataList) {
                DynamicObject row = data.addNew();
                for (String name : names) {
                    row.set(name, object.get(name));
                }
            }
        }

        MainSubListDataFilterUtil.filterDataByUserFilter(userFilter, data, formId);
    }

    /**
     * Marks dimension members with sub-model sync data. Members matched by number take the sub
     * status and time, and unmatched ones created or modified after the last sync get "4". Sub
     * rows with status "2" are appended to the result.
     */
    public DynamicObject[] renderDimMemberSyncList(String subModelNumber, DynamicObject[] members, Long viewId, String dimensionNum,
                                                   String formId, String selectFields, String orderBy) {
        if (members == null || members.length == 0) {
            return members;
        }
        List<DynamicObject> result = new ArrayList<>(16);
        result.addAll(Arrays.asList(members));

        Date syncdate = new BgmdMainSubModelSyncService().getSubModelSyncDate(subModelNumber);

        QFilter filter = new QFilter("model.shownumber", "=", subModelNumber);
        // Forms outside the synced set are returned unchanged, before any query runs.
        if (!DMMainSubConfig.subModelSyncFormIds.contains(formId)) {
            return members;
        }

        filter.and("syncstatus", "in", new Object[]{"2", "3"});


        // With a view, the sub rows are limited to the view with the same number and the given
        // dimension number.
        if (IDUtils.isNotEmptyLong(viewId)) {
            DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "number",
                    new QFilter[]{new QFilter("id", "=", viewId)});
            if (CollectionUtils.isNotEmpty(query)) {
                String viewNumber = query.get(0).getString("number");
                filter.and("view.number", "=", viewNumber);
                filter.and("dimension.number", "=", dimensionNum);
            }
        }

        DynamicObject[] load = BusinessDataServiceHelper.load(formId, selectFields, filter.toArray(), orderBy);
        Map<String, DynamicObject> subMemberMap = new HashMap<>(16);
        Map<String, DynamicObject> subSyncDeleteMap = new HashMap<>(16);
        if (load != null && load.length > 0) {
            for (DynamicObject dynamicObject : load) {
                String number = dynamicObject.getString("number");
                subMemberMap.put(number, dynamicObject);
                String syncstatus = dynamicObject.getString("syncstatus");
                if (StringUtils.equalsIgnoreCase(syncstatus, "2")) {//删除数据,重新返回到成员列表中进行展示.

                    subSyncDeleteMap.put(number, dynamicObject);
                }
            }
        }
        for (DynamicObject member : members) {

            String mainMemberNumber = member.getString("number");
            // Dates fall back from createtime to createdate, then modifytime, then modifydate;
            // this order differs from the list renderer, which starts with createdate.
            Date createDate = null;
            if (member.containsProperty("createtime")) {
                createDate = member.getDate("createtime");
            }
            if (createDate == null) {
                if (member.containsProperty("createdate")) {
                    createDate = member.getDate("createdate");
                }
            }

            if (createDate == null) {
                if (member.containsProperty("modifytime")) {
                    createDate = member.getDate("modifytime");
                }
            }

            if (createDate == null) {
                if (member.containsProperty("modifydate")) {
                    createDate = member.getDate("modifydate");
                }
            }


            DynamicObject dynamicObject = subMemberMap.get(mainMemberNumber);
            if (dynamicObject != null) {
                String syncstatus = dynamicObject.getString("syncstatus");
                Date subSyncDate = dynamicObject.getDate("syncdate");
                member.set("syncstatus", syncstatus);
                member.set("syncdate", subSyncDate);
            } else {
                if (syncdate != null && createDate != null && createDate.getTime() > syncdate.getTime()) {
                    member.set("syncstatus", "4");
                }
            }
        }
        // Each appended sub row gets members[0] as its parent and keeps its own sync time.
        if (subSyncDeleteMap.size() > 0) {
            for (Map.Entry<String, DynamicObject> entry : subSyncDeleteMap.entrySet()) {
                DynamicObject value = entry.getValue();
                value.set("parent", members[0]);
                value.set("syncstatus", "2");
                value.set("syncdate", value.getDate("syncdate"));
                result.add(value);
            }
        }
        return result.toArray(new DynamicObject[0]);

    }


    /**
     * Returns null for an unknown shownumber or a sub model that has never recorded a sync time.
     */
    public Date getSubModelSyncDate(String subModelNumber) {
        Date syncdate = null;
        DynamicObject subModel =
                QueryServiceHelper.queryOne("epm_model", "syncdate", new QFilter[]{new QFilter("shownumber", "=", subModelNumber)});
        if (subModel != null) {
            syncdate = subModel.getDate("syncdate");
        }
        return syncdate;
    }


}
