/*
 * Evaluates one budget-control check: it keeps the check's dimension members, control amount and
 * flags in the inherited property store, works out the remaining balance from budget, actual and
 * occupation figures, and records whether the amount goes beyond budget, raises a warning or fails
 * an adjustment check. The public calc entry point either runs a single pass with a null period
 * or, for accumulated checks, first gathers later periods that carry data and then runs one pass
 * per period, keeping the lowest balance across them. The isFirstPeriod field tells each pass
 * whether to reset results or only tighten them. Member keys used to look up amounts are cached
 * and cleared whenever a member changes.
 */
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.utils.BalanceCheckUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ControlParam extends BudgetBalance implements IControlParam {

    private static final Log log = LogFactory.getLog(ControlParam.class);
    private static final long serialVersionUID = 6188191896411022470L;

    @Override
    protected void setMember(String propertyName, Member member) {
        // Every cached key is built from the members, so a member change must drop them; otherwise
        // later lookups would use a key for the old members.
        super.setMember(propertyName, member);
        budgetKeyTrue =  null;
        budgetKeyFalse =  null;
        actualKey =  null;
    }
    @Override
    public void setPropValueMap(Map<String,Object> propValueMap) {
        set("propValueMap", propValueMap);
    }
    @SuppressWarnings("unchecked")
    @Override
    public Map<String,Object> getPropValueMap() {
        return (Map<String,Object>)get("propValueMap");
    }

    /**
     * 占用单据字段
     * @param applyField
     */
    @Override
    public void setApplyField(String applyField) {
        set("applyField", applyField);
    }

    @Override
    public String getApplyField() {
        return getString("applyField");
    }

    /**
     * 控制类型
     * @param controlType
     */
    @Override
    public void setControlType(ControlTypeEnum controlType) {
        set("controlType", controlType.getNumber());
    }

    @Override
    public ControlTypeEnum getControlType() {
        // The type is stored by its number and mapped back on read, so the getter returns whatever
        // valueOfNumber gives for the stored number.
        return ControlTypeEnum.valueOfNumber(getString("controlType"));
    }

    /**
     * 控制金额
     * @param amend
     */
    @Override
    public void setAmend(BigDecimal amend) {
        set("amend", amend);
    }

    @Override
    public BigDecimal getAmend() {
        return getBigDecimal("amend");
    }

    /**
     * 控制计算
     */
    @Override
    public void calc(Map<String, BigDecimal> mergeAmends, Map<String, BigDecimal> groupAmends,
                     Map<Long, List<kd.epm.eb.common.cache.impl.Member>> oboMemberMap, List<Long> oboDimIds) {
        // Set before any pass so the first pass overwrites balance and flags instead of comparing
        // them with values left from an earlier run.
        isFirstPeriod = true;
        String budOccPeriod = null;
        try{
            // Without accumulation one pass runs with a null period; with accumulation each period
            // collected into getHasActualPeriods gets its own pass.
            if (!isAddup()) {
                calc(mergeAmends,groupAmends,null, oboMemberMap, oboDimIds);
            } else {
                // Periods come first from the merged and grouped amend maps, then from occupation,
                // actual, external and budget data; each helper adds only periods later than the
                // current one.
                calcHasPeriods(BalanceCheckUtils.calcHasPeriodAmends(this,mergeAmends));
                calcHasPeriods(BalanceCheckUtils.calcHasPeriodAmendsGroup(this,groupAmends));
                calcHasPeriods();
                // Only the first iteration runs with isFirstPeriod true; later periods can only
                // lower the stored balance or switch flags on.
                for (String period : this.getHasActualPeriods()) {
                    calc(mergeAmends,groupAmends,period, oboMemberMap, oboDimIds);
                    isFirstPeriod = false;
                }
            }
        } finally {
            // Reset in finally so an exception in the loop does not leave the flag true for a
            // later call.
            isFirstPeriod = false;
        }

        // In model-based mode the occupation period key is the year number and period number
        // joined by an underscore; otherwise it is the period number alone.
        if (getBizModel().isEBByModel()) {
            budOccPeriod = getYear(true).getNumber() + "_" + getPeriod(true).getNumber();
        } else {
            budOccPeriod = getPeriod(true).getNumber();
        }

        BgControlLogUtils.info(log,  isNeedLog(), "budget-control-log :  calc end getBalance() = " + getBalance() + " getMemberKeyByBudget() = " + getMemberKeyByBudget() + " budOccPeriod = " + budOccPeriod);

        // Only for a non-accumulated check is the adjustment occupation of the control's own
        // period taken off the final balance here, because the null-period pass skips that
        // subtraction; for example a balance of 50 with 10 of adjustment occupation becomes 40.
        if (getQueryBalanceAndBudOccFlag() && !isAddup()) {
            BigDecimal adjustCheckBudgetOccupation = getAdjustCheckBudgetOccupation(budOccPeriod);
            if (adjustCheckBudgetOccupation == null) {
                adjustCheckBudgetOccupation = BigDecimal.ZERO;
            }
            setBalance(getBalance().add(adjustCheckBudgetOccupation.negate()));
            BgControlLogUtils.info(log,  isNeedLog(), "budget-control-log :  QueryBalanceAndBudOcc end getBalance() = " + getBalance() + " adjustCheckBudgetOccupation = " + adjustCheckBudgetOccupation + getMemberKeyByBudget() + " budOccPeriod = " + budOccPeriod);
        }
    }

    @Override
    public void calcHasPeriods() {
        Map<String, Map<String, BigDecimal>> actualValues  = this.getActualValues();

        calcHasPeriods(this.getBudgetOccupationValues());

        for(Map<String, BigDecimal> v: actualValues.values()) {
            calcHasPeriods(v);
        }
        // External occupation and actual entries must also fall in an actual period, while
        // external budget data and budget values count only when negative.
        calcHasPeriodsExt(this.getExtBgOcData());
        calcHasPeriodsExt(this.getExtAcData());
        calcHasPeriodsBgData(this.getExtBgData());
        calcHasPeriodsBg(this.getBudgetValues());
    }

    // 预算值为负且期间晚于当前期间时，记入待计算期间
    private void calcHasPeriodsBg(Map<String, BigDecimal> budgetValues) {
        if (budgetValues == null || budgetValues.isEmpty()) {
            return;
        }

        // Periods are compared as strings, so the order is lexicographic and keys must share the
        // format of getFullPeriodNumber(true) for "later" to mean later in time.
        String periodmember  =  getFullPeriodNumber(true);
        String period =null;

        for (Map.Entry<String,BigDecimal> entry : budgetValues.entrySet()) {
            period = entry.getKey();
            BigDecimal value = entry.getValue();

            // Values must be non-null because compareTo is called on them directly.
            if (value.compareTo(BigDecimal.ZERO)<0 && periodmember.compareTo(period)<0) {
                getHasActualPeriods().add(period);
            }
        }
    }
    // 外部预算数据为负且期间晚于当前期间时，记入待计算期间
    private void calcHasPeriodsBgData(Map<String,BgData> extBgData) {
        if (extBgData == null || extBgData.isEmpty()) {
            return;
        }

        String periodmember  =  getFullPeriodNumber(true);
        String period =null;
        BigDecimal value =null;

        for(BgData data: extBgData.values()) {
            // Entries flagged as ignored never add a period.
            if(data.isIgnore()) {
                continue;
            }
            // The key is taken with the same mode flag the caller uses elsewhere, so compared keys
            // share one format.
            period = data.getPeriodKey(getBizModel().isEBByModel());
            value = data.getValue();
            if (value.compareTo(BigDecimal.ZERO)<0 && periodmember.compareTo(period)<0) {
                getHasActualPeriods().add(period);
            }
        }
    }

    // 外部占用/执行数据的期间晚于当前期间且属于执行期间时，记入待计算期间
    private void calcHasPeriodsExt(Map<String,BgData> extData) {
        if (extData == null || extData.isEmpty()) {
            return;
        }

        // Uses the false variant of the full period number, unlike the budget-side helpers.
        String periodmember  =  getFullPeriodNumber(false);

        String period =null;

        for(BgData data: extData.values()) {
            if (data.isIgnore()){
                continue;
            }
            period = data.getPeriodKey(getBizModel().isEBByModel());
            if (periodmember.compareTo(period)<0 && isContainPeriod(getBizModel().isEBByModel(), period)) {
                getHasActualPeriods().add(period);
            }
        }
    }

    /**
     * Used for the amend maps, occupation values and each actual map; a null map or a null current
     * period adds nothing, and a period is added only if it is strictly later and is one of the
     * actual periods.
     */
    private void calcHasPeriods(Map<String, BigDecimal> budgetOccupationValues) {
        String periodmember  =  getFullPeriodNumber(false);

        if (budgetOccupationValues != null && periodmember != null) {
            for(String period : budgetOccupationValues.keySet()) {
                if (periodmember.compareTo(period)<0 && isContainPeriod(getBizModel().isEBByModel(), period)) {
                    this.getHasActualPeriods().add(period);
                }
            }
        }
    }

    /**
     * Each getAcPeriod entry is read as a pair: in model-based mode both parts are joined with an
     * underscore and compared, so ["A","B"] matches "A_B"; otherwise only the second part is
     * compared.
     */
    private Boolean isContainPeriod(Boolean isEb, String period) {
        if (isEb) {
            return getAcPeriod().stream().anyMatch( k -> period.equals(String.join("_", k.get(0), k.get(1))));
        } else {
            return getAcPeriod().stream().anyMatch( k -> period.equals(k.get(1)));
        }
    }

    /**
     * True only during the first pass of a calc run; the per-period pass reads it to choose
     * between resetting and tightening results.
     */
    private boolean isFirstPeriod = false;

    public boolean  isFirstPeriod() {
        return isFirstPeriod;
    }

    /**
     * Per-period pass: missing figures count as zero, and a missing amount is stored as zero
     * before use. The amount checked is picked in order (base or adjustment amount, merged amend
     * by key, merged amend by period-rewritten key, grouped amend), with the last match winning;
     * adjustment checks then negate it.
     */
    public void calc(Map<String, BigDecimal> mergeAmends, Map<String, BigDecimal> groupAmends,
                     String period, Map<Long, List<kd.epm.eb.common.cache.impl.Member>> oboMemberMap, List<Long> oboDimIds) {
        BigDecimal budget = getBudget(period);
        BigDecimal budgetOccupation = getBudgetOccupation(period);
        BigDecimal actual = getActual(period);

        if (budget == null) {
            budget = BigDecimal.ZERO;
        }
        if (budgetOccupation == null) {
            budgetOccupation = BigDecimal.ZERO;
        }
        if (actual == null) {
            actual = BigDecimal.ZERO;
        }

        if (getAmend() == null) {
            setAmend(BigDecimal.ZERO);
        }
        if (getAdjustCheckAmend() == null) {
            setAdjustCheckAmend(BigDecimal.ZERO);
        }
        // When balance and occupation are both queried, this period's adjustment occupation is
        // taken off the occupation here and treated as zero in the adjusted formula below, so it
        // is not counted twice.
        if (getQueryBalanceAndBudOccFlag() && period != null) {
            BigDecimal adjustCheckBudgetOccupation = getAdjustCheckBudgetOccupation(period);
            if (adjustCheckBudgetOccupation == null) {
                adjustCheckBudgetOccupation = BigDecimal.ZERO;
            }
            budgetOccupation = budgetOccupation.subtract(adjustCheckBudgetOccupation);
        }

        BigDecimal _amend;
        if(getAdjustCheckFlag()) {
            _amend =  getAdjustCheckAmend();
        } else {
            _amend =  getAmend();
        }
        String dataKey = getMemberKeyByBudget();

        if(mergeAmends != null && mergeAmends.containsKey(dataKey)) {
            _amend = mergeAmends.get(dataKey) ;
        }

        String periodDimNumber = null;
        if (getBizModel().isEBByModel()) {
            periodDimNumber = SysDimensionEnum.Period.getNumber()+"_";
        } else {
            periodDimNumber = SysDimensionEnum.BudgetPeriod.getNumber() + "_";
        }

        // Replaces the first "<period dimension number>_<current period>" in the key with the
        // period being evaluated so per-period merged amounts are found; adjustment checks skip
        // this lookup.
        if(!getAdjustCheckFlag() && getPeriod(true) != null)
        {
            String _dataKey = dataKey.replaceFirst(periodDimNumber + getPeriod(true).getNumber(), periodDimNumber + period );

            if(mergeAmends != null && mergeAmends.containsKey(_dataKey)) {
                _amend = mergeAmends.get(_dataKey);
            }
        }

        // The group key is matched last, so a grouped amount overrides any merged amount.
        String groupNoKey = getGroupKey(this, oboMemberMap, oboDimIds);
        if(groupAmends != null && groupAmends.containsKey(groupNoKey)) {
            _amend =  groupAmends.get(groupNoKey) ;
        }

        if(getAdjustCheckFlag()) {
            //正负相反
            _amend = _amend.negate();
        }


        //2.控制
        BigDecimal balance = budget.subtract(actual).subtract(budgetOccupation.negate());
        // Balance is budget minus actual plus occupation: budget 100, actual 30 and occupation -20
        // give 50. Only the lowest balance across periods is kept, along with the largest positive
        // excess of amount over balance: amount 80 against 50 stores 30.
        if (isFirstPeriod || getBalance().compareTo(balance) > 0) {
            setBalance(balance);

            // 计算预算剩余最小余额 = 控制金额 - 预算剩余余额
            BigDecimal curBeyondBalance = _amend.subtract(balance);
            if(curBeyondBalance.compareTo(getBeyondBalanceValue()) > 0){
                setBeyondBalanceValue(curBeyondBalance);
            }
        }

        // The first pass starts from true and clears the flag below unless the amount exceeds the
        // balance, so later passes can only switch it on.
        if (isFirstPeriod) {
            setBeyondBudget(true);
        }

        // Exceeded only when the amount is positive and above this period's balance; a zero or
        // negative amount never marks the check as beyond budget.
        if(_amend.compareTo(BigDecimal.ZERO) > 0 && _amend.compareTo(balance) > 0) {
            String periodNumber = getPeriod(true).getNumber();
            BgControlLogUtils.info(log, isNeedLog(), "budget-control-log :  setBeyondBudget _amend = " + _amend + " getBalance() = " + getBalance() + " balance = " + balance + " period = " + period + " periodNumber = " +  periodNumber);
            setBeyondBudget(true);

            // 计算预算剩余最小余额 = 控制金额 - 预算剩余余额
            BigDecimal curBeyondBalance = _amend.subtract(balance);
            if(curBeyondBalance.compareTo(getBeyondBalanceValue()) > 0){
                setBeyondBalanceValue(curBeyondBalance);
            }
        } else {
            if (isFirstPeriod) {
                setBeyondBudget(false);
            }
        }

        if (isFirstPeriod) {
            setBeyondWarning(false);
        }
        // The warning compares the amount with the stored lowest balance, not this period's
        // balance, and needs a setting with isBeyond on.
        if ((getSetting() != null && getSetting().isBeyond())) {
            if(_amend.compareTo(getBalance()) > 0 ) {
                setBeyondWarning(true);
            }
        }

        // 调整校验计算
        if (getAdjustCheckFlag()) {

            // With no default setting the adjustment check is never marked beyond.
            if(getAdjustCheckNoDefaultSetting()) {
                setAdjustCheckBeyond(false);
            } else {

                // A non-negative adjustment amount clears the flag and returns early, skipping the
                // adjusted balance below.
                if(getAdjustCheckAmount().compareTo(BigDecimal.ZERO) >= 0) {
                    setAdjustCheckBeyond(false);
                    return;
                } else {
                    BigDecimal allBudget =getBudget()==null ? BigDecimal.ZERO : getBudget();
                    // The adjusted total budget is written only on the pass for the control's own
                    // period or on the single null-period pass, so other periods do not overwrite
                    // it.
                    if(period != null) {
                        String controlParPeriodNumber = null;
                        if (getBizModel().isEBByModel()) {
                            controlParPeriodNumber = getYear(true).getNumber() + "_" + getPeriod(true).getNumber();
                        } else {
                            controlParPeriodNumber = getPeriod(true).getNumber();
                        }
                        if(period.equals(controlParPeriodNumber)) {
                            setAdjustCheckBudget(allBudget.subtract(_amend));
                        }
                    } else {
                        setAdjustCheckBudget(allBudget.subtract(_amend));
                    }
                    BgControlLogUtils.info(log, isNeedLog(), "budget-control-log :  setAdjustCheckBudget _amend = " + _amend + " getBudget() = " + allBudget + " getBudget(period) = " + getBudget(period) + " getAdjustCheckBudget() = " + getAdjustCheckBudget() + " period = " + period);
                }

                BigDecimal adjustCheckBudgetOccupation = getAdjustCheckBudgetOccupation(period);

                // Treated as zero when the query flag has already taken it off the occupation
                // above.
                if (adjustCheckBudgetOccupation ==  null || (getQueryBalanceAndBudOccFlag() && period != null)) {
                    adjustCheckBudgetOccupation =  BigDecimal.ZERO;
                }

                BigDecimal adjustCheckBudget = budget.subtract(_amend);

                // Adjusted balance = budget - amount - actual + occupation - adjustment
                // occupation; budget 100, amount 40, actual 30, occupation -20 and no adjustment
                // occupation give 10.
                BigDecimal adjustCheckBalance = adjustCheckBudget.subtract(actual).subtract(budgetOccupation.negate()).add(adjustCheckBudgetOccupation.negate());

                BgControlLogUtils.info(log, isNeedLog(), "budget-control-log :  adjustCheckBalanceCalc _amend = " +  _amend + " budget = " +  budget + " adjustCheckBudget = " +  adjustCheckBudget + " actual = " + actual + " budgetOccupation = " + budgetOccupation.negate() + " adjustCheckBudgetOccupation = " + adjustCheckBudgetOccupation.negate() + " adjustCheckBalance = " +  adjustCheckBalance + " period = " + period + " dataKey " + dataKey);

                // Keeps the lowest adjusted balance, reset on the first pass like the plain
                // balance.
                if (isFirstPeriod || getAdjustCheckBalance().compareTo(adjustCheckBalance) > 0) {
                    setAdjustCheckBalance(adjustCheckBalance);
                }

                if (isFirstPeriod) {
                    setAdjustCheckBeyond(true);
                }

                // The first pass clears the flag when the adjusted balance is non-negative; any
                // later negative period sets it again, so one negative period fails the check.
                if (adjustCheckBalance.compareTo(BigDecimal.ZERO) >= 0 ) {
                    if (isFirstPeriod) {
                        setAdjustCheckBeyond(false);
                    }
                }
                else {
                    BgControlLogUtils.info(log,  isNeedLog(), "budget-control-log :  setAdjustCheckBeyond _amend = " +  _amend  + " getAdjustCheckBalance() = " +  getAdjustCheckBalance() + " adjustCheckBalance = " +  adjustCheckBalance + " period = " + period);

                    setAdjustCheckBeyond(true);
                }
            }
        }
    }
    @Override
    public void setBeyondBudget(boolean isBeyondBudget) {
        set("isBeyondBudget", isBeyondBudget);
    }

    @Override
    public boolean isBeyondBudget() {
        return getBoolean("isBeyondBudget");
    }

    @Override
    public void setFreeType(boolean isFreeType) {
        set("isFreeType", isFreeType);
    }

    @Override
    public boolean isFreeType() {
        return getBoolean("isFreeType");
    }

    /**
     * Held in a plain field rather than in the property store used by the other flags.
     */
    private boolean isWriteOffs = false;

    @Override
    public void setBeyondWarning(boolean isBeyondWarning) {
        set("isBeyondWarning", isBeyondWarning);
    }

    @Override
    public boolean isBeyondWarning() {
        return getBoolean("isBeyondWarning");
    }

    @Override
    public void setWriteOffs(boolean isWriteOffs) {
        this.isWriteOffs = isWriteOffs;
    }

    @Override
    public boolean isWriteOffs() {
        return this.isWriteOffs;
    }

    private String budgetKeyTrue =  null;
    private String budgetKeyFalse =  null;

    /**
     * One cached key per ignChangeType value; the no-argument overload shares the false slot.
     */
    @Override
    public String getMemberKeyByBudget(boolean ignChangeType) {
        if (ignChangeType) {
            if (budgetKeyTrue == null) {
                budgetKeyTrue = BgControlUtils.getMemberKey(this, true,  ignChangeType, false, getBizModel().getDimensions());
            }
            return budgetKeyTrue;
        } else {
            if (budgetKeyFalse == null) {
                budgetKeyFalse = BgControlUtils.getMemberKey(this, true,  ignChangeType, false, getBizModel().getDimensions());
            }
            return budgetKeyFalse;
        }
    }

    @Override
    public String getMemberKeyByBudget() {
        if (budgetKeyFalse == null) {
            budgetKeyFalse = BgControlUtils.getMemberKey(this, true,  false, false, getBizModel().getDimensions());
        }
        return budgetKeyFalse;
    }

    /**
     * Computed once, so the members map passed on later calls is ignored; the check's own budget
     * key is removed, leaving only the other keys.
     */
    private Set<String> parentMemberkeyByBudget = null;
    @Override
    public Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> members) {
        if (parentMemberkeyByBudget == null) {
            parentMemberkeyByBudget = BgControlUtils.getParentMemberKey(this, true,  false, false, getBizModel().getDimensions(), members);
            parentMemberkeyByBudget.remove(getMemberKeyByBudget());
        }
        return parentMemberkeyByBudget;
    }

    private String actualKey =  null;

    @Override
    public String getMemberKeyByActual() {
        // Builds the key with the actual-side flags, then replaces each "<change type
        // number>_Execute" with "<change type number>_Occupation"; replaceAll treats the first
        // argument as a regex.
        if (actualKey == null) {
            String exeKey = new StringBuilder().append(SysDimensionEnum.ChangeType.getNumber()).append("_").append("Execute").toString();
            String occKey = new StringBuilder().append(SysDimensionEnum.ChangeType.getNumber()).append("_").append("Occupation").toString();

            actualKey = BgControlUtils.getMemberKey(this, false,  false, true, getBizModel().getDimensions());
            actualKey = actualKey.replaceAll(exeKey, occKey);
        }
        return actualKey;
    }

    /**
     * Delegates using this check's own setting.
     */
    @Override
    public String getGroupKey(IControlParam controlParam, Map<Long, List<kd.epm.eb.common.cache.impl.Member>> oboMemberMap, List<Long> oboDims) {
        return getGroupKey(getSetting(), controlParam, oboMemberMap, oboDims);
    }

    /**
     * Set true by getGroupKey when a user-defined dimension joins the key; only the setter sets it
     * back to false.
     */
    private boolean groupKeyHasUserDimFlag = false;

    @Override
    public void setGroupKeyHasUserDimFlag(boolean groupKeyHasUserDimFlag) {
        this.groupKeyHasUserDimFlag = groupKeyHasUserDimFlag;
    }

    /**
     * 组KEY中是否存在用户自定义维度
     * @return
     */
    @Override
    public boolean getGroupKeyHasUserDimFlag() {
        return this.groupKeyHasUserDimFlag;
    }

    /**
     * 获取组KEY(组维度)
     * @param setting
     * @return
     */
    @Override
    public  String getGroupKey(BgControlSetting setting, IControlParam controlParam, Map<Long, List<kd.epm.eb.common.cache.impl.Member>> oboMemberMap, List<Long> oboDims) {
        // Key layout: entity, then year and period or budget period, each as "<short
        // number>_<member number>" joined by '@', then the matching user-defined dimensions, then
        // '@' and the setting's group number.
        BizModel model = getBizModel();

        StringBuilder ctrlGroupKey = new StringBuilder();
        ctrlGroupKey.append(SysDimensionEnum.Entity.getShortNumber()).append('_');
        ctrlGroupKey.append(getMember(true, SysDimensionEnum.Entity.getNumber()).getNumber()).append('@');
        if (model.isEBByModel()) {
            ctrlGroupKey.append(SysDimensionEnum.Year.getShortNumber()).append('_');
            ctrlGroupKey.append(getMember(true, SysDimensionEnum.Year.getNumber()).getNumber()).append('@');
            ctrlGroupKey.append(SysDimensionEnum.Period.getShortNumber()).append('_');
            ctrlGroupKey.append(getMember(true, SysDimensionEnum.Period.getNumber()).getNumber());
        } else {
            ctrlGroupKey.append(SysDimensionEnum.BudgetPeriod.getShortNumber()).append('_');
            ctrlGroupKey.append(getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber());
        }

        for (Dimension dimension : model.getDimensions()) {
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                String memberNum = setting.getMemberNumber(model, getControlScheme(), dimension, controlParam, oboMemberMap);

                //当oboDims不为空，且包含当前维度，且控制参数中存在当前维度，置为true
                if(StringUtils.isNotEmpty(memberNum) && CollectionUtils.isNotEmpty(oboDims) && oboDims.contains(dimension.getId())) {
                    groupKeyHasUserDimFlag = true;
                    ctrlGroupKey.append('@').append(dimension.getShortNumber()).append('_').append(memberNum);
                }
            }
        }
        ctrlGroupKey.append('@').append(setting.getGroupNo());
        return ctrlGroupKey.toString();
    }

    /**
     * 调整校验控制金额
     */
    @Override
    public void setAdjustCheckAmend(BigDecimal adjustCheckAmend) {
        set("adjustCheckAmend", adjustCheckAmend);
    }

    /**
     * 调整校验控制金额，默认为0
     */
    @Override
    public BigDecimal getAdjustCheckAmend() {
        // A missing value reads as zero.
        return getBigDecimal("adjustCheckAmend") == null? BigDecimal.ZERO :getBigDecimal("adjustCheckAmend");
    }

    /**
     * 保存计算的预算剩余最小余额
     * @param beyondBalanceValue
     */
    @Override
    public void setBeyondBalanceValue(BigDecimal beyondBalanceValue){
        set("beyondBalanceValue", beyondBalanceValue);
    }

    /***
     * 预算剩余最小余额，默认0
     * @return
     */
    @Override
    public BigDecimal getBeyondBalanceValue(){
        // A missing value reads as zero, so calc only ever stores positive excesses.
        return getBigDecimal("beyondBalanceValue") == null? BigDecimal.ZERO :getBigDecimal("beyondBalanceValue");
    }
}
