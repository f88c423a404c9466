/*
 * Serves as the per-line holder that the control run fills and then reads totals from. Scalar
 * flags and amounts sit in one name-value map. Members of the budget, actual and requesting sides
 * sit in further maps stored inside it under fixed keys, each keyed by dimension number. Figures
 * sit in separate maps keyed by period key, with actual figures split one level further by change
 * type. BgData maps for the other rules of the group are added into the totals unless flagged as
 * ignored. Period ranges are worked out from the business time each time they are asked for, and
 * member and data keys are built by BgControlUtils from the members held here.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgPeriodUtils;

/**
 * 预算余额数据: one budget-control line with the members on the budget side (true) and on the
 * actual/bill side (false), the budget, occupation and actual values read per period, and the
 * balance worked out from them.
 * <p>
 * Values read from the cube are kept per period key: "year_period" (e.g. "FY2024_M_M03") on
 * standard models and the budget period number (e.g. "FY2024.M03") otherwise. A figure asked for a
 * period adds up the keys up to and including that period; asked without a period it adds up every
 * key held. The periods that count come from the control setting: its setting type gives the range
 * (month, quarter, half year, year, or the year so far for the accumulated types), its period type
 * the granularity of the period members.
 */
public class BudgetBalance implements IBudgetBalance, Serializable {

    private static final long serialVersionUID = -1528863042416330950L;

    /**
     * Keys in values under which the member maps are kept; toMap turns them into maps of dimension
     * number to member number.
     */
    private static final String BUDGET_MEMBER = "BUDGET_MEMBER";
    private static final String ACTUAL_MEMBER = "ACTUAL_MEMBER";
    private static final String REQ_MEMBER = "REQ_MEMBER";

    /**
     * Plain values of the line, by name; subclasses keep their own values here too.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    private BizModel bizModel;
    private BizOrgUnit orgUnitObjBudget;
    private BizOrgUnit orgUnitObjActual;
    private BizOrgUnit reqOrgUnitObj;
    private DynamicObject accountObjBudget;
    private DynamicObject accountObjActual;
    private DynamicObject reqAccountObj;
    private BgControlSetting setting;
    private BgControlScheme controlScheme;

    /**
     * Dimension number -> mapping data for that dimension; hasMappingData turns true once any
     * entry is set, even an empty one.
     */
    private final Map<String, Map<String, String>> mappingData = new HashMap<>();
    /**
     * Dimension number -> the bill property read for it.
     */
    private final Map<String, String> props = new HashMap<>();
    /**
     * Dimension numbers recorded as having no member on the line.
     */
    private final Set<String> noneMembers = new HashSet<>();
    /**
     * Period key -> budget value; getBudget sums it together with extBgData.
     */
    private final Map<String, BigDecimal> budgetValues = new HashMap<>();
    /**
     * Change type number -> (period key -> amount). getOccupation, getExecute and getActualChanges
     * each read one inner map, while getActual adds them all.
     */
    private final Map<String, Map<String, BigDecimal>> actualValues = new HashMap<>();
    private final Map<String, BigDecimal> budgetOccupationValues = new HashMap<>();
    private final Map<String, BigDecimal> adjustCheckBudgetOccupationValues = new HashMap<>();
    /**
     * BgData of the other rules of the group. These four maps are summed by value whatever their
     * keys, using each BgData's own period key.
     */
    private final Map<String, BgData> extBgData = new HashMap<>();
    private final Map<String, BgData> extBgOcData = new HashMap<>();
    private final Map<String, BgData> extAcData = new HashMap<>();
    private final Map<String, BgData> extAdjustCheckBgOcData = new HashMap<>();
    private final List<BgControlSetting> actParentGroupSetting = new ArrayList<>();
    private Map<Integer, List<BgControlSetting>> groupRuleMap = new HashMap<>();
    /**
     * Built lazily on the first getHasActualPeriods call and kept after that.
     */
    private Set<String> hasActualPeriods = null;

    // ---------------- value store ----------------

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = values.get(name);
        // A stored BigDecimal or null comes back as is; anything else goes through its text, so an
        // Integer 5 becomes 5 and non-numeric text throws NumberFormatException.
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = values.get(name);
        // A Boolean is used directly; other values are parsed from their text, so only text equal
        // to true, ignoring case, counts, and a missing value is false.
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    // ---------------- bill ----------------

    @Override
    public void setQueryBudget(boolean isQueryBudget) {
        set("isQueryBudget", isQueryBudget);
    }

    /** Whether the line's budget is read: true unless a member of the line was found missing. */
    @Override
    public boolean isQueryBudget() {
        // Tests for the key rather than the value, so a line on which setQueryBudget was never
        // called is queried.
        return !values.containsKey("isQueryBudget") || getBoolean("isQueryBudget");
    }

    @Override
    public void setBizId(String bizId) {
        set("bizId", bizId);
    }

    @Override
    public String getBizId() {
        return getString("bizId");
    }

    @Override
    public void setRefBizId(String refBizId) {
        set("refBizId", refBizId);
    }

    @Override
    public String getRefBizId() {
        return getString("refBizId");
    }

    @Override
    public void setBizNumber(String bizNumber) {
        set("bizNumber", bizNumber);
    }

    @Override
    public String getBizNumber() {
        return getString("bizNumber");
    }

    @Override
    public void setBizModel(BizModel bizModel) {
        this.bizModel = bizModel;
    }

    @Override
    public BizModel getBizModel() {
        return bizModel;
    }

    @Override
    public void setBizTime(Date bizTime) {
        set("bizTime", bizTime);
    }

    @Override
    public Date getBizTime() {
        return (Date) get("bizTime");
    }

    @Override
    public Long getEntryId() {
        return (Long) get("entryId");
    }

    @Override
    public void setEntryId(Long entryId) {
        set("entryId", entryId);
    }

    @Override
    public Integer getEntrySeq() {
        return (Integer) get("entrySeq");
    }

    @Override
    public void setEntrySeq(Integer entrySeq) {
        set("entrySeq", entrySeq);
    }

    // ---------------- organization and account ----------------

    @Override
    public void setOrgUnitObj(boolean isBudget, BizOrgUnit orgUnitObj) {
        if (isBudget) {
            this.orgUnitObjBudget = orgUnitObj;
        } else {
            this.orgUnitObjActual = orgUnitObj;
        }
    }

    @Override
    public BizOrgUnit getOrgUnitObj(boolean isBudget) {
        return isBudget ? orgUnitObjBudget : orgUnitObjActual;
    }

    @Override
    public void setReqOrgUnitObj(BizOrgUnit reqOrgUnitObj) {
        this.reqOrgUnitObj = reqOrgUnitObj;
    }

    @Override
    public BizOrgUnit getReqOrgUnitObj() {
        return reqOrgUnitObj;
    }

    @Override
    public void setAccountObj(boolean isBudget, DynamicObject accountObj) {
        if (isBudget) {
            this.accountObjBudget = accountObj;
        } else {
            this.accountObjActual = accountObj;
        }
    }

    @Override
    public DynamicObject getAccountObj(boolean isBudget) {
        return isBudget ? accountObjBudget : accountObjActual;
    }

    @Override
    public void setReqAccountObj(DynamicObject reqAccountObj) {
        this.reqAccountObj = reqAccountObj;
    }

    @Override
    public DynamicObject getReqAccountObj() {
        return reqAccountObj;
    }

    // ---------------- members ----------------

    @SuppressWarnings("unchecked")
    private Map<String, Member> getMemberMap(String propertyName) {
        // Creates and stores the map on first read, so even a getter leaves an empty map under the
        // key; dimensions keep their insertion order.
        return (Map<String, Member>) values.computeIfAbsent(propertyName, k -> new LinkedHashMap<String, Member>());
    }

    /**
     * Keeps the member under its dimension number in the budget or actual member map.
     */
    protected void setMember(String propertyName, Member member) {
        // A member with no dimension cannot be keyed and is dropped without notice.
        if (member == null || member.getDimension() == null) {
            return;
        }
        getMemberMap(propertyName).put(member.getDimension().getNumber(), member);
    }

    private void setMember(boolean isBudget, String dimensionNumber, Member member) {
        if (member == null) {
            return;
        }
        // Fills in a missing dimension from the model by the given number; this sets the dimension
        // on the member object that was passed in.
        if (member.getDimension() == null && bizModel != null && bizModel.getDimensionMap() != null) {
            member.setDimension(bizModel.getDimensionMap().get(dimensionNumber));
        }
        if (member.getDimension() != null) {
            setMember(isBudget ? BUDGET_MEMBER : ACTUAL_MEMBER, member);
        } else {
            // When even the model has no such dimension, the member is still kept, under the given
            // number.
            getMemberMap(isBudget ? BUDGET_MEMBER : ACTUAL_MEMBER).put(dimensionNumber, member);
        }
    }

    @Override
    public void setMember(boolean isBudget, Member member) {
        // Unlike setOrgUnit and setAccount, this form has no fallback number, so a member without
        // a dimension is dropped.
        setMember(isBudget ? BUDGET_MEMBER : ACTUAL_MEMBER, member);
    }

    @Override
    public Member getMember(boolean isBudget, String dimensionNumber) {
        // Reading a side creates its empty member map when none exists yet.
        return getMemberMap(isBudget ? BUDGET_MEMBER : ACTUAL_MEMBER).get(dimensionNumber);
    }

    @Override
    public void setOrgUnit(boolean isBudget, Member orgUnit) {
        setMember(isBudget, SysDimensionEnum.Entity.getNumber(), orgUnit);
    }

    @Override
    public Member getOrgUnit(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Entity.getNumber());
    }

    @Override
    public void setAccount(boolean isBudget, Member account) {
        setMember(isBudget, SysDimensionEnum.Account.getNumber(), account);
    }

    @Override
    public Member getAccount(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Account.getNumber());
    }

    @Override
    public void setReqMember(Member member) {
        // Requesting-side members without a dimension are ignored.
        if (member != null && member.getDimension() != null) {
            getMemberMap(REQ_MEMBER).put(member.getDimension().getNumber(), member);
        }
    }

    @Override
    public Member getReqMember(String dimensionNumber) {
        return getMemberMap(REQ_MEMBER).get(dimensionNumber);
    }

    @Override
    public Member getYear(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Year.getNumber());
    }

    @Override
    public Member getPeriod(boolean isBudget) {
        // Standard models keep the period in Period, the others in BudgetPeriod.
        Member period = getMember(isBudget, SysDimensionEnum.Period.getNumber());
        return period != null ? period : getMember(isBudget, SysDimensionEnum.BudgetPeriod.getNumber());
    }

    @Override
    public Member getCurrency(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Currency.getNumber());
    }

    @Override
    public Member getChangeType(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.ChangeType.getNumber());
    }

    @Override
    public Member getScenario(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Scenario.getNumber());
    }

    @Override
    public Member getVersion(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Version.getNumber());
    }

    @Override
    public Member getAuditTrail(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.AuditTrail.getNumber());
    }

    @Override
    public Member getMetric(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Metric.getNumber());
    }

    @Override
    public void setMappingData(String dimensionNumber, Map<String, String> mapping) {
        mappingData.put(dimensionNumber, mapping);
    }

    @Override
    public Map<String, String> getMappingData(String dimensionNumber) {
        return mappingData.get(dimensionNumber);
    }

    @Override
    public boolean hasMappingData() {
        return !mappingData.isEmpty();
    }

    @Override
    public void setProp(String dimensionNumber, String prop) {
        props.put(dimensionNumber, prop);
    }

    @Override
    public String getProp(String dimensionNumber) {
        return props.get(dimensionNumber);
    }

    @Override
    public void setHasNoneMember(String dimensionNumber) {
        noneMembers.add(dimensionNumber);
    }

    @Override
    public boolean hasNoneMember(String dimensionNumber) {
        return noneMembers.contains(dimensionNumber);
    }

    // ---------------- setting and periods ----------------

    @Override
    public void setSetting(BgControlSetting setting) {
        this.setting = setting;
    }

    @Override
    public BgControlSetting getSetting() {
        return setting;
    }

    @Override
    public List<BgControlSetting> getActParentGroupSetting() {
        return actParentGroupSetting;
    }

    @Override
    public Map<Integer, List<BgControlSetting>> getGroupRuleMap() {
        return groupRuleMap;
    }

    @Override
    public void setGroupRuleMap(Map<Integer, List<BgControlSetting>> groupRuleMap) {
        // A null map is swapped for an empty one, so getGroupRuleMap never returns null.
        this.groupRuleMap = groupRuleMap == null ? new HashMap<>() : groupRuleMap;
    }

    @Override
    public BgControlScheme getControlScheme() {
        return controlScheme;
    }

    @Override
    public void setControlScheme(BgControlScheme controlScheme) {
        this.controlScheme = controlScheme;
    }

    /**
     * Accumulated control (月累计/季累计): the budget counts from the start of the year.
     */
    @Override
    public boolean isAddup() {
        // Only the two accumulated types count here; when true, getBgPeriod widens the range back
        // to month 1 and getAcPeriod to the whole year.
        return setting != null && (BgControlSettingTypeEnum.MONTH_ADDUP == setting.getSettingType()
                || BgControlSettingTypeEnum.QUARTER_ADDUP == setting.getSettingType());
    }

    @Override
    public boolean isMonthAddUp() {
        return setting != null && BgControlSettingTypeEnum.MONTH_ADDUP == setting.getSettingType();
    }

    /**
     * 预算的期间范围: [year, period, leaf] tuples whose budget counts for this line (leaf "true" for a
     * month, "false" for a quarter, half year or year, which sum up their months).
     */
    @Override
    public List<List<String>> getBgPeriod() {
        // Worked example for QUARTER_ADDUP with business month 5: getRange gives months 4 to 6 and
        // the accumulation widens this to 1 to 6. With a monthly period type that yields months 1
        // through 6 as leaf tuples; with a quarterly one, quarters 1 and 2.
        int month = getCurrentMonth();
        int[] range = getRange(month);
        if (isAddup()) {
            range = new int[]{1, range[1]};
        }
        return getPeriods(range[0], range[1]);
    }

    /**
     * 实际发生的期间范围: as the budget range, but the whole year for accumulated control, so that
     * later periods that hold data are seen too.
     */
    @Override
    public List<List<String>> getAcPeriod() {
        // For accumulated types every period of the year is returned, whatever the business month.
        if (isAddup()) {
            return getPeriods(1, 12);
        }
        int[] range = getRange(getCurrentMonth());
        return getPeriods(range[0], range[1]);
    }

    /**
     * The months [first, last] the setting type covers around the given month.
     */
    private int[] getRange(int month) {
        // Month, month-accumulated and a missing setting all fall to the single business month;
        // month-accumulated is widened later by getBgPeriod. Example: the quarter type with month
        // 8 gives (8-1)/3 = 2, so months 7 to 9; the half-year type with month 8 gives 7 to 12.
        BgControlSettingTypeEnum type = setting == null ? null : setting.getSettingType();
        if (type == BgControlSettingTypeEnum.QUARTER || type == BgControlSettingTypeEnum.QUARTER_ADDUP) {
            int quarter = (month - 1) / 3;
            return new int[]{quarter * 3 + 1, quarter * 3 + 3};
        } else if (type == BgControlSettingTypeEnum.HALFYEAR) {
            return month <= 6 ? new int[]{1, 6} : new int[]{7, 12};
        } else if (type == BgControlSettingTypeEnum.YEAR) {
            return new int[]{1, 12};
        }
        return new int[]{month, month};
    }

    /**
     * The period members, at the granularity of the setting's period type, that overlap the months
     * [first, last].
     */
    private List<List<String>> getPeriods(int first, int last) {
        List<List<String>> periods = new ArrayList<>(12);
        int year = getCurrentYear();
        String yearNumber = getYearNumber(year);
        boolean isEb = isEbModel();
        // A missing setting or period type counts as monthly.
        BgControlPeriodTypeEnum periodType = setting == null ? BgControlPeriodTypeEnum.MONTH : setting.getPeriodType();
        if (periodType == null) {
            periodType = BgControlPeriodTypeEnum.MONTH;
        }
        // A yearly period type gives one non-leaf year tuple and ignores first and last.
        if (periodType == BgControlPeriodTypeEnum.YEAR) {
            periods.add(tuple(yearNumber, BgPeriodUtils.getPeriodYear(year), false));
            return periods;
        }
        // Block size in months: 3 for quarters, 6 for half years, otherwise 1, so the loop runs
        // over 4, 2 or 12 blocks.
        int size = periodType == BgControlPeriodTypeEnum.QUARTER ? 3 : periodType == BgControlPeriodTypeEnum.HALFYEAR ? 6 : 1;
        for (int index = 1; index <= 12 / size; index++) {
            int from = (index - 1) * size + 1;
            int to = index * size;
            // A block is kept when it overlaps the range at all. Example: quarterly blocks with
            // range 5 to 5 keep only block 2 (months 4 to 6); with range 1 to 6 they keep blocks 1
            // and 2.
            if (to < first || from > last) {
                continue;
            }
            String period;
            if (size == 3) {
                // Standard models build the period number from the index alone; the others pass
                // the calendar year as well.
                period = isEb ? BgPeriodUtils.getPeriodQuarter(index) : BgPeriodUtils.getBgPeriodQuarter(year, index);
            } else if (size == 6) {
                // For non-standard models the half-year helper receives the index times two, so 2
                // for the first block and 4 for the second.
                period = isEb ? BgPeriodUtils.getPeriodHalfYear(index) : BgPeriodUtils.getBgPeriodHalfYear(year, index * 2);
            } else {
                period = isEb ? BgPeriodUtils.getPeriodMonth(index) : BgPeriodUtils.getBgPeriodMonth(year, index);
            }
            // Only month blocks are leaves.
            periods.add(tuple(yearNumber, period, size == 1));
        }
        return periods;
    }

    /**
     * The leaf flag travels as the text true or false.
     */
    private List<String> tuple(String year, String period, boolean leaf) {
        List<String> tuple = new ArrayList<>(3);
        tuple.add(year);
        tuple.add(period);
        tuple.add(String.valueOf(leaf));
        return tuple;
    }

    private boolean isEbModel() {
        // Once a model is set, its own flag decides; before that, the stored ebByModel value is
        // used.
        return bizModel != null ? bizModel.isEBByModel() : isEbByModel();
    }

    private Calendar getCalendar() {
        // Without a stored business time, the time is derived by BgPeriodUtils.parseBizTime from
        // this line; a fresh calendar in the default time zone is built on every call.
        Date time = getBizTime();
        if (time == null) {
            time = BgPeriodUtils.parseBizTime(this);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        return calendar;
    }

    private int getCurrentMonth() {
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12.
        return getCalendar().get(Calendar.MONTH) + 1;
    }

    private int getCurrentYear() {
        return getCalendar().get(Calendar.YEAR);
    }

    private String getYearNumber(int year) {
        // On standard models the budget-side year member's number is preferred; otherwise, or when
        // that member is missing, the number comes from the calendar year.
        if (isEbModel()) {
            Member yearMember = getYear(true);
            if (yearMember != null && yearMember.getNumber() != null) {
                return yearMember.getNumber();
            }
        }
        return BgPeriodUtils.getPeriodYear(year);
    }

    /**
     * The period key of the line's own period: "year_period" on standard models, the budget period
     * number otherwise; null while the members are missing.
     */
    public String getFullPeriodNumber(boolean isBudget) {
        // Standard models join the year and period numbers with an underscore; the others take the
        // budget period number alone.
        if (isEbModel()) {
            Member year = getYear(isBudget);
            Member period = getMember(isBudget, SysDimensionEnum.Period.getNumber());
            if (year == null || period == null) {
                return null;
            }
            return year.getNumber() + "_" + period.getNumber();
        }
        Member budgetPeriod = getMember(isBudget, SysDimensionEnum.BudgetPeriod.getNumber());
        return budgetPeriod == null ? null : budgetPeriod.getNumber();
    }

    /**
     * The periods a calculation goes over: the line's own period, and those added by calcHasPeriods.
     */
    @Override
    public Set<String> getHasActualPeriods() {
        // The actual side is tried first, then the budget side, and the TreeSet keeps the keys
        // sorted. Once built, the set is not refreshed when members change, and callers may add to
        // the set returned.
        if (hasActualPeriods == null) {
            hasActualPeriods = new TreeSet<>();
            String current = getFullPeriodNumber(false);
            if (current == null) {
                current = getFullPeriodNumber(true);
            }
            if (current != null) {
                hasActualPeriods.add(current);
            }
        }
        return hasActualPeriods;
    }

    // ---------------- figures ----------------

    private static BigDecimal sum(Map<String, BigDecimal> values, String period) {
        // The cut-off is a plain string comparison, so keys must sort in period order. Example:
        // keys P1, P2 and P3 holding 10, 20 and 30 give 30 with period P2, and 60 with a null
        // period. Null values are skipped.
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> entry : values.entrySet()) {
            if (entry.getValue() != null && (period == null || entry.getKey().compareTo(period) <= 0)) {
                total = total.add(entry.getValue());
            }
        }
        return total;
    }

    private BigDecimal sumExt(Map<String, BgData> datas, String period) {
        BigDecimal total = BigDecimal.ZERO;
        for (BgData data : datas.values()) {
            // Null entries, entries flagged as ignored and entries without a value add nothing.
            if (data == null || data.isIgnore() || data.getValue() == null) {
                continue;
            }
            // Each BgData supplies its own period key, in the form that matches the model type,
            // for the same cut-off.
            if (period == null || data.getPeriodKey(isEbModel()).compareTo(period) <= 0) {
                total = total.add(data.getValue());
            }
        }
        return total;
    }

    @Override
    public Map<String, BigDecimal> getBudgetValues() {
        return budgetValues;
    }

    @Override
    public Map<String, Map<String, BigDecimal>> getActualValues() {
        return actualValues;
    }

    @Override
    public Map<String, BigDecimal> getBudgetOccupationValues() {
        return budgetOccupationValues;
    }

    @Override
    public Map<String, BigDecimal> getAdjustCheckBudgetOccupationValues() {
        return adjustCheckBudgetOccupationValues;
    }

    @Override
    public Map<String, BgData> getExtBgData() {
        return extBgData;
    }

    @Override
    public Map<String, BgData> getExtBgOcData() {
        return extBgOcData;
    }

    @Override
    public Map<String, BgData> getExtAcData() {
        return extAcData;
    }

    @Override
    public Map<String, BgData> getExtAdjustCheckBgOcData() {
        return extAdjustCheckBgOcData;
    }

    /**
     * Budget of the line and of the other rules of its group, up to the period (null: all).
     */
    public BigDecimal getBudget(String period) {
        // Own budget up to the period plus the group's BgData budget; getRealBudget below leaves
        // out both the cut-off and the group.
        return sum(budgetValues, period).add(sumExt(extBgData, period));
    }

    @Override
    public BigDecimal getBudget() {
        return getBudget(null);
    }

    /**
     * The line's own budget, without the group's.
     */
    @Override
    public BigDecimal getRealBudget() {
        return sum(budgetValues, null);
    }

    public BigDecimal getBudgetOccupation(String period) {
        // Same pattern as the budget: own budget occupation up to the period plus the group's
        // BgData occupation.
        return sum(budgetOccupationValues, period).add(sumExt(extBgOcData, period));
    }

    @Override
    public BigDecimal getBudgetOccupation() {
        return getBudgetOccupation(null);
    }

    /**
     * Occupation, execution and actual changes, up to the period (null: all).
     */
    public BigDecimal getActual(String period) {
        // Adds every change type's map, then the group's actual BgData, all cut off at the same
        // period.
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, BigDecimal> values : actualValues.values()) {
            total = total.add(sum(values, period));
        }
        return total.add(sumExt(extAcData, period));
    }

    @Override
    public BigDecimal getActual() {
        return getActual(null);
    }

    private BigDecimal getActual(String changeType, String period) {
        // A change type with no map counts as zero, and the group's BgData is not included here,
        // unlike getActual.
        Map<String, BigDecimal> values = actualValues.get(changeType);
        return values == null ? BigDecimal.ZERO : sum(values, period);
    }

    @Override
    public BigDecimal getOccupation() {
        return getActual("Occupation", null);
    }

    @Override
    public BigDecimal getExecute() {
        return getActual("Execute", null);
    }

    @Override
    public BigDecimal getActualChanges() {
        return getActual("ActualChanges", null);
    }

    public BigDecimal getAdjustCheckBudgetOccupation(String period) {
        // Submitted-adjustment occupation follows the same pattern: own values up to the period
        // plus the group's BgData of that kind.
        return sum(adjustCheckBudgetOccupationValues, period).add(sumExt(extAdjustCheckBgOcData, period));
    }

    @Override
    public BigDecimal getAdjustCheckBudgetOccupation() {
        return getAdjustCheckBudgetOccupation(null);
    }

    /**
     * The occupation an adjustment check counts: the actual occupation and the budget occupation
     * of the submitted adjustments.
     */
    @Override
    public BigDecimal getAdjustCheckOccupation() {
        // Both parts are taken over all periods, with no cut-off.
        return getOccupation().add(getAdjustCheckBudgetOccupation());
    }

    // ---------------- amounts ----------------

    @Override
    public void setAmount(BigDecimal amount) {
        set("amount", amount);
    }

    @Override
    public BigDecimal getAmount() {
        // Amount, balance and the two adjustment-check amounts default to zero when unset, whereas
        // occAmount, exeAmount, addBalance and adjustCheckBudget may come back null.
        BigDecimal amount = getBigDecimal("amount");
        return amount == null ? BigDecimal.ZERO : amount;
    }

    @Override
    public void setOccAmount(BigDecimal occAmount) {
        set("occAmount", occAmount);
    }

    @Override
    public BigDecimal getOccAmount() {
        return getBigDecimal("occAmount");
    }

    @Override
    public void setExeAmount(BigDecimal exeAmount) {
        set("exeAmount", exeAmount);
    }

    @Override
    public BigDecimal getExeAmount() {
        return getBigDecimal("exeAmount");
    }

    @Override
    public void setBalance(BigDecimal balance) {
        set("balance", balance);
    }

    @Override
    public BigDecimal getBalance() {
        BigDecimal balance = getBigDecimal("balance");
        return balance == null ? BigDecimal.ZERO : balance;
    }

    @Override
    public void setAddBalance(BigDecimal addBalance) {
        set("addBalance", addBalance);
    }

    @Override
    public BigDecimal getAddBalance() {
        return getBigDecimal("addBalance");
    }

    @Override
    public void setAdjustCheckBeyond(boolean adjustCheckBeyond) {
        set("adjustCheckBeyond", adjustCheckBeyond);
    }

    @Override
    public boolean getAdjustCheckBeyond() {
        return getBoolean("adjustCheckBeyond");
    }

    @Override
    public void setAdjustCheckFlag(boolean adjustCheckFlag) {
        set("adjustCheckFlag", adjustCheckFlag);
    }

    @Override
    public boolean getAdjustCheckFlag() {
        return getBoolean("adjustCheckFlag");
    }

    @Override
    public void setAdjustCheckBalance(BigDecimal adjustCheckBalance) {
        set("adjustCheckBalance", adjustCheckBalance);
    }

    @Override
    public BigDecimal getAdjustCheckBalance() {
        BigDecimal value = getBigDecimal("adjustCheckBalance");
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public void setAdjustCheckBudget(BigDecimal adjustCheckBudget) {
        set("adjustCheckBudget", adjustCheckBudget);
    }

    @Override
    public BigDecimal getAdjustCheckBudget() {
        return getBigDecimal("adjustCheckBudget");
    }

    @Override
    public void setAdjustCheckAmount(BigDecimal adjustCheckAmount) {
        set("adjustCheckAmount", adjustCheckAmount);
    }

    @Override
    public BigDecimal getAdjustCheckAmount() {
        BigDecimal value = getBigDecimal("adjustCheckAmount");
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public void setAdjustCheckNoDefaultSetting(boolean noDefaultSetting) {
        set("adjustCheckNoDefaultSetting", noDefaultSetting);
    }

    @Override
    public boolean getAdjustCheckNoDefaultSetting() {
        return getBoolean("adjustCheckNoDefaultSetting");
    }

    @Override
    public void setAdjustCheckTotalFlag(boolean adjustCheckTotalFlag) {
        set("adjustCheckTotalFlag", adjustCheckTotalFlag);
    }

    @Override
    public boolean getAdjustCheckTotalFlag() {
        return getBoolean("adjustCheckTotalFlag");
    }

    @Override
    public void setEbByModel(boolean ebByModel) {
        set("ebByModel", ebByModel);
    }

    @Override
    public boolean isEbByModel() {
        return getBoolean("ebByModel");
    }

    @Override
    public boolean isCheckPermission() {
        return getBoolean("checkPermission");
    }

    @Override
    public void setCheckPermission(boolean checkPermission) {
        set("checkPermission", checkPermission);
    }

    @Override
    public void setQueryBalanceAndBudOccFlag(boolean flag) {
        set("queryBalanceAndBudOccFlag", flag);
    }

    @Override
    public boolean getQueryBalanceAndBudOccFlag() {
        return getBoolean("queryBalanceAndBudOccFlag");
    }

    @Override
    public boolean isOccMatch() {
        return getBoolean("occMatch");
    }

    @Override
    public void setOccMatch(boolean occMatch) {
        set("occMatch", occMatch);
    }

    @Override
    public boolean isExeMatch() {
        return getBoolean("exeMatch");
    }

    @Override
    public void setExeMatch(boolean exeMatch) {
        set("exeMatch", exeMatch);
    }

    @Override
    public void setNeedLog(boolean needLog) {
        set("needLog", needLog);
    }

    @Override
    public boolean isNeedLog() {
        return getBoolean("needLog");
    }

    // ---------------- keys ----------------

    @Override
    public String getMemberKey(boolean hasBudget, Collection<Dimension> dimensions) {
        // Delegates with the line itself; the third flag stays false in both forms, so only
        // ignPeriod varies between them.
        return BgControlUtils.getMemberKey(this, hasBudget, false, false, dimensions);
    }

    /**
     * Same as above, with the period left out when ignPeriod is set (the key records are grouped
     * by).
     */
    @Override
    public String getMemberKey(boolean hasBudget, boolean ignPeriod, Collection<Dimension> dimensions) {
        return BgControlUtils.getMemberKey(this, hasBudget, false, ignPeriod, dimensions);
    }

    /** The key of the line's own members (no rule's account: the callers pass a grouped rule to the form below). */
    @Override
    public String getBgDataKey(Collection<Dimension> dimensions, IControlParam controlParam) {
        return getBgDataKey(dimensions, null, controlParam, null, null);
    }

    @Override
    public String getBgDataKey(Collection<Dimension> dimensions, BgControlSetting setting, IControlParam controlParam,
                               Map<Long, List<kd.epm.eb.common.cache.impl.Member>> oboMemberMap, List<Long> oboDims) {
        // Budget-side key (true), with the dimensions that BgDataUtils marks as ignored handed to
        // BgControlUtils; the actual-side form below differs only in passing false.
        return BgControlUtils.getMemberKey(this, true, dimensions, BgDataUtils.getIgnDimNumbers(), setting, controlParam, oboMemberMap, oboDims);
    }

    /** The key of the line's own members (no rule's account: the callers pass a grouped rule to the form below). */
    @Override
    public String getAcDataKey(Collection<Dimension> dimensions, IControlParam controlParam) {
        return getAcDataKey(dimensions, null, controlParam, null, null);
    }

    @Override
    public String getAcDataKey(Collection<Dimension> dimensions, BgControlSetting setting, IControlParam controlParam,
                               Map<Long, List<kd.epm.eb.common.cache.impl.Member>> oboMemberMap, List<Long> oboDims) {
        return BgControlUtils.getMemberKey(this, false, dimensions, BgDataUtils.getIgnDimNumbers(), setting, controlParam, oboMemberMap, oboDims);
    }

    @Override
    public String getCtrlKey() {
        // Needs the model set, since it reads the model's dimensions; getCtrlKeyByOcc differs only
        // in its last flag, which is true.
        return BgControlUtils.getCtrlKey(this, true, getBizModel().getDimensions(), false);
    }

    @Override
    public String getCtrlKeyByOcc() {
        return BgControlUtils.getCtrlKey(this, true, getBizModel().getDimensions(), true);
    }

    /**
     * Plain view of the line for logs and callers: its values, the member numbers of both sides by
     * dimension, and the figures.
     */
    @Override
    public Map<String, Object> toMap() {
        // Map values that hold Members, such as the member maps, become maps of dimension to
        // member number; a map with no Member in it, such as an empty member map, is copied as is.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() instanceof Map) {
                Map<String, String> numbers = new LinkedHashMap<>();
                for (Map.Entry<?, ?> member : ((Map<?, ?>) entry.getValue()).entrySet()) {
                    if (member.getValue() instanceof Member) {
                        numbers.put(String.valueOf(member.getKey()), ((Member) member.getValue()).getNumber());
                    }
                }
                map.put(entry.getKey(), numbers.isEmpty() ? entry.getValue() : numbers);
            } else {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        // Model and setting ids appear only when set, and the figures are worked out afresh on
        // every call.
        if (bizModel != null) {
            map.put("modelId", bizModel.getId());
        }
        if (setting != null) {
            map.put("settingId", setting.getId());
        }
        map.put("budget", getBudget());
        map.put("budgetOccupation", getBudgetOccupation());
        map.put("occupation", getOccupation());
        map.put("execute", getExecute());
        map.put("actualChanges", getActualChanges());
        map.put("actual", getActual());
        return map;
    }
}
