/*
 * Narrows the member numbers offered by a shared-dimension picker to those allowed by budget
 * control for the bill in the parent page. It clones the parent form's data, resolves its business
 * unit and business time, and picks the one effective budget model. It then builds control params
 * from the bill's control schemes through getControlParams and builderParams. With filterNoneData
 * set, each param's member ranges are analysed per dataset to keep only share-dimension members
 * that have data. Otherwise the shared set is cut to each param's own member. On the normal path
 * the result replaces memberNumbers, and when no params exist the parent class filtering runs
 * instead.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekExecuteServiceHelper;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.common.utils.obj.ObjectUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.CalcObjectParameter;
import kd.epm.eb.control.impl.ControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.utils.BgControlParamUtils;
import kd.epm.eb.control.utils.BgControlSchemeUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;
import kd.epm.eb.control.utils.OQLBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Only getFilterDataMemberNumbers is replaced; the bill number, share dimension number and
 * business model id come from the parent plugin.
 */
public class EbShareDimensionTreef7ByControlPlugin extends EbShareDimensionTreef7Plugin {

    /**
     * memberNumbers is the output list; it is left untouched on the early returns (no parent view,
     * no start version) and otherwise cleared and refilled.
     */
    @Override
    public void getFilterDataMemberNumbers(List<String> memberNumbers, Set<String> shareMemberNumbers, Boolean filterNoneData) {
        log.info("EbShareDimensionTreef7ByControl begin");
        String billNumber = super.getBillNumber();
        FormShowParameter formShowParameter = super.getView().getFormShowParameter();
        IControlParameter parameter = new ControlParameter();
        // The parent page is read without its plugins; if the picker has no parent view, nothing
        // is filtered.
        IFormView parentView = getView().getViewNoPlugin(formShowParameter.getParentPageId());
        if(parentView==null){
            return;
        }
        DynamicObject dataEntity = parentView.getModel().getDataEntity(true);
        // Control is calculated on a clone of the parent's data entity so the live form model is
        // not the object handed to the control code.
        DynamicObject bizObjClone = (DynamicObject) OrmUtils.clone(dataEntity, true, false);
        parameter.setCalcParameter(new CalcObjectParameter(bizObjClone, null));
        parameter.setHasShareQuery(true);
        LogStats logStats = new LogStats("budget-control-log : ");
        logStats.addInfo("begin ebShareByControl");
        //获取默认业务维度：业务主体+业务时间
        String[] props = BgRegisterUtils.queryRegisterBizUnit(parameter.getEntityNumber());
        if (props == null) {
            ControlException.notDefaultBizProp(parameter.getEntityNumber());
        }
        // objProps holds the business unit at index 0 and the business time at index 1, as the
        // casts below expect.
        Object[] objProps = BgRegisterUtils.getBizUnit(parameter, props);
        BgRegisterUtils.checkDefaultProps(objProps);

        BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
        Date bizTime = (Date) objProps[1];

        BgControlData controlData = new BgControlData(null, bizOrgUnit, bizTime, logStats);
        logStats.add("bizOrgUnit(id = " + bizOrgUnit.getId() + "; number = " + bizOrgUnit.getNumber() + ")");
        logStats.add("bizTime = " + DateTimeUtils.format(DateTimeUtils.parse(bizTime)));

        //查询有效的模型
        Collection<BizModel> models = parameter.getBizUtils().queryModel(bizTime, false);
        // Models valid at the business time are narrowed by the control data, which at this point
        // carries only the org unit and time.
        models = parameter.getBizUtils().filterModel(models, controlData);
        if (models == null || models.isEmpty()) {
            ControlException.notModelOrVersion();
        } else {
            // When several models match, existMoreModel is called and the code then continues with
            // the first model from the iterator.
            if (models.size() > 1) {
                ControlException.existMoreModel(models);
            }
            BizModel bizModel = models.iterator().next();
            List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(bizModel, false);

            dimensions = bizModel.filterControlDims(dimensions);
            bizModel.setDimension(dimensions);

            Long controlBusModelId = bizModel.getControlBusModelId();
            long bizModelId = super.getBizModelId();
            // The control model found from the bill must be the same model the picker is sharing;
            // otherwise member lookups would use the wrong model, so the call stops with an error.
            if(!controlBusModelId.equals(bizModelId)){
                throw new KDBizException(ResManager.loadKDString("控制获取到的业务模型与共享的业务模型不一样","EbShareDimensionTreef7Plugin_41",
                        "epm-eb-formplugin"));
            }

            DynamicObject startVersion = bizModel.getStartVersion();//版本必须是业务模型的，开始版本对应的版本
            if (startVersion == null) {
                ControlException.notModelOrVersion();
                return;
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(bizModel.getId());

            // Data type and audit trail fall back to the "Budget" and "ATTotal" members when the
            // start version's ids are not found; the version has no fallback and may stay null.
            long dataTypeId = startVersion.getLong("datatype.id");
            Member dataTypeMember = modelCacheHelper.getMember(SysDimensionEnum.DataType.getNumber(), dataTypeId);
            if(dataTypeMember==null){
                dataTypeMember = modelCacheHelper.getMember(SysDimensionEnum.DataType.getNumber(), "Budget");
            }
            long auditTrailId = startVersion.getLong("audittrail.id");
            Member auditTrailMember = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), auditTrailId);
            if(auditTrailMember==null){
                auditTrailMember = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), "ATTotal");
            }
            long versionId = startVersion.getLong("version.id");
            Member versionMember = modelCacheHelper.getMember(SysDimensionEnum.Version.getNumber(), versionId);

            controlData.setBizModel(bizModel);

            // Schemes come back grouped in a map; getControlParams walks every group.
            Map<String, Collection<BgControlScheme>> schemas = BgControlSchemeUtils.query(controlData, billNumber);
            if (schemas == null || schemas.isEmpty()) {
                ControlException.notDimensionMapping(controlData.getBizModel(), billNumber); // 检查维度映射
            }

            Collection<IControlParam> controlParams = getControlParams(parameter, controlData, schemas);
            // No control params means control gives no extra restriction, so the parent's
            // unfiltered logic decides the members.
            if (controlParams.isEmpty()) {
                super.getFilterDataMemberNumbers(memberNumbers, shareMemberNumbers, filterNoneData);
                return;
            }

            // One connection variable is reused over datasets: it is closed before each reopen and
            // in the finally block after each control param.
            OlapConnection connection = null;

            String shareDimNumber = super.getDimmensionNumber();

            // Union of share-dimension members with data over all control params and datasets.
            Set<String> existDataMemberNumbers = new HashSet<>(shareMemberNumbers.size());

            if(filterNoneData){
                for (IControlParam controlParam : controlParams) {
                    // Zero means no dataset restriction, so every dataset of the model is
                    // analysed.
                    Long accountDatasetId = Long.valueOf(0);

                    Long modelId = controlParam.getBizModel().getId();
                    IModelCacheHelper helper = ModelCacheContext.getOrCreate(modelId);
                    //按科目成员所在的数据集过滤
                    String  accountDimNumber = SysDimensionEnum.Account.getNumber();
                    kd.epm.eb.common.model.Member  accountMember = ((BudgetBalance)controlParam).getMember(true, accountDimNumber);
                    // If the param's account member is the Account dimension root (its number
                    // equals the dimension number), all datasets are kept; otherwise only the
                    // dataset holding that account, e.g. an account in dataset 5 limits analysis
                    // to dataset 5.
                    if(!accountDimNumber.equals(accountMember.getNumber())){
                        Member findMem = helper.getMember(accountDimNumber, accountMember.getNumber());
                        if(findMem!=null){
                            accountDatasetId = findMem.getDatasetId();
                        }
                    }
                    try {
                        List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelId);
                        for (Dataset dataset : allDatasets) {
                            if(accountDatasetId>0 && !accountDatasetId.equals(dataset.getId())){
                                continue;
                            }

                            // executeMap maps a dimension number to the leaf member numbers that
                            // form the range to analyse for this dataset.
                            Map<String, Set<String>> executeMap = new HashMap(16);
                            executeMap.put(SysDimensionEnum.DataType.getNumber(),
                                    dataTypeMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toSet()));//取数类型
                            executeMap.put(SysDimensionEnum.AuditTrail.getNumber(),
                                    auditTrailMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toSet())); //审计追溯

                            // The version dimension is only constrained when the start version's
                            // member was found.
                            if(versionMember!=null){
                                executeMap.put(SysDimensionEnum.Version.getNumber(),
                                        versionMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toSet())); //版本
                            }
                            // Every other dimension of the dataset is resolved from the control
                            // param's member through the view of the control model and expanded to
                            // its leaves; a member not found leaves that dimension out of
                            // executeMap.
                            List<String> dimNumList = helper.getDimensionList(dataset.getId()).stream().map(BaseCache::getNumber).collect(Collectors.toList());

                            for (String dimNumber : dimNumList) {
                                if(dimNumber.equals(SysDimensionEnum.Version.getNumber())){
                                    continue;
                                }
                                if(dimNumber.equals(SysDimensionEnum.DataType.getNumber())){
                                    continue;
                                }
                                if(dimNumber.equals(SysDimensionEnum.AuditTrail.getNumber())){
                                    continue;
                                }
                                kd.epm.eb.common.model.Member budMember = ((BudgetBalance)controlParam).getMember(true, dimNumber);
                                Long viewId =  BusinessModelServiceHelper.getInstance().getViewId(controlBusModelId,dimNumber,modelId);
                                Member member = helper.getMember(dimNumber, viewId, budMember.getNumber());
                                if(member!=null){
                                    executeMap.put(dimNumber,
                                            member.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toSet())
                                    );
                                }
                            }
                            if (connection != null) {
                                connection.Close();
                            }
                            connection = ShrekOlapServiceHelper.getConnection(helper.getModelobj(),dataset);

                            // Only the share dimension's entry of the analysed range is used; an
                            // empty or missing entry adds nothing.
                            Map<String, Set<String>> hasTrimRightMap  = ShrekExecuteServiceHelper.analyzeRange(helper.getModelobj(), dataset,null, executeMap);
                            Set<String> members = hasTrimRightMap.get(shareDimNumber);
                            if(CollectionUtils.isNotEmpty(members)){
                                existDataMemberNumbers.addAll(members);
                            }
                        }
                    } finally {
                        if (connection != null) {
                            connection.Close();
                            connection = null;
                        }
                    }
                }

                // The analysed members replace memberNumbers entirely, so members passed in
                // without data are dropped.
                memberNumbers.clear();
                memberNumbers.addAll(existDataMemberNumbers);

            }else{

                // Without data filtering, members are chosen only from the passed shared set
                // according to each param's member.
                Set<String> actShareMemberNumbers = new HashSet<>(shareMemberNumbers.size());

                for (IControlParam controlParam : controlParams) {
                    Long modelId = controlParam.getBizModel().getId();
                    IModelCacheHelper helper = ModelCacheContext.getOrCreate(modelId);
                    kd.epm.eb.common.model.Member  member = ((BudgetBalance)controlParam).getMember(true, shareDimNumber);

                    Long viewId =  BusinessModelServiceHelper.getInstance().getViewId(controlBusModelId,shareDimNumber,modelId);
                    Member shareMember = helper.getMember(shareDimNumber, viewId, member.getNumber());
                    // A param whose member is not found or is the dimension root allows the whole
                    // shared set, e.g. {A,B,C} stays {A,B,C}; a param on member B yields {B}, and
                    // on a member outside the set adds nothing.
                    if ( shareMember==null || shareDimNumber.equals(shareMember.getNumber()) ) { //所有成员
                        actShareMemberNumbers.addAll(shareMemberNumbers);
                    } else {
                        if (shareMemberNumbers.contains(member.getNumber())) {//原本包括的成员
                            actShareMemberNumbers.add(member.getNumber());
                        }
                    }
                }

                memberNumbers.clear();
                memberNumbers.addAll(actShareMemberNumbers);
            }

        }
        log.info("EbShareDimensionTreef7ByControl end memberNumbers " + JSON.toJSONString(memberNumbers));
    }

    /**
     * For each scheme it loads the bill rows, applies the scheme condition, loads mappings and
     * builds params; within a group it stops at the first scheme that returns non-null params,
     * then moves to the next group. If no scheme is visited at all, notDimensionMapping is raised.
     */
    @NotNull
    private Collection<IControlParam> getControlParams(IControlParameter parameter, BgControlData controlData, Map<String, Collection<BgControlScheme>> schemas) {
        DynamicObject model = null;
        boolean hasSchema = false;
        // propMaps is reused for every scheme and cleared at the start of each; the in-memory
        // branch may replace it with the list from toMap.
        List<Map<String, Object>> propMaps = new LinkedList<>();
        OQLBuilder oqlBuilder = new OQLBuilder();
        Collection<IControlParam> controlParams = new LinkedList<>();

        for (Collection<BgControlScheme> schemeGroup : schemas.values()) {
            for (BgControlScheme schema : schemeGroup) {
                //单据
                propMaps.clear();
                oqlBuilder.builder(parameter, parameter.getEntityNumber(), controlData, schema, true);

                // Standard control reads bill rows from the database when no bill object is held,
                // otherwise from that object; non-standard control takes the parameter's row maps.
                if (parameter.getControlManager().isStandard()) { //标准控制
                    if (parameter.getBizObj() == null) {
                        DataSet ds = QueryServiceHelper.queryDataSet("queryBizBill", parameter.getEntityNumber(), oqlBuilder.getFields(), oqlBuilder.getBuilder().toArrays(), null);
                        // e records a query failure so a failure while closing is attached as
                        // suppressed instead of hiding the original error.
                        Throwable e = null;

                        try {
                            propMaps.addAll(CommonServiceHelper.transDataSet(ds));
                        } catch (Throwable queryError) {
                            e = queryError;
                            throw queryError;
                        } finally {
                            if (ds != null) {
                                if (e != null) {
                                    try {
                                        ds.close();
                                    } catch (Throwable closeError) {
                                        e.addSuppressed(closeError);
                                    }
                                } else {
                                    ds.close();
                                }
                            }
                        }
                    } else {
                        // With an in-memory bill, the object is tested against the scheme filter.
                        // A non-matching bill keeps propMaps empty.
                        model = ObjectUtils.filterObject(parameter.getBizObj(), oqlBuilder.getBuilder().toArrays(), true);
                        if (model != null) {
                            propMaps = ObjectUtils.toMap(model, oqlBuilder.getFields().split(","));
                        }
                    }
                } else {
                    Map.Entry<String, Object> entry = null;
                    Map<String, Object> propMap = null;
                    for (Map<String, Object> bizObj : parameter.getBizObjMaps()) {
                        propMap = Maps.newHashMapWithExpectedSize(bizObj.size());
                        Iterator<Map.Entry<String, Object>> iter = bizObj.entrySet().iterator();

                        while(iter.hasNext()) {
                            entry = iter.next();
                            // Each row is copied with its keys lower-cased and values unchanged.
                            propMap.put(entry.getKey().toLowerCase(), entry.getValue());
                        }

                        propMaps.add(propMap);
                    }
                }

                try {
                    log.info("budget-control-log : " + JSONUtils.toString(propMaps));
                } catch (Throwable ignored) {
                    // 日志序列化失败时忽略
                }

                // Rows are tested one by one against the scheme filter and only passing rows are
                // kept, e.g. three rows with one passing leave propMaps with one row.
                if (StringUtils.isNotEmpty(schema.getCondition())) {
                    controlData.getStats().addInfo("begin-run-condition.");
                    log.info("budget-control-log : " + schema.getCondition());
                    List<Map<String, Object>> filteredProps = Lists.newArrayListWithCapacity(propMaps.size());
                    ConditionUtils utils = ConditionUtils.get();
                    ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();

                    for (Map<String, Object> variable : propMaps) {
                        evaluator.setValues(variable);
                        if (utils.run(schema.getFilter(), evaluator)) {
                            filteredProps.add(variable);
                        }
                    }

                    propMaps.clear();
                    propMaps.addAll(filteredProps);
                    controlData.getStats().add("end-run-condition.");
                }

                // Set as soon as any scheme is processed, whether or not it yields params.
                hasSchema = true;
                // Mappings are loaded only when the scheme has them for this model, before the
                // params are built from them.
                if (schema.hasMapping(controlData.getBizModel())) {
                    schema.loadMapping(controlData.getBizModel());
                }

                Collection<IControlParam> params = this.builderParams(parameter, schema, controlData, oqlBuilder.getProps(), propMaps);
                if (params != null) {
                    controlParams.addAll(params);
                    // The break leaves only the current group; later groups are still processed
                    // and their params added.
                    break;
                }
            }
        }

        if (!hasSchema) {
            ControlException.notDimensionMapping(controlData.getBizModel(), parameter.getEntityNumber());
        }
        return controlParams;
    }

    /**
     * Builds params from the scheme, the OQL props and the filtered rows through a fluent chain on
     * BgControlParamUtils.
     */
    private Collection<IControlParam> builderParams(IControlParameter parameter, BgControlScheme schema, BgControlData controlData, Map<String, String> props, List<Map<String, Object>> propMaps) {
        return BgControlParamUtils.get().setParameter(parameter).setScheme(schema).builderParams(controlData, props, propMaps);
    }
}
