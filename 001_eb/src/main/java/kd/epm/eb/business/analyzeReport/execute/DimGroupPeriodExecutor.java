/*
 * Dimension-group executor that can shift the period member of its key by a fixed offset before
 * lookup. The period sits at periodIndex in the members key. updateMemberKey applies the parent's
 * slot updates, then replaces the period with the offset period from TemplateVarCommonUtil, cached
 * per starting period.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

public class DimGroupPeriodExecutor extends DimGroupExecutor{
    private final int periodIndex;
    private final int offsetVal;
    private final Map<String, String> offsetPeriodCache = new HashMap<>(16);

    public int getPeriodIndex() {
        return periodIndex;
    }

    public DimGroupPeriodExecutor(int periodIndex, int offsetVal) {
        this.periodIndex = periodIndex;
        this.offsetVal = offsetVal;
    }

    @Override
    protected boolean updateMemberKey(DimGroupExecContext context) {
        boolean updated=super.updateMemberKey(context);
        // A zero offset leaves the period and the parent's updated flag unchanged. Otherwise the
        // hash is not rerun here; returning true makes getData rerun it.
        if(offsetVal!=0){
            String currentPeriod = getCurrentPeriod();
            currentPeriod = offsetPeriodCache.computeIfAbsent(currentPeriod, p->TemplateVarCommonUtil.getPeriodOffset(p,offsetVal, context.getModelId()));
            updatePeriod(currentPeriod, false);
            updated = true;
        }
        return updated;
    }

    protected void updatePeriod(String periodNum,boolean updateHash){
        getMembersKey().getKeys()[periodIndex]=periodNum;
        // Callers outside getData pass true, since nothing else reruns the hash afterwards.
        if(updateHash){
            getMembersKey().initHashCode();
        }
    }

    protected String getCurrentPeriod(){
        return (String) getMembersKey().getKeys()[periodIndex];
    }
}
