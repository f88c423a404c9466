/*
 * Turns the property rows of one business bill into budget-control parameters, each holding a
 * budget-side (true) and a request-side (false) member for every model dimension. builderParams
 * drives the flow: createControlParam sets defaults and reads org, account, period, currency,
 * version, change type and user-defined members from one row. Later steps work on the whole batch:
 * they swap in fully loaded org and item records, set the free-budget flag, map and resolve
 * members by id and then by number, and apply org centralization and dataset trimming. They then
 * attach control rules, resolve period members and build process data. An instance carries the
 * bill parameter and the control scheme through chained setters, and several steps write back into
 * the parameter's data and control managers.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.control.BgControlCache;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.OrgUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.Centralized;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgItemMapping;
import kd.epm.eb.control.impl.model.BgItemMappingMember;
import kd.epm.eb.control.impl.model.ControlParam;

/**
 * Each instance holds one bill parameter and one control scheme; builderParams and the steps it
 * calls read them through getParameter() and getScheme() instead of taking them as arguments.
 */
public class BgControlParamUtils {

    /**
     * Logger for the info lines written while members are resolved by number and while process
     * data is built for execute and occupation fields.
     */
    private static final Log log = LogFactory.getLog(BgControlParamUtils.class);

    /*
     * 引入全局参数
     */
    private IControlParameter parameter = null;

    /**
     * 设置单据参数
     *
     * @param parameter
     * @return
     */
    public BgControlParamUtils setParameter(IControlParameter parameter) {
        // Stores the bill-level parameter that almost every step reads (entity number, biz utils,
        // control and data managers); builderParams returns an empty list while it is null.
        // Returns this so calls can be chained.
        this.parameter = parameter;
        return this;
    }

    /**
     * 获取单据参数
     *
     * @return
     */
    public IControlParameter getParameter() {
        return this.parameter;
    }

    /*
     * 引入控制方案
     */
    private BgControlScheme scheme = null;

    /**
     * 设置控制方案
     *
     * @param scheme
     * @return
     */
    public BgControlParamUtils setScheme(BgControlScheme scheme) {
        // Set this before builderParams: createBaseControlParam calls getScheme().getMetricField()
        // whenever the model has a Metric dimension, and mappingMember does nothing while the
        // scheme is null.
        this.scheme = scheme;
        return this;
    }

    /**
     * 获取控制方案
     *
     * @return
     */
    public BgControlScheme getScheme() {
        return this.scheme;
    }

    /**
     * 初始化
     *
     * @return
     */
    public static BgControlParamUtils get() {
        // Each call returns a new instance, so a parameter and scheme set on one builder never
        // reach another; typical use chains get().setParameter(p).setScheme(s).builderParams(data,
        // props, rows).
        return new BgControlParamUtils();
    }

    /**
     * 创建控制参数集合，从动态属性标准化为控制参数
     *
     * @param props
     * @param propsMap
     * @return
     */
    public Collection<IControlParam> builderParams(BgControlData controlData, Map<String, String> props, List<Map<String, Object>> propsMap) {
        // With no bill parameter, no control data or no rows, the result is a new empty list
        // rather than null, so callers can iterate it directly.
        if (getParameter() == null ||
                controlData == null ||
                propsMap == null ||
                propsMap.isEmpty()) {
            return new ArrayList<IControlParam>();
        }
        // 初始化
        boolean isNeedLog = BgControlLogUtils.isNeedLog();
        // Sized to the row count because each row gives at most one parameter; rows for which
        // createControlParam returns null are dropped.
        List<IControlParam> controlParams = new ArrayList<>(propsMap.size());
        IControlParam param = null;
        for (Map<String, Object> values :
                propsMap) {
            // 创建控制参数
            param = createControlParam(controlData, props, values);
            if (param != null) {
                // The log flag is read once per call and copied onto every parameter, so all
                // parameters of one bill share the same setting.
                param.setNeedLog(isNeedLog);
                controlParams.add(param);
            }
        }
        /*
         * 1、补充根据基础资料ID，获取完整名称和编码；
         * 2、补充根据主数据ID，获取完整名称和编号；
         */
        buildObject(controlParams);
        // 根据已有的预算单据和授权规则来判断，是否为免预算类型
        whiteBillControl(getScheme(), controlParams);
        // 判断是否为免预算类型
        isFreeType(controlParams, controlData);
        // 补充成员信息，判断是否有不符合规则的值，若有则剔除；
        fillMembers(controlData, controlParams);
        // 补充控制规则
        buildControlRule(controlData, controlParams);
        // 补充期间成员
        fillPeriodMembers(controlData, controlParams);
        // 补充流程信息，可能没有流程
        buildProcess(controlData, controlParams);

        // The steps above run in a fixed order. buildObject swaps in loaded org and item records
        // first. isFreeType sets the free flag before fillMembers, because checkMember uses that
        // flag to drop parameters whose account is unknown. fillMembers may remove entries from
        // this very list. fillPeriodMembers runs after buildControlRule and reads each parameter's
        // getSetting() period type. The list returned is the instance all these steps changed.
        return controlParams;
    }

    /**
     * 判断是否为免预算类型
     */
    private void isFreeType(List<IControlParam> controlParams, BgControlData controlData) {
        // The free-budget flag depends only on controlData, so every parameter of the bill
        // receives the same value.
        boolean freeType = BgControlWhiteUtils.isFreeType(controlData);
        for (IControlParam controlParam : controlParams) {
            controlParam.setFreeType(freeType);
        }
    }

    /**
     * 根据已有的预算单据和授权规则来判断，是否为免预算类型
     */
    private void whiteBillControl(BgControlScheme scheme, List<IControlParam> controlParams) {
        // Called for its effect on the passed parameters and scheme; nothing is read back from it
        // here.
        BgControlWhiteUtils.isExitAccount(getParameter().getEntityNumber(),
                controlParams, scheme);
    }

    /**
     * 创建控制参数
     *
     * @return
     */
    protected IControlParam createControlParam(BgControlData controlData, Map<String, String> props, Map<String, Object> values) {
        // 初始化
        IControlParam controlParam = createBaseControlParam(controlData, props, values);
        // (1)、基础信息
        buildBase(controlParam, values);

        // (2)、申请组织
        buildOrg(controlParam, props);

        // (3)、业务事项
        buildAccount(controlParam, props);

        // (4)、控制期间
        buildPeriod(controlParam, props);

        // (5)、币别
        buildCurrency(controlParam, props);

        // (6)、版本
        buildVersion(controlParam);
        //七、变更类型
        buildChangeType(controlParam, props);

        //八、扩展维度
        buildExtMember(controlParam, props);

        // The builders run in this order because each reads what earlier steps stored: all of them
        // read the row through getPropValueMap, which createBaseControlParam sets, and later
        // builders overwrite the defaults it assigned. For example, buildVersion replaces the
        // Version members and buildChangeType replaces only the budget-side change type. As
        // written here the result is never null; the null check in builderParams matters for
        // overrides.
        return controlParam;
    }

    /**
     * 创建控制参数，设置控制方案，判断是否标准情况，设置一些基础信息
     *
     * @param controlData
     * @param props
     * @param values
     * @return
     */
    protected IControlParam createBaseControlParam(BgControlData controlData, Map<String, String> props, Map<String, Object> values) {
        // 创建控制参数
        IControlParam controlParam = new ControlParam();
        // 将控制方案放入控制参数
        controlParam.setControlScheme(getScheme());
        // 初始化，只有预算占用
        controlParam.setControlType(ControlTypeEnum.OCCUPATION);
        // 非标准情况控制类型可能为预算执行
        if (!this.getParameter().getControlManager().isStandard() && this.getParameter().getControlManager().isExecute()) {
            // Every parameter starts as an occupation; only a non-standard control manager in
            // execute mode switches it to EXECUTE, and the choice applies to every row of the
            // bill.
            controlParam.setControlType(ControlTypeEnum.EXECUTE);
        }
        // 业务模型
        controlParam.setBizModel(controlData.getBizModel());
        // 业务记录本身
        controlParam.setPropValueMap(values);
        // 分录ID属性
        Object entryId = values.get(props.get("entryProp"));
        // Entry id and sequence are found through the property names that props maps under
        // entryProp and entrySeqProp; a value of another type, such as an Integer id or a Long
        // sequence, leaves the field unset.
        if (entryId instanceof Long) {
            controlParam.setEntryId((Long) entryId);
        }
        Object entrySeq = values.get(props.get("entrySeqProp"));
        if (entrySeq instanceof Integer) {
            controlParam.setEntrySeq((Integer) entrySeq);
        }

        // Scratch reference reused for each default member built in the loop below.
        Member member = null;
        // 有些维度没有默认的，例如版本
        DynamicObject controlVersion = this.getParameter().getDataManager().getScenVersion().get(BgControlUtils.getSVKey(controlParam.getBizModel()));
        // Gives every model dimension a default budget-side and request-side member. The scenario
        // version used for audit trail and data type is looked up under
        // BgControlUtils.getSVKey(model) and may be null. Defaults only survive for dimensions the
        // later builders do not fill from the row.
        for (Dimension dimension : controlData.getBizModel().getDimensions()) {
            // The scheme's metric field becomes a leaf on both sides; the scheme's own Member
            // object is given this dimension and leaf flag, and the same instance is stored twice.
            // With no metric field the loop falls through to the skip below, and Metric gets no
            // default.
            if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                // 指标维度
                Member metric = getScheme().getMetricField();
                if (metric != null) {
                    metric.setDimension(dimension);
                    metric.setLeaf(true);
                    controlParam.setMember(true, metric);
                    controlParam.setMember(false, metric);
                    continue;
                }
            }

            // Year and Period members come later from buildPeriod and fillPeriodMembers; Metric
            // reaches this test only when the scheme has no metric field.
            if (SysDimensionEnum.Year.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                // 年和期间维度另外单独设置
                continue;
            }
            // Budget side uses the version's audit-trail member when the version entity defines
            // audittrail.id and the id is non-zero; otherwise it falls back to the ATTotal number
            // with a null id. The request side is always EntityInput.
            if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
                // 审计轨迹维度
                member = null;
                if (controlVersion != null
                        && controlVersion.getDataEntityType().getProperties().containsKey("audittrail.id")) {
                    Long atId = (Long) controlVersion.get("audittrail.id");
                    if (atId != null && atId != 0L) {
                        member = new Member(atId, (String) controlVersion.get("audittrail.name"), (String) controlVersion.get("audittrail.number"));
                        member.setDimension(dimension);
                        controlParam.setMember(true, member);
                    }
                }
                if (member == null) {
                    // 合计
                    member = new Member(null, "ATTotal", "ATTotal");
                    member.setDimension(dimension);
                    controlParam.setMember(true, member);
                }
                // 录入
                member = new Member(null, "EntityInput", "EntityInput");
                member.setDimension(dimension);
                controlParam.setMember(false, member);
                continue;
            }

            // Budget side defaults to CurrentPeriod and request side to Occupation;
            // buildChangeType may later replace only the budget side when props names a
            // change-type property.
            if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
                // 变更类型维度
                member = new Member(null, "CurrentPeriod", "CurrentPeriod");
                member.setDimension(dimension);
                controlParam.setMember(true, member);
                member = new Member(null, "Occupation", "Occupation");
                member.setDimension(dimension);
                controlParam.setMember(false, member);
                continue;
            }
            // Same pattern as the audit trail: the version's data-type member if defined with a
            // non-zero id, else Budget; the request side is always Actual.
            if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
                // 数据类型维度
                member = null;
                if (controlVersion != null
                        && controlVersion.getDataEntityType().getProperties().containsKey("datatype.id")) {
                    Long dtId = (Long) controlVersion.get("datatype.id");
                    if (dtId != null && dtId != 0L) {
                        member = new Member(dtId, (String) controlVersion.get("datatype.name"), (String) controlVersion.get("datatype.number"));
                    }
                }
                if (member == null) {
                    // 预算
                    member = new Member(null, "Budget", "Budget");
                }
                member.setDimension(dimension);
                controlParam.setMember(true, member);
                // 实际数
                member = new Member(null, "Actual", "Actual");
                member.setDimension(dimension);
                controlParam.setMember(false, member);
                continue;
            }
            // InternalCompany, Process and Scenario each get one fixed number with a null id, with
            // the same instance on both sides; fillMembers later swaps in the stored record when
            // that number is found.
            if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                // 内部公司维度
                member = new Member(null, "ICNone", "ICNone");
                member.setDimension(dimension);
                controlParam.setMember(true, member);
                controlParam.setMember(false, member);
                continue;
            }
            if (kd.epm.eb.common.enums.SysDimensionEnum.Process.getNumber().equals(dimension.getNumber())) {
                // 过程维度
                member = new Member(null, "IRpt", "IRpt");
                member.setDimension(dimension);
                controlParam.setMember(true, member);
                controlParam.setMember(false, member);
                continue;
            }
            if (kd.epm.eb.common.enums.SysDimensionEnum.Scenario.getNumber().equals(dimension.getNumber())) {
                // 情景维度
                member = new Member(null, "NoScenario", "NoScenario");
                member.setDimension(dimension);
                controlParam.setMember(true, member);
                controlParam.setMember(false, member);
                continue;
            }
            // User-defined dimensions take their root member on the budget side, other dimensions
            // their none member; the request side takes the none member in both cases.
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                // 自定义维度
                member = BgDimensionServiceHelper.getRootMember(dimension);
            } else {
                // 其它维度取“暂无”成员实例
                member = BgDimensionServiceHelper.getNoneMember(dimension);
            }
            controlParam.setMember(true, member);
            member = BgDimensionServiceHelper.getNoneMember(dimension);
            controlParam.setMember(false, member);
        }
        return controlParam;
    }

    /**
     * (1)、基础信息：业务ID和单据编号
     *
     * @param controlParam
     * @param values
     * @return
     */
    protected void buildBase(IControlParam controlParam, Map<String, Object> values) {
        // Missing parameter or row leaves the id and bill number untouched.
        if (controlParam == null || values == null) {
            return;
        }
        // The row's id is kept as text whatever its type, e.g. a Long 1001 becomes "1001".
        Object id = values.get("id");
        if (id != null) {
            controlParam.setBizId(id.toString());
        }
        // 业务单据编号，取不到时取 number 字段
        controlParam.setBizNumber((String) values.get(this.getParameter().getBizUtils().getBillNumberField(this.getParameter().getEntityNumber())));
        // The bill number comes from the entity's bill-number field as named by the biz utils;
        // when that is empty the generic number key is tried. Both reads cast to String, so the
        // field must hold text or be absent.
        if (StringUtils.isEmpty(controlParam.getBizNumber())) {
            controlParam.setBizNumber((String) values.get("number"));
        }
        // Rows without their own id fall back to the bill-level biz id, so every parameter gets an
        // id if either source has one.
        if (StringUtils.isEmpty(controlParam.getBizId())) {
            controlParam.setBizId(getParameter().getBizId());
        }
        // Only the first row handled while the bill number is empty writes it to the parameter; a
        // bill number already set is never overwritten.
        if (StringUtils.isEmpty(this.getParameter().getBizNo())) {
            this.getParameter().setBizNo(controlParam.getBizNumber());
        }
        return;
    }

    /**
     * (2)、申请组织
     *
     * @param controlParam
     * @param props
     * @return
     */
    protected void buildOrg(IControlParam controlParam, Map<String, String> props) {
        // Without a business model there is no Entity dimension to attach, so nothing is built.
        if (controlParam == null || controlParam.getBizModel() == null || props == null) {
            return;
        }

        // A blank org tree-model object is filled through the orgUnit, orgUnitNum and orgUnitAlias
        // property names, so it carries only id, number and name until buildObject swaps the
        // wrappers for fully loaded org records.
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(SysDimensionEnum.Entity.getMemberTreemodel());
        buildModel(object, props.get("orgUnit"), props.get("orgUnitNum"), props.get("orgUnitAlias"), controlParam.getPropValueMap());

        // 实际发生（扣减原比对数据）
        controlParam.setOrgUnitObj(true, new BizOrgUnit(SysDimensionEnum.Entity.getNumber(), object));
        // 申请额
        controlParam.setOrgUnitObj(false, new BizOrgUnit(SysDimensionEnum.Entity.getNumber(), object));
        // 请求的组织
        controlParam.setReqOrgUnitObj(new BizOrgUnit(SysDimensionEnum.Entity.getNumber(), object));
        // 转为维度成员
        Member orgUnit = Member.loadFromDynamicObject(object);
        orgUnit.setDimension(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.Entity.getNumber()));

        // 实际发生（扣减原比对数据）
        controlParam.setOrgUnit(true, orgUnit);
        // 申请额
        controlParam.setOrgUnit(false, orgUnit);
        // One Member built from the object is stored on both sides and as the Entity request
        // member, so the three views share an instance until a later step replaces one of them.
        controlParam.setReqMember(orgUnit);

        // Records which row property supplied the Entity value; checkMember and checkMemberById
        // pass this property to BgMemberMapHisUtils.write when a member is not found.
        controlParam.setProp(SysDimensionEnum.Entity.getNumber(), props.get("orgUnit"));
        return;
    }

    /**
     * (4)、控制期间，根据业务发生时间获得年成员
     *
     * @param controlParam
     * @param props
     * @return
     */
    protected void buildPeriod(IControlParam controlParam, Map<String, String> props) {
        if (controlParam == null || props == null) {
            return;
        }
        // The bizTime property name locates the business date in the row; ConvertUtils.toDate
        // converts it, and a null result is passed to ControlException.errorBizTime with the
        // property name and the raw value.
        String prop = props.get("bizTime");
        Object propValue = controlParam.getPropValueMap().get(prop);
        Date bizTime = ConvertUtils.toDate(propValue);
        if (bizTime == null) {
            ControlException.errorBizTime(prop, propValue);
        }
        // 业务日期，可能当张单据里面有不同的日期
        controlParam.setBizTime(bizTime);
        Map<String, Dimension> dimensionMap = controlParam.getBizModel().getDimensionMap();
        // 旧模型
        if (dimensionMap.containsKey(SysDimensionEnum.Year.getNumber())) {
            // Only models with a Year dimension get a year member here: FY followed by the
            // calendar year of the business time, e.g. a time in year 2024 gives FY2024 on both
            // sides. Calendar.getInstance uses the default time zone, so a time near midnight on
            // the year's edge depends on it. BudgetPeriod models get their period from
            // fillPeriodMembers.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(bizTime);
            // 年期间
            Member year = new Member(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.Year.getNumber()));
            year.setNumber("FY" + calendar.get(Calendar.YEAR));
            // 实际发生（扣减原比对数据）
            controlParam.setMember(true, year);
            // 申请额
            controlParam.setMember(false, year);
        }
        //新模型，此处不处理
        else if (dimensionMap.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
        }
        // The Year prop is recorded for every model, pointing at the bizTime property.
        controlParam.setProp(SysDimensionEnum.Year.getNumber(), prop);
        return;
    }

    /**
     * (3)、业务事项
     *
     * @param controlParam
     * @param props
     * @return
     */
    protected void buildAccount(IControlParam controlParam, Map<String, String> props) {
        if (controlParam == null || controlParam.getBizModel() == null || props == null) {
            return;
        }

        // Like buildOrg, a blank Account tree-model object is filled from bizItem, bizItemNum and
        // bizItemAlias; the one object sits unwrapped in the budget, request and requested account
        // slots until buildObject replaces them by id.
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(SysDimensionEnum.Account.getMemberTreemodel());
        // 实际发生（扣减原比对数据）
        buildModel(object, props.get("bizItem"), props.get("bizItemNum"), props.get("bizItemAlias"), controlParam.getPropValueMap());
        controlParam.setAccountObj(true, object);
        // 申请额
        controlParam.setAccountObj(false, object);
        // 请求的业务事项
        controlParam.setReqAccountObj(object);

        // One Member built from the object goes on both sides and becomes the Account request
        // member that fillMembers later resolves by number.
        Member account = Member.loadFromDynamicObject(object);
        account.setDimension(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.Account.getNumber()));
        // 实际发生（扣减原比对数据）
        controlParam.setAccount(true, account);
        // 申请额
        controlParam.setAccount(false, account);
        controlParam.setReqMember(account);
        controlParam.setProp(SysDimensionEnum.Account.getNumber(), props.get("bizItem"));
        return;
    }

    /**
     * (5)、币别
     *
     * @param controlParam
     * @param props
     * @return
     */
    protected void buildCurrency(IControlParam controlParam, Map<String, String> props) {
        if (controlParam == null || controlParam.getBizModel() == null || props == null) {
            return;
        }

        // Starts from an empty member of the Currency dimension and fills id, number and name from
        // the currency properties. A row giving only an id is resolved by id in fillMembers; one
        // giving nothing leaves a member with no number, which the number lookup skips.
        Member currency = new Member(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.Currency.getNumber()));
        buildMember(currency, props.get("currency"), props.get("currencyNum"), props.get("currencyAlias"), controlParam.getPropValueMap());
        // 实际发生（扣减原比对数据）
        controlParam.setMember(true, currency);
        // 申请额
        controlParam.setMember(false, currency);
        controlParam.setProp(SysDimensionEnum.Currency.getNumber(), props.get("currency"));
        return;
    }

    /**
     * 七、变更类型
     *
     * @param controlParam
     * @param props
     * @return
     */
    protected void buildChangeType(IControlParam controlParam, Map<String, String> props) {
        if (controlParam == null || controlParam.getBizModel() == null || props == null) {
            return;
        }
        // Only when props names a changeType property is the budget side replaced and the prop
        // recorded; the request side keeps the Occupation default.
        String changeTypeId = props.get("changeType");
        if (StringUtils.isNotEmpty(changeTypeId)) {
            Member changeType = new Member(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.ChangeType.getNumber()));
            buildMember(changeType, changeTypeId, props.get("changeTypeNum"), props.get("changeTypeAlias"), controlParam.getPropValueMap());
            // 实际发生（扣减原比对数据）；申请额保持默认的预算占用
            controlParam.setMember(true, changeType);
            controlParam.setProp(SysDimensionEnum.ChangeType.getNumber(), changeTypeId);
        }
        return;
    }


    /**
     * Sets the Version members from the scenario version held by the data manager under
     * BgControlUtils.getSVKey(model): version.* for the budget side, acversion.* for the request
     * side. Without a cached version both sides keep what createBaseControlParam assigned.
     */
    protected void buildVersion(IControlParam controlParam) {
        if (controlParam == null || controlParam.getBizModel() == null) {
            return;
        }

        // 有些维度没有默认的，例如版本
        Map<String, Dimension> dimensionMap = controlParam.getBizModel().getDimensionMap();
        DynamicObject controlVersion = this.getParameter().getDataManager().getScenVersion().get(BgControlUtils.getSVKey(controlParam.getBizModel()));
        if (controlVersion != null) {
            // 版本维度
            Dimension versionDim = dimensionMap.get(SysDimensionEnum.Version.getNumber());
            // 实际发生（扣减原比对数据）
            Member version = new Member((Long) controlVersion.get("version.id"),
                    (String) controlVersion.get("version.name"),
                    (String) controlVersion.get("version.number"));
            version.setDimension(versionDim);
            controlParam.setMember(true, version);

            // 申请额
            version = new Member((Long) controlVersion.get("acversion.id"),
                    (String) controlVersion.get("acversion.name"),
                    (String) controlVersion.get("acversion.number"));
            version.setDimension(versionDim);
            controlParam.setMember(false, version);
        }
        return;
    }

    /**
     * 处理扩展维度，目前处理用户定义的维度
     *
     * @param controlParam
     * @param props
     */
    protected void buildExtMember(IControlParam controlParam, Map<String, String> props) {
        if (controlParam == null || controlParam.getBizModel() == null || props == null) {
            return;
        }

        Member member = null;
        Member noneMember = null;
        Collection<Dimension> dimensions = controlParam.getBizModel().getDimensions();
        if (dimensions != null) {
            // 自定义维度的字段ID
            String userDefinedId = null;
            // 自定义维度的编码字段
            String userDefinedNum = null;
            // 自定义维度的名称字段
            String userDefinedAlias = null;
            // Reads only user-defined dimensions whose key from BgControlScheme.getUserDefendKey
            // is present in props; the number and name property names are that key plus Num and
            // Alias, so key k reads props k, kNum and kAlias.
            for (Dimension dimension : dimensions) {
                if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                    // 自定义维度
                    userDefinedId = BgControlScheme.getUserDefendKey(dimension);
                    // 没有对应的动态属性则跳过
                    if (!props.containsKey(userDefinedId)) {
                        continue;
                    }
                    userDefinedNum = userDefinedId + "Num";
                    userDefinedAlias = userDefinedId + "Alias";
                    member = new Member(dimension);
                    member.setDimension(dimension);
                    buildMember(member, props.get(userDefinedId), props.get(userDefinedNum), props.get(userDefinedAlias), controlParam.getPropValueMap());
                    // 没有取到ID和编码
                    if (member.getId() == null && StringUtils.isEmpty(member.getNumber())) {
                        // 取“暂无”成员
                        noneMember = BgDimensionServiceHelper.getNoneMember(dimension);
                        // When the row yields neither id nor number, the member takes the none
                        // member's number and name and the dimension is flagged with
                        // setHasNoneMember; a member with an id but no number keeps the id for
                        // fillMembers to resolve.
                        member.setNumber(noneMember.getNumber());
                        member.setName(noneMember.getName());
                        member.setDimension(dimension);
                        // 标记该维度使用了“暂无”成员
                        controlParam.setHasNoneMember(dimension.getNumber());
                    }
                    // 预算占用和预算调整额
                    controlParam.setMember(true, member);
                    // The same instance goes on both sides, overriding the root or none defaults
                    // from createBaseControlParam.
                    controlParam.setMember(false, member);
                    controlParam.setProp(dimension.getNumber(), props.get(userDefinedId));
                }
            }
        }
        return;
    }

    /**
     * 从动态属性中读取成员的ID、编码和名称
     *
     * @param member
     * @return
     */
    private void buildMember(Member member, String propId, String propNumber, String propAlias, Map<String, Object> values) {
        // Null or empty rows leave the member unchanged. For the id, a Long 0 is ignored, a
        // numeric String such as "1001" is parsed, a non-numeric String is ignored, a
        // DynamicObject gives its id field with any failure ignored, and any other type leaves the
        // id unset.
        if (member == null || values == null || values.isEmpty()) {
            return;
        }
        Object obj = null;
        String tmpStr = null;

        if (StringUtils.isNotEmpty(propId)) {
            obj = values.get(propId);
            if (obj instanceof Long) {
                Long value = (Long) obj;
                if (value != 0L) {
                    member.setId((Long) obj);
                }
            } else if (obj instanceof String) {
                try {
                    member.setId(Long.parseLong((String) obj));
                } catch (NumberFormatException e) {
                }
            } else if (obj instanceof DynamicObject) {
                try {
                    member.setId(((DynamicObject) obj).getLong("id"));
                } catch (Exception e) {
                }
            }
        }

        // String numbers and names are trimmed, e.g. " 6601 " becomes "6601"; other non-null
        // values use toString, so a Long 6601 becomes "6601".
        if (StringUtils.isNotEmpty(propNumber)) {
            obj = values.get(propNumber);
            if (obj instanceof String) {
                tmpStr = (String) obj;
                if (tmpStr != null) {
                    member.setNumber(tmpStr.trim());
                }
            } else if (obj != null) {
                member.setNumber(obj.toString());
            }
        }

        if (StringUtils.isNotEmpty(propAlias)) {
            obj = values.get(propAlias);
            if (obj instanceof String) {
                tmpStr = (String) obj;
                if (tmpStr != null) {
                    member.setName(tmpStr.trim());
                }
            } else if (obj != null) {
                member.setName(obj.toString());
            }
        }
        return;
    }

    /**
     * 将动态属性中的ID、编码和名称写入动态对象
     *
     * @param object
     * @param values
     */
    @SuppressWarnings("unchecked")
    private void buildModel(DynamicObject object,
                            String propId, String propNumber,
                            String propAlias,
                            Map<String, Object> values) {
        // Unlike buildMember, nothing is converted: a DynamicObject gives its id, any other value
        // is set as is, and number and name are copied raw, so a key missing from the row sets the
        // property to null.
        if (object == null || values == null) {
            return;
        }
        if (StringUtils.isNotEmpty(propId)) {
            Object obj = values.get(propId);
            if (obj instanceof DynamicObject) {
                object.set("id",
                        ((DynamicObject) obj).getLong("id"));
            } else {
                object.set("id", values.get(propId));
            }
        }

        if (StringUtils.isNotEmpty(propNumber)) {
            object.set("number", values.get(propNumber));
        }
        if (StringUtils.isNotEmpty(propAlias)) {
            object.set("name", values.get(propAlias));
        }
        return;
    }

    /**
     * 按编码和ID批量查询组织和业务事项，替换为完整的基础资料对象
     */
    protected void buildObject(Collection<IControlParam> controlParams) {
        // Collects the number of every org slot and the id of every account slot, three of each
        // per parameter, hence the size*3 capacity; duplicates collapse in the sets, so each value
        // is queried once.
        if (controlParams == null || controlParams.isEmpty()) {
            return;
        }
        String number = null;
        Long id = null;
        Set<String> orgUnitNums = new HashSet<>(controlParams.size() * 3);
        Set<Long> itemIds = new HashSet<>(controlParams.size() * 3);
        for (IControlParam controlParam : controlParams) {
            orgUnitNums.add(controlParam.getOrgUnitObj(true).getNumber());
            orgUnitNums.add(controlParam.getOrgUnitObj(false).getNumber());
            orgUnitNums.add(controlParam.getReqOrgUnitObj().getNumber());
            itemIds.add(controlParam.getAccountObj(true).getLong("id"));
            itemIds.add(controlParam.getAccountObj(false).getLong("id"));
            itemIds.add(controlParam.getReqAccountObj().getLong("id"));
        }

        // 批量查询，便于单值获取
        Map<String, DynamicObject> bizOrgUnitMap = OrgUtils.getOrgUnitMapByNums("bos_org_structure", BgControlOrgUtils.getOrgUnitType(), orgUnitNums);
        // One batch fetches orgs from bos_org_structure by number for the org type
        // BgControlOrgUtils gives; another fetches business items by id for the entity's item
        // type.
        Map<Object, DynamicObject> bizItemMap = this.getParameter().getBizUtils().queryBizItem(this.getParameter().getBizUtils().getBizItemType(this.getParameter().getEntityNumber()), itemIds);

        for (IControlParam controlParam : controlParams) {
            // Only slots whose key was found are replaced, wrapped as bos_org_structure instead of
            // the Entity dimension number; an unknown org number or item id keeps the partly
            // filled object from buildOrg or buildAccount.
            number = controlParam.getOrgUnitObj(true).getNumber();
            if (bizOrgUnitMap.containsKey(number)) {
                controlParam.setOrgUnitObj(true, new BizOrgUnit("bos_org_structure", bizOrgUnitMap.get(number)));
            }
            number = controlParam.getOrgUnitObj(false).getNumber();
            if (bizOrgUnitMap.containsKey(number)) {
                controlParam.setOrgUnitObj(false, new BizOrgUnit("bos_org_structure", bizOrgUnitMap.get(number)));
            }

            number = controlParam.getReqOrgUnitObj().getNumber();
            if (bizOrgUnitMap.containsKey(number)) {
                controlParam.setReqOrgUnitObj(new BizOrgUnit("bos_org_structure", bizOrgUnitMap.get(number)));
            }

            id = controlParam.getAccountObj(true).getLong("id");
            if (bizItemMap.containsKey(id)) {
                controlParam.setAccountObj(true, bizItemMap.get(id));
            }
            id = controlParam.getAccountObj(false).getLong("id");
            if (bizItemMap.containsKey(id)) {
                controlParam.setAccountObj(false, bizItemMap.get(id));
            }

            id = controlParam.getReqAccountObj().getLong("id");
            if (bizItemMap.containsKey(id)) {
                controlParam.setReqAccountObj(bizItemMap.get(id));
            }
        }
    }

    /**
     * 补充控制参数中维度值的名称和编码
     *
     * @param controlData
     * @param controlParams
     */
    @SuppressWarnings("unchecked")
    public void fillMembers(BgControlData controlData, Collection<IControlParam> controlParams) {
        if (controlData == null || controlParams == null || controlParams.isEmpty()) {
            return;
        }
        // 需要按ID查询的成员，key为维度编码
        Map<String, Set<Long>> memberIdMap = new HashMap<>();
        // Members are resolved in stages: mapping by id, lookup of members known only by id,
        // mapping by number, optional centralization, replacement of dimensions outside the
        // account's dataset, then one batch lookup by number. The final lookup must come last so
        // it sees the members the mappings, centralization and replacement produced.
        Collection<Dimension> dimensions = controlData.getBizModel().getDimensions();
        Member member = null;
        // 按ID执行业务映射
        mappingMember(controlData.getBizModel(), controlParams, false);

        // key为维度名称
        Map<String, List<String>> notExistMemberMap = Maps.newLinkedHashMap();
        // 没有编码只有ID的成员，需要按ID查询
        for (IControlParam controlParam : controlParams) {
            // Collects, per dimension, the ids of members that have a non-zero id but no number;
            // members with a number wait for the lookup by number.
            for (Dimension dimension : dimensions) {
                // 预算占用和预算调整额（扣减原比对数据）
                member = controlParam.getMember(true, dimension.getNumber());
                if (member == null || StringUtils.isNotEmpty(member.getNumber())) {
                } else if (member.getId() != null && member.getId() != 0L) {
                    // 根据ID查询
                    getMemberIds(memberIdMap, dimension.getNumber()).add(member.getId());
                }

                // 申请额
                member = controlParam.getMember(false, dimension.getNumber());
                if (member == null || StringUtils.isNotEmpty(member.getNumber())) {
                } else if (member.getId() != null && member.getId() != 0L) {
                    // 根据ID查询
                    getMemberIds(memberIdMap, dimension.getNumber()).add(member.getId());
                }
            }
        }

        Map<String, Object> object = null;
        // 存放需要删除的数据，说明是免预算事项，不需要走预算校验
        List<IControlParam> removeControlParam = new ArrayList<>(16);
        // 防止重复校验
        Map<String, Set<String>> checkMemberMap = new HashMap<>();
        Map<String, Dimension> dimensionMap = controlData.getBizModel().getDimensionMap();
        // 自定义维度的默认成员
        Map<String, Map<String, Member>> userMembers = MemberServiceHelper.queryUserDefinedSysMember(controlData.getBizModel());
        // 按ID查询成员
        Map<String, Map<Object, DynamicObject>> membersById = MemberServiceHelper.queryByIds(controlData.getBizModel().getDimensionMap(), memberIdMap);
        // 如果有，正常处理；如果没有，记录到 notExistMemberMap
        if (!membersById.isEmpty()) {
            // Each parameter is checked by id only for dimensions that returned rows;
            // checkMemberById lists misses in notExistMemberMap and registers them in
            // checkMemberMap, so later checks do not list the same member again.
            for (IControlParam controlParam : controlParams) {
                for (Dimension dimension : dimensions) {
                    if (membersById.containsKey(dimension.getNumber())) {
                        checkMemberById(membersById, userMembers, checkMemberMap, controlData.getBizModel(), controlParam, dimension, notExistMemberMap);
                    }

                }
            }
        }
        // 按编码执行业务映射
        mappingMember(controlData.getBizModel(), controlParams, true);

        Map<String, Set<String>> memberNumMap = new HashMap<>();

        // Centralization runs unless the calc parameter is a CalcMemberParameter with a query set
        // rule, in which case org members are used as found.
        boolean hasCentralized = true;
        // 开启设置取数规则后不进行成员集中化，直接返回查询到的成员数据
        if (this.getParameter().getCalcParameter() instanceof CalcMemberParameter) {
            CalcMemberParameter calcParam = (CalcMemberParameter) this.getParameter().getCalcParameter();
            if (calcParam.isHasQuerySetRule()) {
                hasCentralized = false;
            }
        }
        // 执行集中化
        if (hasCentralized) {
            centralizedMember(controlData, controlParams);
        }
        // 替换科目所在数据集中不存在的维度成员
        replaceNoDimMember(false, controlData, controlParams);
        // The request side is trimmed before the budget side; each pass reads the account member
        // of its own side, so each side is cut to the dataset of its own account.
        replaceNoDimMember(true, controlData, controlParams);

        // Builds the number sets for the batch query: both sides of every dimension except Period,
        // BudgetPeriod and Metric, the Entity and Account request members, and the fixed change
        // types Occupation and Execute. getNumber is called on both members, so each of these
        // dimensions must hold a member on both sides by now.
        for (IControlParam controlParam : controlParams) {
            log.info("budget-control-log : " + " queryByNumber-controlParam:" + JSONUtils.toString(controlParam.toMap()));
            for (Dimension dimension : dimensions) {
                // 期间和指标维度不在此处查询
                if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())
                ) {
                    continue;
                }
                // 预算占用和预算调整额
                member = controlParam.getMember(true, dimension.getNumber());
                // 有些情况只使用了编码
                if (StringUtils.isNotEmpty(member.getNumber())) {
                    getMembers(memberNumMap, dimension.getNumber()).add(member.getNumber());
                }

                // 申请额
                member = controlParam.getMember(false, dimension.getNumber());
                if (StringUtils.isNotEmpty(member.getNumber())) {
                    getMembers(memberNumMap, dimension.getNumber()).add(member.getNumber());
                }

                // 业务实体和业务事项，可能是从上游传过来，做了业务映射
                if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                    // 申请组织
                    member = controlParam.getReqMember(dimension.getNumber());
                    if (member != null && StringUtils.isNotEmpty(member.getNumber())) {
                        getMembers(memberNumMap, dimension.getNumber()).add(member.getNumber());
                    } else {
                        // With no request number, Entity and Account still get an empty set, so
                        // the dimension keeps an entry in memberNumMap.
                        getMembers(memberNumMap, dimension.getNumber());
                    }
                } else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                    // 业务事项
                    member = controlParam.getReqMember(dimension.getNumber());
                    if (member != null && StringUtils.isNotEmpty(member.getNumber())) {
                        getMembers(memberNumMap, dimension.getNumber()).add(member.getNumber());
                    } else {
                        getMembers(memberNumMap, dimension.getNumber());
                    }
                } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
                    // 变更类型
                    getMembers(memberNumMap, dimension.getNumber()).add("Occupation");
                    getMembers(memberNumMap, dimension.getNumber()).add("Execute");
                }
            }
        }
        // One query returns, per dimension number, a map from member number to member data, with
        // the model's view passed along; the same result is registered with the data manager under
        // the model id.
        Map<String, Map<String, Map<String, Object>>> members = MemberServiceHelper.queryByNumber(controlData.getBizModel().getId(), dimensionMap, controlData.getBizModel().getView(), memberNumMap);
        // 将查询到的成员加入数据管理器
        this.getParameter().getDataManager().addModelMembers(controlData.getBizModel().getId(), members);
        // Every non-period dimension of every parameter goes through checkMember. For Entity and
        // Account, a found request member is swapped for the loaded one. A missing request member
        // is only registered in checkMemberMap, so a later budget or request member with that
        // number in that dimension counts as already reported and is not listed.
        for (IControlParam controlParam : controlParams) {
            for (Dimension dimension : dimensions) {
                // 期间和指标维度不在此处处理
                if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())
                ) {
                    continue;
                }
                // 统一校验并记录不存在的成员
                checkMember(members, userMembers, checkMemberMap, controlData.getBizModel(), controlParam, dimension, removeControlParam, notExistMemberMap);
                // 业务实体和业务事项，可能是从上游传过来，做了业务映射
                if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                    // 申请组织
                    member = controlParam.getReqMember(dimension.getNumber());
                    if (member != null) {
                        object = members.get(dimension.getNumber()).get(member.getNumber());
                        if (object != null) {
                            member = Member.loadFromDynamicObject(object);
                            member.setDimension(dimension);
                            controlParam.setReqMember(member);
                        } else {
                            member = controlParam.getReqMember(dimension.getNumber());
                            // 记录为已校验
                            checkMember(checkMemberMap, member);
                        }
                    }
                } else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                    // 业务事项
                    member = controlParam.getReqMember(dimension.getNumber());
                    if (member != null) {
                        object = members.get(dimension.getNumber()).get(member.getNumber());
                        if (object != null) {
                            member = Member.loadFromDynamicObject(object);
                            member.setDimension(dimension);
                            controlParam.setReqMember(member);
                        } else {
                            member = controlParam.getReqMember(dimension.getNumber());
                            // 记录为已校验
                            checkMember(checkMemberMap, member);
                        }
                    }
                }
            }
        }

        // 非共享查询时，汇总提示不存在的成员
        if (!this.getParameter().isHasShareQuery()
                && notExistMemberMap != null
                && !notExistMemberMap.isEmpty()) {
            // When the query is not shared and any member is missing, one message is built: a
            // heading naming the dimensions, then one numbered line per dimension listing its
            // missing members, 1 for the first dimension, 2 for the next. Dimensions keep the
            // order first met because the map is a LinkedHashMap.
            int i = 1;
            StringBuilder str = new StringBuilder();
            List<String> notMemberDimNames = new ArrayList<String>(notExistMemberMap.keySet());
            str.append(ControlException.notExistByMemberFirst(notMemberDimNames, controlData.getBizModel())).append("\r\n");
            for (Map.Entry<String, List<String>> entry : notExistMemberMap.entrySet()) {
                String dimName = entry.getKey();
                List<String> notExistMembers = entry.getValue();
                str.append(ControlException.notExistMemberByDim(i++, dimName, notExistMembers)).append("\r\n");
            }
            // Drops the final character, the newline of the last \r\n, before
            // ControlException.notExistMember receives the text.
            str.setLength(str.length() - 1);
            ControlException.notExistMember(str.toString());
        }
        // Parameters queued by checkMember are removed from the caller's collection. These are
        // free-budget parameters whose account was not found; they are not reported and take no
        // part in later steps.
        if (removeControlParam.size() > 0) {

            // 移除免预算的参数
            for (IControlParam mapEnty : removeControlParam) {
                controlParams.remove(mapEnty);
            }
        }
    }

    /**
     * 将科目所在数据集中不存在的维度成员替换为默认成员（预算取维度根成员，申请取“暂无”成员）
     *
     * @param isBudget          是否为控制维度，否则为申请维度
     * @param controlData
     * @param controlParams
     */
    private void replaceNoDimMember(boolean isBudget, BgControlData controlData, Collection<IControlParam> controlParams) {
        // Skipped for EB-by-model models and when there is nothing to process.
        if (controlData == null || controlData.getBizModel() == null
                || controlParams == null || controlParams.isEmpty()
                || controlData.getBizModel().isEBByModel()) {//成本执行不进行处理
            return;
        }

        // 获取模型所有维度和成员，
        Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap = controlData.getBizModel().getModelCache().getDimensionMap();
        kd.epm.eb.common.cache.impl.Dimension accountDim = controlData.getBizModel().getModelCache().getDimension(SysDimensionEnum.Account.getNumber());
        // 获取当前数据集合的维度
        Map<String, kd.epm.eb.common.cache.impl.Dimension> datasetDimMap = null;
        // 存放当前数据与模型不一致的维度
        List<String> calcDims = new ArrayList<>();
        // ctrlDims holds every business-model dimension number. For each parameter the dimensions
        // of its account's dataset are subtracted, e.g. model dimensions Entity, Account, Currency
        // and C1 against a dataset with Entity, Account and Currency leave only C1 to replace.
        List<String> ctrlDims = controlData.getBizModel().getDimensions().stream().map(d -> d.getNumber()).collect(Collectors.toList());

        for (IControlParam param : controlParams) {
            Member _member = param.getMember(isBudget, SysDimensionEnum.Account.getNumber());
            if (_member == null) {
                continue;
            }
            // 获取科目所在的数据集
            kd.epm.eb.common.cache.impl.Member accMember = accountDim.getMember(_member.getNumber());
            // Parameters whose account number is not in the model cache keep all their members.
            if (accMember == null) {
                continue;
            }
            // 当前 需要执行的维度
            calcDims.clear();
            calcDims.addAll(ctrlDims);

            // The dataset id of the cached account member selects that dataset's dimension map
            // from the model cache.
            datasetDimMap = controlData.getBizModel().getModelCache().getDimensionMap(accMember.getDatasetId());

            // 总维度减去数据集内的维度，得到多的维度
            calcDims.removeAll(datasetDimMap.keySet());
            // 开始执行替换维度成员
            for (String dimNumber : calcDims) {
                _member = param.getMember(isBudget, dimNumber);
                if (_member == null
                        || _member.getNumber() == null
                        || dimensionMap.get(dimNumber) == null) {
                    continue;
                }
                // 获取维度
                kd.epm.eb.common.cache.impl.Dimension dimension = dimensionMap.get(dimNumber);
                // 已是维度根成员或“暂无”成员，无需替换
                if (_member.getNumber().equals(dimension.getShortNumber())
                        || _member.getNumber().equals(dimension.getNoneNumber())) {
                    // A member whose number already equals the dimension's short number or none
                    // number is left alone.
                    continue;
                }
                kd.epm.eb.common.cache.impl.Member ctrlMember;
                // The budget side takes the member looked up by the dimension's own number (the
                // root), the request side its none member; if the cache lacks it the original
                // stays. The new member keeps the old member's dimension object, not the cache
                // dimension.
                if (isBudget) {
                    // 维度根成员
                    ctrlMember = dimension.getMember(dimension.getNumber());
                } else {
                    // 默认成员“暂无”
                    ctrlMember = dimension.getMember(dimension.getNoneNumber());
                }
                if (ctrlMember != null) {
                    Member newMember = Member.loadFormCache(ctrlMember);
                    newMember.setDimension(_member.getDimension());
                    // 给预算成员或者申请成员设置成新的成员
                    param.setMember(isBudget, newMember);
                }
            }
        }
    }


    /**
     * 二次校验
     *
     * @param members
     * @param userMembers
     * @param checkMemberMap
     * @param bizModel
     * @param controlParam
     * @param dimension
     * @param removeControlParam 科目是免预算，则直接移除
     */
    @SuppressWarnings("unchecked")
    protected void checkMember(Map<String, Map<String, Map<String, Object>>> members,
                               Map<String, Map<String, Member>> userMembers,
                               Map<String, Set<String>> checkMemberMap,
                               BizModel bizModel,
                               IControlParam controlParam,
                               Dimension dimension,
                               List<IControlParam> removeControlParam, Map<String, List<String>> notExistMemberMap) {
        if (members == null ||
                userMembers == null ||
                checkMemberMap == null ||
                bizModel == null ||
                controlParam == null ||
                dimension == null) {
            return;
        }
        Member member;

        Map<String, Object> object;
        List<String> notExistMemberList;

        // 预算占用和预算调整额（扣减原比对数据）
        member = controlParam.getMember(true, dimension.getNumber());
        // Budget side: a member with a number is replaced by the queried record when found. On a
        // miss, the first time this dimension and number are seen, the parameter stops querying
        // budget, and a standard control manager writes a mapping-history entry. An unknown
        // Account on a free-budget parameter is then queued for removal; any other miss is listed
        // under the dimension name.
        if (member != null) {
            if (StringUtils.isNotEmpty(member.getNumber())) {
                object = members.get(dimension.getNumber()).get(member.getNumber());
                if (object != null) {
                    member = Member.loadFromDynamicObject(object);
                    member.setDimension(dimension);
                    controlParam.setMember(true, member);
                } else {
                    member = controlParam.getMember(true, dimension.getNumber());
                    // 免预算且科目已校验过的，移除
                    isSameAccount(controlParam, checkMemberMap, member, removeControlParam);
                    // isSameAccount runs before the number is registered, so it catches repeats.
                    // With two free-budget parameters whose account A is missing, the first is
                    // queued in the branch below, and the second is queued by isSameAccount even
                    // though checkMember returns false for it.
                    if (checkMember(checkMemberMap, member)) {
                        controlParam.setQueryBudget(false);
                        if (this.getParameter().getControlManager().isStandard()) {
                            // 标准情况下，记录成员映射历史
                            BgMemberMapHisUtils.write(
                                    controlParam.getBizModel().getId(),
                                    this.getParameter().getEntityNumber(),
                                    controlParam.getProp(member.getDimension().getNumber()),
                                    member);
                        }
                        if (dimension.getNumber().equals(SysDimensionEnum.Account.getNumber())
                                && controlParam.isFreeType()) {
                            // 免预算单据的科目，移除该参数，后续不执行校验
                            removeControlParam.add(controlParam);
                        } else {
                            // Misses are grouped by dimension name in the order met, each
                            // formatted by memberNameAndNumberFormat; fillMembers turns this map
                            // into one error message.
                            notExistMemberList = notExistMemberMap.computeIfAbsent(dimension.getName(), f -> Lists.newLinkedList());
                            notExistMemberList.add(ControlException.memberNameAndNumberFormat(member));
                        }
                    }
                }
            }
        } else {
            // 自定义维度放入默认值；
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                // A null budget member on a user-defined dimension takes the default from
                // userMembers, looked up with the dimension number as both keys.
                member = userMembers.get(dimension.getNumber()).get(dimension.getNumber());
                member.setDimension(dimension);
                controlParam.setMember(true, member);
            }
        }

        // 申请额
        member = controlParam.getMember(false, dimension.getNumber());
        // The request side follows the same steps, except that a null request member is skipped
        // with no default.
        if (member != null && StringUtils.isNotEmpty(member.getNumber())) {
            object = members.get(dimension.getNumber()).get(member.getNumber());
            if (object != null) {
                member = Member.loadFromDynamicObject(object);
                member.setDimension(dimension);
                controlParam.setMember(false, member);
            } else {
                member = controlParam.getMember(false, dimension.getNumber());
                // 免预算且科目已校验过的，移除
                isSameAccount(controlParam, checkMemberMap, member, removeControlParam);
                if (checkMember(checkMemberMap, member)) {
                    controlParam.setQueryBudget(false);
                    if (this.getParameter().getControlManager().isStandard()) {
                        // 标准情况下，记录成员映射历史
                        BgMemberMapHisUtils.write(
                                controlParam.getBizModel().getId(),
                                this.getParameter().getEntityNumber(),
                                controlParam.getProp(member.getDimension().getNumber()),
                                member);
                    }
                    if (dimension.getNumber().equals(SysDimensionEnum.Account.getNumber())
                            && controlParam.isFreeType()) {
                        // 免预算单据的科目，移除该参数，后续不执行校验
                        removeControlParam.add(controlParam);
                    } else {
                        notExistMemberList = notExistMemberMap.computeIfAbsent(dimension.getName(), f -> Lists.newLinkedList());
                        notExistMemberList.add(ControlException.memberNameAndNumberFormat(member));
                    }
                }
            }
        }

        return;
    }

    /**
     * 若是免预算的科目成员且已在校验集合中，则移除该参数
     *
     * @param controlParam
     * @param memberMap
     * @param member
     * @param removeControlParam
     */
    private void isSameAccount(IControlParam controlParam, Map<String, Set<String>> memberMap, Member member, List<IControlParam> removeControlParam) {
        // Only Account members count; memberMap holds the numbers checkMember has already
        // registered, keyed by dimension number.
        if (!member.getDimension().getNumber().equals(SysDimensionEnum.Account.getNumber())) {
            return;
        }
        if (memberMap == null || member == null) {
            return;
        }
        Set<String> members = memberMap.get(member.getDimension().getNumber());
        if (members == null) {
            return;
        }
        // 同科目，在科目集合中，且为免预算
        if (members.contains(member.getNumber()) && controlParam.isFreeType()) {
            removeControlParam.add(controlParam);
            return;
        }

        return;
    }

    /**
     * 按ID二次校验
     *
     * @param members
     * @param userMembers
     * @param checkMemberMap
     * @param bizModel
     * @param controlParam
     * @param dimension
     */
    protected void checkMemberById(Map<String, Map<Object, DynamicObject>> members,
                                   Map<String, Map<String, Member>> userMembers,
                                   Map<String, Set<String>> checkMemberMap,
                                   BizModel bizModel,
                                   IControlParam controlParam,
                                   Dimension dimension, Map<String, List<String>> notExistMemberMap) {
        if (members == null ||
                userMembers == null ||
                checkMemberMap == null ||
                bizModel == null ||
                controlParam == null ||
                dimension == null) {
            return;
        }
        Member member;
        DynamicObject object;
        List<String> notExistMemberList = null;

        // 预算占用和预算调整额（扣减原比对数据）
        member = controlParam.getMember(true, dimension.getNumber());
        // Budget side: only members with a non-zero id and no number are resolved. A found record
        // replaces the budget member and is also passed to setReqMember. A miss is handled as in
        // checkMember, but without the free-budget removal, so an unknown Account found by id is
        // listed like any other dimension.
        if (member != null) {
            // 只处理有ID没有编码的成员
            if (member.getId() != null
                    && member.getId() != 0L
                    && StringUtils.isEmpty(member.getNumber())) {
                object = members.get(dimension.getNumber()).get(member.getId());
                if (object != null) {
                    member = Member.loadFromDynamicObject(object);
                    member.setDimension(dimension);
                    controlParam.setMember(true, member);
                    controlParam.setReqMember(member);
                } else {
                    if (checkMember(checkMemberMap, member)) {
                        controlParam.setQueryBudget(false);
                        if (this.getParameter().getControlManager().isStandard()) {
                            // 标准情况下，记录成员映射历史
                            BgMemberMapHisUtils.write(
                                    controlParam.getBizModel().getId(),
                                    this.getParameter().getEntityNumber(),
                                    controlParam.getProp(member.getDimension().getNumber()),
                                    member);
                        }
                        notExistMemberList = notExistMemberMap.computeIfAbsent(dimension.getName(), f -> Lists.newLinkedList());
                        notExistMemberList.add(ControlException.memberNameAndNumberFormat(member));
                    }
                }
            }
        } else {
            // 自定义维度放入默认值；
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                member = userMembers.get(dimension.getNumber()).get(dimension.getNumber());
                member.setDimension(dimension);
                controlParam.setMember(true, member);
            }
        }

        // 申请额
        member = controlParam.getMember(false, dimension.getNumber());
        // 只处理有ID没有编码的成员
        if (member.getId() != null
                && member.getId() != 0L
                && StringUtils.isEmpty(member.getNumber())) {
            // Request side: same id rule; a found record replaces only the request member.
            object = members.get(dimension.getNumber()).get(member.getId());
            if (object != null) {
                member = Member.loadFromDynamicObject(object);
                member.setDimension(dimension);
                controlParam.setMember(false, member);
            } else {
                if (checkMember(checkMemberMap, member)) {
                    controlParam.setQueryBudget(false);
                    if (this.getParameter().getControlManager().isStandard()) {
                        // 标准情况下，记录成员映射历史
                        BgMemberMapHisUtils.write(
                                controlParam.getBizModel().getId(),
                                this.getParameter().getEntityNumber(),
                                controlParam.getProp(member.getDimension().getNumber()),
                                member);
                    }
                    notExistMemberList = notExistMemberMap.computeIfAbsent(dimension.getName(), f -> Lists.newLinkedList());
                    notExistMemberList.add(ControlException.memberNameAndNumberFormat(member));
                }
            }
        }

        return;
    }

    /**
     * 校验是否重复，true没有，false有重复
     *
     * @param memberMap
     * @param member
     * @return
     */
    private boolean checkMember(Map<String, Set<String>> memberMap, Member member) {
        // Returns true the first time a number is seen in a dimension and records it; repeats
        // return false. For example, Account A01 gives true and then false on every later call,
        // while Currency A01 still gives true once. A null map or member returns true without
        // recording.
        if (memberMap == null || member == null) {
            return true;
        }

        boolean check = true;
        Set<String> members = memberMap.get(member.getDimension().getNumber());
        if (members == null) {
            members = new HashSet<>();
            memberMap.put(member.getDimension().getNumber(), members);
        }
        // 没有校验过
        if (members.contains(member.getNumber())) {
            check = false;
        } else {
            members.add(member.getNumber());
        }
        return check;
    }

    /**
     * Returns the number set for a dimension, creating and storing an empty one on first use so
     * callers can add to it directly.
     */
    private Set<String> getMembers(Map<String, Set<String>> memberMap, String dimensionNumber) {
        Set<String> memberSet = memberMap.get(dimensionNumber);
        if (memberSet == null) {
            memberSet = new HashSet<>();
            memberMap.put(dimensionNumber, memberSet);
        }
        return memberSet;
    }

    /**
     * Same lazy creation as getMembers, for sets of ids.
     */
    private Set<Long> getMemberIds(Map<String, Set<Long>> memberIdMap, String dimensionNumber) {
        Set<Long> memberSet = memberIdMap.get(dimensionNumber);
        if (memberSet == null) {
            memberSet = new HashSet<>();
            memberIdMap.put(dimensionNumber, memberSet);
        }
        return memberSet;
    }

    /**
     * 成员业务映射，用于获取对应的标准成员
     *
     * @param controlParams
     */
    protected void mappingMember(BizModel bizModel, Collection<IControlParam> controlParams, boolean hasNumber) {
        // Does nothing without a scheme. On the number pass in non-standard mode, budget-side
        // members with no id first get ids from the scheme's mappings.
        if (getScheme() == null ||
                bizModel == null ||
                controlParams == null ||
                controlParams.isEmpty()) {
            return;
        }

        // 非标准情况下，先按编码补全成员ID
        if (!this.getParameter().getControlManager().isStandard() && hasNumber && getScheme() != null) {
            handleMemberIdEmpty(bizModel, controlParams);
        }

        Member member = null;
        // 执行映射
        for (IControlParam controlParam : controlParams) {
            // Only user-defined, Entity, Account, Currency and ChangeType dimensions are mapped,
            // as isNeedMappingDim decides.
            for (Dimension dimension : bizModel.getDimensions()) {
                if (!isNeedMappingDim(dimension)) {// 无需映射的维度
                    continue;
                }
                // 预算占用和预算调整额（扣减原比对数据）
                member = controlParam.getMember(true, dimension.getNumber());
                if (getScheme() == null) {
                    continue;
                }
                // The scheme maps the budget member alone: member[0] is the mapped budget member
                // and member[1] the mapped request member, with hasNumber passed through to the
                // scheme.
                BgItemMappingMember _member = getScheme().mapping(hasNumber, member, controlParam.getPropValueMap());

                // The mapping record is kept per dimension only when the bill parameter asks for
                // mapping data, the same flag buildProcess uses to split execute and occupation
                // passes.
                if (_member.mapping != null && this.getParameter().isNeedMappingData()) {
                    controlParam.setMappingData(dimension.getNumber(), _member.mapping);
                }

                // 赋值的对象不一样，则关联对象有了变化；
                // 当映射为Number时，判断getNumber是否一致
                if (member != _member.member[0] || (member.getNumber() != null && !member.getNumber().equals(_member.member[0].getNumber()))) {
                    // A change means a different instance came back or the number differs. The
                    // budget side then takes the mapped member, and the original budget member
                    // becomes the request member, which fillMembers later resolves by number.
                    controlParam.setMember(true, _member.member[0]);
                    controlParam.setReqMember(member);
                }
                // 变更类型维度只映射预算成员
                if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
                    continue;
                }

                // 赋值的对象不一样，则关联对象有了变化；
                // 当映射为Number时，判断getNumber是否一致
                if (member == _member.member[1] && (member.getNumber() == null || member.getNumber().equals(_member.member[1].getNumber()))) {
                } else {
                    // The request side is replaced unless the same instance came back with a null
                    // or matching number; ChangeType never gets here, so its request member stays
                    // Occupation.
                    controlParam.setMember(false, _member.member[1]);
                }
            }
        }
        return;
    }

    private void handleMemberIdEmpty(BizModel bizModel, Collection<IControlParam> controlParams) {
        // 按编码补全缺少ID的成员，便于后面的业务映射
        //key为维度，hashset为对应的需执行业务映射的成员编码
        Map<String, Set<String>> memNumMapByDimNum = new HashMap<>(16);
        //遍历维度和成员，找到需要执行业务映射的成员维度和成员编码
        for (IControlParam controlParam : controlParams) {
            // First pass: for mapping dimensions, gather per dimension the numbers of budget-side
            // members whose id is empty.
            for (Dimension dimension : bizModel.getDimensions()) {
                if (!isNeedMappingDim(dimension)) {// 无需映射的维度
                    continue;
                }
                // 预算占用和预算调整额（扣减原比对数据）
                Member member = controlParam.getMember(true, dimension.getNumber());
                if (!IDUtils.isEmptyLong(member.getId())) {
                    continue;
                }

                Set<String> memNumSet = memNumMapByDimNum.computeIfAbsent(dimension.getNumber(), k -> new HashSet<>(16));
                memNumSet.add(member.getNumber());
            }
        }
        //方案中的业务映射
        Map<Long, BgItemMapping> mappings = getScheme().getMappings();
        //存储根据成员编码获取到的成员id，key为维度，map<String, Long>为成员编码和成员id
        Map<String, Map<String, Long>> memIdMapByDimNum = new HashMap<>(16);

        for (Map.Entry<String, Set<String>> entry : memNumMapByDimNum.entrySet()) {
            String dimNumber = entry.getKey();
            //获取该维度对应的映射id
            if (getScheme().getHasMappings() == null) {
                continue;
            }
            // getHasMappings links a dimension number to a mapping id. Dimensions without a
            // mapping id, without a mapping record, or whose mapping has no child rows are
            // skipped.
            Long mappingId = (Long) getScheme().getHasMappings().get(dimNumber);
            if (IDUtils.isEmptyLong(mappingId)) {
                continue;
            }

            Set<String> memNumSet = entry.getValue();
            BgItemMapping bgItemMapping = mappings.get(mappingId);
            if (bgItemMapping == null || bgItemMapping.getChild() == null || bgItemMapping.getChild().isEmpty()) {
                continue;
            }
            //根据成员编码获取成员id
            Map<String, Long> memIdMap = bgItemMapping.getMemberIdsByNumberSet(memNumSet);
            // Only dimensions for which the mapping returned at least one id are kept.
            if (memIdMap == null || memIdMap.size() <= 0) {
                continue;
            }

            memIdMapByDimNum.put(dimNumber, memIdMap);

        }
        //将成员id补充到需执行业务映射的成员中
        for (IControlParam controlParam : controlParams) {
            for (Dimension dimension : bizModel.getDimensions()) {
                if (!isNeedMappingDim(dimension)) {// 无需映射的维度
                    continue;
                }
                // 预算占用和预算调整额（扣减原比对数据）
                Member member = controlParam.getMember(true, dimension.getNumber());
                // Second pass writes the found id onto the same budget Member objects; a number
                // missing from the map sets the id to null.
                if (IDUtils.isEmptyLong(member.getId())
                        && memIdMapByDimNum.get(dimension.getNumber()) != null) {
                    member.setId(memIdMapByDimNum.get(dimension.getNumber()).get(member.getNumber()));
                }
            }
        }
        return;
    }

    /**
     * dimension 是否需要映射
     */
    private boolean isNeedMappingDim(Dimension dimension) {
        if (dimension == null) {
            return false;
        }
        // Same dimension set mappingMember and handleMemberIdEmpty both use.
        return BgDimensionServiceHelper.hasUserDefinedDimension(dimension)
                || SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
                || SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
                || SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())
                || SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber());
    }

    /**
     * 组织集中化
     *
     * @param controlParams
     */
    protected void centralizedMember(BgControlData controlData, Collection<IControlParam> controlParams) {
        if (controlData == null || controlParams == null || controlParams.isEmpty()) {
            return;
        }
        controlData.getStats().addInfo("begin-centralizedMember.");
        Member centraOrgMember;
        // 缓存Key：模型ID@业务模型ID
        String _modelId = String.valueOf(controlData.getBizModel().getId());
        String _busModelId;
        if (!controlData.getBizModel().isEBByModel()
                && !IDUtils.isNull(controlData.getBizModel().getControlBusModelId())) {
            _busModelId = String.valueOf(controlData.getBizModel().getControlBusModelId());
        } else {
            _busModelId = "0";
        }
        String _centralizedKey = _modelId + "@" + _busModelId;
        // A null or empty cache entry means no centralization applies and every parameter keeps
        // its org.
        List<Centralized> centralizeds = BgControlCache.getCentralized(_centralizedKey);
        if (centralizeds != null && !centralizeds.isEmpty()) {
            for (IControlParam controlParam : controlParams) {
                // A found centralized org replaces the Entity member on both sides and takes the
                // dimension of the old budget member; parameters with no match keep their org.
                centraOrgMember = getCentData(controlParam, centralizeds);
                if (centraOrgMember != null) {
                    Member oldMember = controlParam.getMember(true, SysDimensionEnum.Entity.getNumber());
                    centraOrgMember.setDimension(oldMember.getDimension());
                    controlParam.setMember(true, centraOrgMember);
                    controlParam.setMember(false, centraOrgMember);
                }
            }
        }
        controlData.getStats().add("end-centralizedMember.");
        return;
    }


    /**
     * 集中化数据
     *
     * @param controlParam
     * @param centralizedList
     * @return
     */
    private Member getCentData(IControlParam controlParam, List<Centralized> centralizedList) {
        if (controlParam == null || centralizedList == null || centralizedList.isEmpty()) {
            return null;
        }
        // 通过业务事项维度查询集中化后的数据
        Member _account = controlParam.getMember(true, SysDimensionEnum.Account.getNumber());
        // 组织维度
        Member _orgUnit = controlParam.getMember(true, SysDimensionEnum.Entity.getNumber());
        Member _bizMember = null;
        Member centraMember = null;
        Set<String> lastCentraMember = new HashSet<>(16);
        // A setting is skipped if its bus model is set and differs from the model's control bus
        // model, if its account list lacks the budget account, or if the parameter has no account
        // or org. Because && binds before ||, the bus-model test forms one clause and the other
        // three apply on their own.
        for (Centralized centralized : centralizedList) {
            if (IDUtils.isNotNull(centralized.getBusModelId())//业务模型不为空
                    && centralized.getBusModelId().compareTo(controlParam.getBizModel().getControlBusModelId()) != 0 //业务模型不同
                    || _account == null
                    || !centralized.getAccounts().contains(_account.getNumber())//业务事项不在设置范围内
                    || _orgUnit == null) {
                continue;
            }
            // Settings on a dimension other than Entity also require the parameter's budget member
            // of that dimension to be in the entry's biz range; Entity settings match on org
            // alone.
            if (!SysDimensionEnum.Entity.getNumber().equals(centralized.getDimNumber())) {
                // 获取对应维度维值
                _bizMember = controlParam.getMember(true, centralized.getDimNumber());
            } else {
                _bizMember = null;
            }
            for (Centralized.CentEntry _centEntry : centralized.getEntries().values()) {
                Member n = _orgUnit;
                // A range entry matches the budget org when it equals the org number or starts
                // with that number followed by #, e.g. org 01 matches 01 and 01#C1 but not 011.
                if (_centEntry.getOrgRange().contains(n.getNumber())
                        || _centEntry.getOrgRange().stream().anyMatch(k -> k.startsWith(n.getNumber() + "#"))) {// 原始组织在适用范围内

                    if (_bizMember != null) {// 是否按维度集中化
                        if (_centEntry.getBizRange().contains(_bizMember.getNumber())) {
                            // Every matching entry across all settings must agree on one
                            // centralized org. The first match sets it, and a later match naming a
                            // different org number throws KDBizException. The message uses the
                            // part before # of the current entry and, as a hint, the parts after #
                            // of the previous and current entries: previous 01#C1 and current
                            // 01#C2 give 01 with hint C1、C2.
                            if (centraMember != null
                                    && !centraMember.getNumber().equals(_centEntry.toCentOrgMember().getNumber())) {
                                String mem = _centEntry.getOrgRange().stream().filter(k -> k.equals(n.getNumber()) || k.startsWith(n.getNumber() + "#")).findFirst().get();
                                if (mem.contains("#")) {
                                    String lastMem = lastCentraMember.stream().filter(k -> k.equals(n.getNumber()) || k.startsWith(n.getNumber() + "#")).findFirst().get();
                                    String tip = lastMem.contains("#") ? lastMem.split("#")[1] + "、" + mem.split("#")[1] : mem.split("#")[1];
                                    throw new KDBizException(ResourceUtils.moreCentral(mem.split("#")[0], tip, centraMember.getNumber(), _centEntry.toCentOrgMember().getNumber()));
                                }
                                String lastMem = lastCentraMember.stream().filter(k -> k.equals(n.getNumber()) || k.startsWith(n.getNumber() + "#")).findFirst().get();
                                String tip = lastMem.contains("#") ? lastMem.split("#")[1] : "";
                                throw new KDBizException(ResourceUtils.moreCentral(mem, tip, centraMember.getNumber(), _centEntry.toCentOrgMember().getNumber()));
                            }
                            // The entry's org range is kept so that a conflicting later match can
                            // name the previous range entry in its message.
                            centraMember = _centEntry.toCentOrgMember();
                            lastCentraMember = _centEntry.getOrgRange();
                        }
                    } else {
                        // Same agreement rule for settings without a biz dimension, with no biz
                        // range test.
                        if (centraMember != null
                                && !centraMember.getNumber().equals(_centEntry.toCentOrgMember().getNumber())) {
                            String mem = _centEntry.getOrgRange().stream().filter(k -> k.equals(n.getNumber()) || k.startsWith(n.getNumber() + "#")).findFirst().get();
                            if (mem.contains("#")) {
                                String lastMem = lastCentraMember.stream().filter(k -> k.equals(n.getNumber()) || k.startsWith(n.getNumber() + "#")).findFirst().get();
                                String tip = lastMem.contains("#") ? lastMem.split("#")[1] + "、" + mem.split("#")[1] : mem.split("#")[1];
                                throw new KDBizException(ResourceUtils.moreCentral(mem.split("#")[0], tip, centraMember.getNumber(), _centEntry.toCentOrgMember().getNumber()));
                            }
                            String lastMem = lastCentraMember.stream().filter(k -> k.equals(n.getNumber()) || k.startsWith(n.getNumber() + "#")).findFirst().get();
                            String tip = lastMem.contains("#") ? lastMem.split("#")[1] : "";
                            throw new KDBizException(ResourceUtils.moreCentral(mem, tip, centraMember.getNumber(), _centEntry.toCentOrgMember().getNumber()));
                        }
                        centraMember = _centEntry.toCentOrgMember();
                        lastCentraMember = _centEntry.getOrgRange();
                    }
                }

            }
        }
        // Null when no entry matched, which leaves the parameter's org unchanged.
        return centraMember;

    }

    /**
     * Hands the whole collection to the control-rule interface in one call; fillPeriodMembers,
     * which runs next in builderParams, reads each parameter's getSetting() period type.
     */
    protected void buildControlRule(BgControlData controlData, Collection<IControlParam> controlParams) {
        // 查询控制规则
        BgControlRuleUtils.getInterface().queryControlRule(controlData, controlParams);

        return;
    }

    /**
     * 补充期间信息
     *
     * @param controlParams
     */
    @SuppressWarnings("unchecked")
    public void fillPeriodMembers(BgControlData controlData, Collection<IControlParam> controlParams) {
        if (controlData == null || controlParams == null || controlParams.isEmpty()) {
            return;
        }

        Map<String, Dimension> dimensionMap = controlData.getBizModel().getDimensionMap();
        Map<String, Set<String>> memberNumMap = new HashMap<>();
        String periodNum = null;
        Dimension dimension = null;
        Member member = null;
        // EB-by-model models use the Period dimension with period numbers that carry no year.
        // Others use BudgetPeriod with year-qualified numbers from the getBg variants. YEAR uses
        // getPeriodYear in both cases.
        boolean isEbModel = controlData.getBizModel().isEBByModel();
        if (isEbModel) {//标准模型取默认期间维度，新模型取预算周期维度
            dimension = dimensionMap.get(SysDimensionEnum.Period.getNumber());
        } else {
            dimension = dimensionMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        // One CalendarHelper is reused; it is reset to each parameter's business time before the
        // month, quarter, half year and year are read.
        CalendarHelper helper = new CalendarHelper();
        for (IControlParam controlParam : controlParams) {
            helper.setTime(controlParam.getBizTime());
            // The period type from the parameter's control setting picks which calendar part
            // becomes the period number: MONTH, QUARTER, HALFYEAR or YEAR.
            int periodType = controlParam.getSetting().getPeriodType().getIndex();
            if (BgControlPeriodTypeEnum.MONTH.getIndex() == periodType) {
                if (isEbModel) {
                    // 标准
                    periodNum = BgPeriodUtils.getPeriodMonth(helper.getCurrentlyMonth());
                } else {
                    // 预算期间
                    periodNum = BgPeriodUtils.getBgPeriodMonth(helper.getCurrentlyYear(), helper.getCurrentlyMonth());
                }
            } else if (BgControlPeriodTypeEnum.QUARTER.getIndex() == periodType) {
                if (isEbModel) {
                    periodNum = BgPeriodUtils.getPeriodQuarter(helper.getCurrentlyQuarter());
                } else {
                    periodNum = BgPeriodUtils.getBgPeriodQuarter(helper.getCurrentlyYear(), helper.getCurrentlyQuarter());
                }
            } else if (BgControlPeriodTypeEnum.HALFYEAR.getIndex() == periodType) {
                if (isEbModel) {
                    periodNum = BgPeriodUtils.getPeriodHalfYear(helper.getCurrentlyHalfYear());
                } else {
                    periodNum = BgPeriodUtils.getBgPeriodHalfYear(helper.getCurrentlyYear(), helper.getCurrentlyQuarter());
                }
            } else if (BgControlPeriodTypeEnum.YEAR.getIndex() == periodType) {
                periodNum = BgPeriodUtils.getPeriodYear(helper.getCurrentlyYear());
            }
            // A non-leaf member holding only the computed number goes on both sides, and the
            // number is collected so all parameters share one batch lookup.
            member = new Member(dimension);
            member.setNumber(periodNum);
            member.setLeaf(false);
            // 添加成员
            controlParam.setMember(true, member);
            controlParam.setMember(false, member);
            getMembers(memberNumMap, dimension.getNumber()).add(controlParam.getMember(true, dimension.getNumber()).getNumber());
        }
        // 获取指定维度值
        Map<String, Map<String, Map<String, Object>>> members = MemberServiceHelper.queryByNumber(controlData.getBizModel().getId(), dimensionMap, null, memberNumMap);
        Map<String, Object> object = null;
        // Each side is replaced with the looked-up member; a number missing on either side goes to
        // ControlException.notExistMember with a message naming the dimension, model and member.
        for (IControlParam controlParam : controlParams) {
            // 检查是否有问题
            object = members.get(dimension.getNumber()).get(controlParam.getMember(true, dimension.getNumber()).getNumber());
            if (object != null) {
                member = Member.loadFromDynamicObject(object);
                member.setDimension(dimension);
                controlParam.setMember(true, member);
            } else {
                member = controlParam.getMember(true, dimension.getNumber());
                ControlException.notExistMember(ControlException.notExistByMember(dimension,
                        controlData.getBizModel(),
                        member));
            }
            object = members.get(dimension.getNumber()).get(controlParam.getMember(false, dimension.getNumber()).getNumber());
            if (object != null) {
                member = Member.loadFromDynamicObject(object);
                member.setDimension(dimension);
                controlParam.setMember(false, member);
            } else {
                member = controlParam.getMember(false, dimension.getNumber());
                ControlException.notExistMember(ControlException.notExistByMember(dimension,
                        controlData.getBizModel(),
                        member));
            }
        }
        return;
    }

    /**
     * 初始化审批流操作
     *
     * @param controlParams
     */
    protected void buildProcess(BgControlData controlData, Collection<IControlParam> controlParams) {
        if (controlParams == null || controlParams.isEmpty()) {
            return;
        }
        // 需要映射数据时，分别按执行和占用字段构建流程
        if (this.getParameter().isNeedMappingData()) {
            // 1、执行预算
            if (!this.getParameter().getDataManager().getExeApplyFields().isEmpty()) {
                // Execute pass: the shared apply-field list is replaced with the execute fields,
                // and both the execute and occupation flags are set before the process is built.
                // Each parameter's amount is then copied to its execute amount before the next
                // pass rebuilds it.
                log.info("queryMappings-getExeApplyFields=" + JSONUtils.toString(this.getParameter().getDataManager().getExeApplyFields()));
                this.getParameter().getControlManager().setExecute(true);
                this.getParameter().getControlManager().setOccupation(true);
                this.getParameter().getDataManager().getApplyFields().clear();
                this.getParameter().getDataManager().getApplyFields().addAll(this.getParameter().getDataManager().getExeApplyFields());
                BgControlProcessUtils.buildProcess(this.getParameter(), controlData, controlParams);
                for (IControlParam param : controlParams) {
                    param.setExeAmount(param.getAmount());
                }
            }

            // 2、占用预算
            if (!this.getParameter().getDataManager().getOccApplyFields().isEmpty()) {
                // Occupation pass: the apply fields become the occupation fields and execute is
                // switched off, and amounts copied afterwards go to the occupation amount. When
                // both lists are non-empty, this pass runs second and leaves execute off and the
                // occupation fields in the apply list.
                log.info("queryMappings-getOccApplyFields=" + JSONUtils.toString(this.getParameter().getDataManager().getOccApplyFields()));
                this.getParameter().getControlManager().setExecute(false);
                this.getParameter().getControlManager().setOccupation(true);
                this.getParameter().getDataManager().getApplyFields().clear();
                this.getParameter().getDataManager().getApplyFields().addAll(this.getParameter().getDataManager().getOccApplyFields());
                BgControlProcessUtils.buildProcess(this.getParameter(), controlData, controlParams);
                for (IControlParam param : controlParams) {
                    param.setOccAmount(param.getAmount());
                }
            }
        } else {
            // Without mapping data the process is built once, with the apply fields and flags
            // already in place.
            BgControlProcessUtils.buildProcess(this.getParameter(), controlData, controlParams);
        }

        return;
    }

}
