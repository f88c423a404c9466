/*
 * BgControlRecord holds one budget control data record: the business document's identity, amount,
 * operation, occupation period and one control-side member per dimension of its business model.
 * createFromControlParam copies a control parameter into a record and saves a JSON map from
 * control-side member ids to budget-side member ids. createControlParam reverses this: it rebuilds
 * control parameters from records and fills system dimensions from the start version of the
 * matching cached model. getObject turns a record into an eb_bgcontrolrecord dynamic object.
 * Member keys and parent keys are computed on first request and cached in fields, and later member
 * changes do not recompute them.
 */
package kd.epm.eb.control.impl.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgPeriodUtils;

/**
 * 控制数据记录类
 */
public class BgControlRecord extends AbstractBgControlRecord implements IControlAmount {


    public BgControlRecord(){
       
    }
    
    private static final long serialVersionUID = -3965131344663949608L;

    /**
     * Occupation kinds of a record; each constant pairs a stored code string with a multilingual
     * display label.
     */
    public enum OccupationType {
        INITOCC("initocc", new MultiLangEnumBridge("初始占用", "BgControlRecord_1",
                "epm-eb-business")),

        REVOCC("revocc", new MultiLangEnumBridge("补充占用", "BgControlRecord_2",
                "epm-eb-business")),

        WOOCC("woocc", new MultiLangEnumBridge("冲销占用", "BgControlRecord_3",
                "epm-eb-business")),

        CLSOCC("clsocc",
                new MultiLangEnumBridge("关闭占用", "BgControlRecord_4", "epm-eb-business")),
        REPOCC("repocc",
                new MultiLangEnumBridge("重启占用", "BgControlRecord_5", "epm-eb-business")),
        EXECUTE("execute", new MultiLangEnumBridge("执行", "BgControlRecord_6",
                "epm-eb-business"));

        private String number;

        private MultiLangEnumBridge name;

        OccupationType(String number, MultiLangEnumBridge name) {
            this.number = number;
            this.name = name;
        }

        /**
         * Returns the code string, such as "initocc", that identifies the occupation kind.
         */
        public String getNumber() {
            return number;
        }
    }

    /**
     * The copy comes from the inherited clone(); the business model is then set again so the copy
     * points at the same BizModel instance as the source.
     */
    public BgControlRecord getClone() {
        BgControlRecord newobj = (BgControlRecord) this.clone();
        newobj.setBizModel(this.getBizModel());
        return newobj;
    }

    // ----------------构造方法----------------
    public static BgControlRecord createFromControlParam(IControlParam controlParam,
            String entityNumber, Collection<Dimension> dimensions, Date createTime,
            String operation) {
        // Same as the six-argument factory, with no occupation period.
        return createFromControlParam(controlParam, entityNumber, dimensions, createTime, operation,
                null);
    }

    /**
     * Returns null instead of a record when the parameter is null, the entity number is empty or
     * no dimensions are given.
     */
    public static BgControlRecord createFromControlParam(IControlParam controlParam,
            String entityNumber, Collection<Dimension> dimensions, Date createTime,
            String operation, Member occPeriod) {
        if (controlParam == null || StringUtils.isEmpty(entityNumber) || dimensions == null
                || dimensions.isEmpty()) {
            return null;
        }

        BgControlRecord record = new BgControlRecord();
        record.setEntityNumber(entityNumber);
        record.setCreateTime(createTime);
        record.setBizModel(controlParam.getBizModel());
        record.setEntityNumber(entityNumber);
        record.setBizId(controlParam.getBizId());
        record.setBizNumber(controlParam.getBizNumber());
        record.setOperation(operation);
        record.setAmount(controlParam.getAmount());
        // The control parameter must carry a setting, because its id is read here without a null
        // check.
        record.setSetting(controlParam.getSetting().getId());
        record.setRefBizId(controlParam.getRefBizId());
        record.setEntryId(controlParam.getEntryId());
        record.setOccPeriod(occPeriod);
        // Maps control member id to budget member id for entity, account and user-defined
        // dimensions, for example control member 101 with budget member 205 gives {"101":"205"};
        // createControlParam reads this map back.
        JSONObject bgMemberJson = new JSONObject();
        // 设置control维度等于budget维度成员
        for (Dimension dimension : dimensions) {
            // Stores the control-side (non-budget) member of each dimension on the record.
            record.setMember(controlParam.getMember(false, dimension.getNumber()));
            if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
                    || BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                // With no budget-side member, the control member id maps to itself, for example
                // {"101":"101"}.
                if (controlParam.getMember(true, dimension.getNumber()) != null) {
                    // The control-side member of these dimensions must exist, because its id is
                    // read without a null check.
                    bgMemberJson.put(controlParam.getMember(false, dimension.getNumber()).getId().toString(),
                            controlParam.getMember(true, dimension.getNumber()).getId().toString());
                }
                else {
                    bgMemberJson.put(controlParam.getMember(false, dimension.getNumber()).getId().toString(),
                            controlParam.getMember(false, dimension.getNumber()).getId().toString());
                }
            }
        }
        record.setBgMemberJson(bgMemberJson.toJSONString());

        // Request org unit and request account come from the parameter's request members, apart
        // from the per-dimension members.
        record.setReqOrgUnit(controlParam.getReqMember(SysDimensionEnum.Entity.getNumber()));
        record.setReqAccount(controlParam.getReqMember(SysDimensionEnum.Account.getNumber()));
        // 指标维度
        Member metric = controlParam.getMember(false, SysDimensionEnum.Metric.getNumber());
        // The metric member is stored even when the Metric dimension is not in the given
        // collection.
        if (metric != null) {
            record.setMember(metric);
        }
        return record;

    }

    /**
     * 由控制数据记录创建控制参数
     */
    public static List<IControlParam> createControlParam(IControlParameter controlParameter,
            List<BgControlRecord> controlRecords) {

        // For each record, builds one control parameter; the list keeps the order of the input
        // records.
        List<IControlParam> controlParams = new ArrayList<IControlParam>(controlRecords.size());
        for (BgControlRecord controlRecord : controlRecords) {
            BizModel bizModel = controlRecord.getBizModel();
            IControlParam controlParam = new ControlParam();
            controlParam.setBizModel(bizModel);
            controlParam.setAmount(controlRecord.getAmount());
            // 增量以控制数据设置的为准做二次控制
            controlParam.setAmend(controlRecord.getAmount());
            controlParam.setBizNumber(controlRecord.getBizNumber());
            controlParam.setBizId(controlRecord.getBizId());
            controlParam.setRefBizId(controlRecord.getRefBizId());
            List<Dimension> dimensions = bizModel.getDimensions();
            for (Dimension dimension : dimensions) {
                // First copies every dimension's control-side member; the system dimensions below
                // then overwrite some of them.
                controlParam.setMember(false, controlRecord.getMember(dimension));
            }

            // 业务日期
            Date bizTime = BgPeriodUtils.parseBizTime(controlParam);
            controlParam.setBizTime(bizTime);

            // 审计标识、变更标识、数据类型
            Collection<BizModel> models = CacheServiceHelper.queryCacheByScenVer(bizTime);
            // Keeps only cached models with the record's model id; with none, the record cannot be
            // turned back into a parameter and a KDBizException stops the whole conversion.
            List<BizModel> modelList =
                    models.stream().filter(k -> k.getId().equals(bizModel.getId())).collect(Collectors.toList());
            if (modelList.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("未找到控制版本信息", "BgControlRecord_7",
                        "epm-eb-business", new Object[0]));
            }

            // The first matching model's start version supplies audit trail, data type and version
            // defaults; it may be null, and each branch below checks for that.
            DynamicObject controlVersion = modelList.get(0).getStartVersion();
            // 缓存模型
            ModelCacheContext.getOrCreate(bizModel.getId());
            for (Dimension dimension : dimensions) {
                Member member = null;
                if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
                    // 审计标识默认取控制版本的审计标识，这这里没有设置到了检查的时候会取审计标识ATTotal
                    if (controlVersion != null) {
                        // An audit trail id of null or 0 counts as no audit trail, so the ATTotal
                        // member below is used.
                        Long atId = (Long) controlVersion.get("audittrail.id");
                        if (atId != null && atId != 0) {
                            member = new Member(atId, (String) controlVersion.get("audittrail.name"),
                                    (String) controlVersion.get("audittrail.number"));
                            member.setDimension(dimension);
                            controlParam.setMember(true, member);
                        }
                    }
                    // 没有审计标识添加默认审计标识ATTotal
                    if (member == null) {
                        // The ATTotal fallback member has a null id and is identified only by its
                        // number and name.
                        member = new Member(null, "ATTotal", "ATTotal");
                        member.setDimension(dimension);
                        controlParam.setMember(true, member);
                    }
                }
                else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {

                    // 控制表是当前期间，默认增量成员取当前期间
                    member = new Member(null, "CurrentPeriod", "CurrentPeriod");
                    member.setDimension(dimension);
                    controlParam.setMember(true, member);

                    // 控制表是占用期间，默认原值成员为占用
                    member = new Member(null, "Occupation", "Occupation");
                    member.setDimension(dimension);
                    controlParam.setMember(false, member);
                }
                else if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
                    // 1.当控制版本的数据类型是空的时候，默认的数据类型成员是预算
                    // 2.当控制版本的数据类型不是空的时候，默认的数据类型成员是控制版本的数据类型
                    member = null;
                    // The data type field is read only when the version's entity type declares
                    // datatype.id; otherwise, or when the id is null or 0, the budget-side member
                    // falls back to Budget.
                    if (controlVersion != null&&controlVersion.getDataEntityType().getProperties().
                    		containsKey("datatype.id")) {
                        Long dtId = (Long) controlVersion.get("datatype.id");
                        if (dtId != null && dtId != 0)
                            member = new Member(dtId, (String) controlVersion.get("datatype.name"),
                                    (String) controlVersion.get("datatype.number"));
                    }
                    if (member == null)
                        member = new Member(null, "Budget", "Budget");
                    member.setDimension(dimension);
                    controlParam.setMember(true, member);
                }
                else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                    // 内部公司
                    member = new Member(null, "ICNone", "ICNone");
                    member.setDimension(dimension);
                    controlParam.setMember(true, member);
                    controlParam.setMember(false, member);
                }
                else if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())) {
                    // Budget side takes the version's version member and control side its
                    // acversion member; with no start version, the budget-side Version member is
                    // left unset.
                    if (controlVersion != null) {
                        Member version = new Member((Long) controlVersion.get("version.id"),
                                (String) controlVersion.get("version.name"),
                                (String) controlVersion.get("version.number"));
                        version.setDimension(dimension);
                        controlParam.setMember(true, version);

                        version = new Member((Long) controlVersion.get("acversion.id"),
                                (String) controlVersion.get("acversion.name"),
                                (String) controlVersion.get("acversion.number"));
                        version.setDimension(dimension);
                        controlParam.setMember(false, version);
                    }
                }
                else if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
                        || BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                    // Budget member comes from the saved id map when it holds the control member's
                    // id, for example {"101":"205"} loads member 205 from the dimension's member
                    // model; otherwise the control member is used on both sides.
                    if (StringUtils.isNotEmpty(controlRecord.getBgMemberJson())) {
                        JSONObject bgMemberJson =  JSONObject.parseObject(controlRecord.getBgMemberJson());
                        // The record must hold a member for this dimension, because its id is read
                        // without a null check.
                        Long memberId = controlRecord.getMember(dimension).getId();
                        if (bgMemberJson.containsKey(String.valueOf(memberId))) {
                            // Each mapped dimension of each record costs one loadSingle call to
                            // the database.
                            DynamicObject budgetMember = BusinessDataServiceHelper.loadSingle(
                                    bgMemberJson.getString(String.valueOf(memberId)), dimension.getMemberModel());
                            controlParam.setMember(true, Member.loadFromDynamicObject(budgetMember));
                        }
                        else {
                            controlParam.setMember(true, controlRecord.getMember(dimension));
                        }
                    }
                    else{
                    	
                    	controlParam.setMember(true, controlRecord.getMember(dimension));
                    }
                }
                else { // 其他维度设置原值成员等于增量成员
                    // Remaining dimensions use the control member as the budget member as well.
                    controlParam.setMember(true, controlRecord.getMember(dimension));
                }
            }
            controlParams.add(controlParam);
        }
        return controlParams;
    }

    /**
     * Copies an existing record and replaces only its create time and operation; a null input
     * gives null.
     */
    public static BgControlRecord createFromControlParam(BgControlRecord bgControlRecord,
            Date createTime, String operation) {
        if (bgControlRecord == null)
            return null;
        BgControlRecord record = bgControlRecord.getClone();
        record.setCreateTime(createTime);
        record.setOperation(operation);
        return record;
    }

    // 转换为动态对象
    public DynamicObject getObject() {
        DynamicObject obj = new DynamicObject(
                MetadataServiceHelper.getDataEntityType("eb_bgcontrolrecord"));
        // A new global id is generated on every call, so two calls on the same record give two
        // objects with different ids.
        obj.set("id", DBServiceHelper.genGlobalLongId());
        obj.set("entitynumber", getEntityNumber());
        obj.set("bizid", getBizId());
        obj.set("biznumber", getBizNumber());
        obj.set("amount", getAmount());
        obj.set("creator", getCreator());
        obj.set("createtime", getCreateTime());
        obj.set("operation", getOperation());
        // A missing setting is stored as 0.
        obj.set("settingid", getSetting() != null ? getSetting().longValue() : 0L);
        obj.set("occperiod", getOccPeriod() != null ? getOccPeriodId().longValue() : 0L);
        obj.set("model", getBizModel().getId());
        obj.set("reqorgunit", this.getReqOrgUnitId());
        obj.set("reqaccount", this.getReqAccountId());
        // User-defined dimensions are written to the field named by getEBUserDefined and skipped
        // when it gives null; other dimensions use the field mapped to their number in the record
        // property map.
        for (Dimension dimension : getBizModel().getDimensions()) {
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                String userDefined = BgControlUtils.getEBUserDefined(dimension);
                if (userDefined != null){
                    // Each model dimension must have a member on the record, because its id is
                    // read without a null check.
                    obj.set(userDefined, getMember(dimension).getId());
                }
            }
            else {
                obj.set(BgControlRecordUtils.getRecordProps().get(dimension.getNumber()), getMember(dimension).getId());
            }
        }
        obj.set("occperiod", getOccPeriod());
        obj.set("occtype", getOccType());
        obj.set("bgmemberjson", this.getBgMemberJson());
        obj.set("refbizid", this.getRefBizId());
        obj.set("entryid", this.getEntryId());
        return obj;
    }

    /**
     * Cached keys for getMemberKey, one counting the period and one ignoring it; neither is
     * cleared when members change.
     */
    private String memberKey = null;
    private String memberKeyIgnPeriod = null;

    /**
     * 获取主键
     */
    public String getMemberKey(boolean ignPeriod) {
        // A record without a business model or dimensions is reported through
        // ControlException.errorBizModel before any key is built.
        if (this.getBizModel() == null || this.getBizModel().getDimensions() == null
                || this.getBizModel().getDimensions().isEmpty()) {
            ControlException.errorBizModel();
        }
        // The third flag to BgControlUtils.getMemberKey follows ignPeriod, and each result is kept
        // in its own field.
        if (ignPeriod) {
            if (memberKeyIgnPeriod == null) {
                memberKeyIgnPeriod =
                        BgControlUtils.getMemberKey(this, false, true, this.getBizModel().getDimensions());
            }
            return memberKeyIgnPeriod;
        }
        else {
            if (memberKey == null) {
                memberKey =
                        BgControlUtils.getMemberKey(this, false, false, this.getBizModel().getDimensions());
            }
            return memberKey;
        }

    }

    /**
     * Key that includes the period.
     */
    public String getMemberKey() {
        return getMemberKey(false);
    }

    /**
     * Cached result of getMemberKeyByIgnChangeType, built once on first call.
     */
    private String dataKey = null;

    /**
     * 获取主键
     */
    public String getMemberKeyByIgnChangeType() {
        if (this.getBizModel() == null || this.getBizModel().getDimensions() == null
                || this.getBizModel().getDimensions().isEmpty()) {
            ControlException.errorBizModel();
        }
        if (dataKey == null) {
            // Unlike getMemberKey, both flags passed here are true.
            dataKey = BgControlUtils.getMemberKey(this, true, true, this.getBizModel().getDimensions());
        }
        return dataKey;
    }

    /**
     * Marker set and read through the two methods below; it is not part of getObject's output.
     */
    private boolean isRemove = false;

    public void setRemove(boolean isRemove) {
        this.isRemove = isRemove;
    }

    public boolean isRemove() {
        return isRemove;
    }

    @Override
    public Member getMember(boolean isBudget, String dimensionNumber) {
        // The isBudget flag is not used: the record holds one member per dimension and returns it
        // for both sides.
        Member member = this.getMember(dimensionNumber);
        if (member != null && this.getBizModel() != null) {
            // Changes the stored Member itself, attaching the model's dimension and, when the
            // model cache has a member with the same number, its long number.
            member.setDimension(this.getBizModel().getDimension(dimensionNumber));
            Long modelId = this.getBizModel().getId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            kd.epm.eb.common.cache.impl.Member cacheMember =
                    modelCacheHelper.getMember(dimensionNumber, member.getNumber());
            if (cacheMember != null) {
                member.setLongNumber(cacheMember.getLongNumber());
            }
        }
        return member;
    }

    /**
     * Cached parent keys; built on the first call only, so the members map passed to later calls
     * is ignored.
     */
    private Set<String> parentMemberkeyByBudget = null;

    @Override
    public Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> members) {
        if (parentMemberkeyByBudget == null) {
            this.parentMemberkeyByBudget = BgControlUtils.getParentMemberKey(this, true, false, false,
                    this.getBizModel().getDimensions(), members);
            // The record's own member key is removed, so the set holds only keys other than this
            // record's.
            parentMemberkeyByBudget.remove(this.getMemberKey());
        }
        return parentMemberkeyByBudget;
    }

}
