/*
 * Extends the period executor to produce either a period-over-period change rate or the value of a
 * comparison period. The comparison period comes from AnalyseReportUtil.calcPeriod applied to the
 * current period, with isRing choosing its mode, and is cached per current period. To read it, the
 * period slot of the shared members key is switched to the comparison period, looked up, then
 * restored so later cells see the current period again.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.cache.impl.MembersKey;

public class DimGroupPeriodDivExecutor extends DimGroupPeriodExecutor{
    private Map<String,String> secondPeriodCache = new HashMap<>(16);
    private boolean isRate;
    private boolean isRing;

    public boolean isRate() {
        return isRate;
    }

    public boolean isRing() {
        return isRing;
    }

    public DimGroupPeriodDivExecutor(int periodIndex, boolean isRate, boolean isRing, int periodOffset) {
        super(periodIndex,periodOffset);
        this.isRate = isRate;
        this.isRing = isRing;
    }

    @Override
    public Object getData(DimGroupExecContext context) {
        BigDecimal result = null;
        // Rate mode computes (current - comparison) / comparison at 11 decimals with HALF_UP; for
        // example, 120 and 100 give 0.20000000000. A zero comparison gives 0.0000, and a missing
        // value on either side gives null.
        if(isRate){
            BigDecimal firstVal = (BigDecimal) super.getData(context);
            if (firstVal != null) {
                BigDecimal secondVal = getSecondVal(context);
                if(secondVal != null){
                    if(secondVal.compareTo(BigDecimal.ZERO) == 0){
                        result = new BigDecimal("0.0000");
                    }else{
                        result = firstVal.subtract(secondVal).divide(secondVal, 11, RoundingMode.HALF_UP);
                    }
                }
            }
        }else{
            // Non-rate mode returns only the comparison-period value. updateMemberKey is called
            // directly because super.getData is skipped, and updatePeriod inside getSecondVal
            // reruns the hash.
            updateMemberKey(context);
            result = getSecondVal(context);
        }
        return result;
    }

    private BigDecimal getSecondVal(DimGroupExecContext context) {
        String currentPeriod = getCurrentPeriod();
        // 获取上期或同期
        String refPeriod = secondPeriodCache.computeIfAbsent(currentPeriod, p -> AnalyseReportUtil.getInstance().calcPeriod(p, isRing));
        BigDecimal secondVal=null;
        if(refPeriod != null){
            // 数据取值使用上期或同期，数据取完后，此处还原成当期，以便下一轮循环使用
            updatePeriod(refPeriod, true);
            Map<MembersKey, Object> olapData = context.getOlapData().get(getDatasetId());
            // The value is cast to BigDecimal, so the dataset must hold a numeric value for this
            // key.
            secondVal = olapData == null ? null : (BigDecimal) olapData.get(getMembersKey());
            updatePeriod(currentPeriod,true);
        }
        return secondVal;
    }
}
