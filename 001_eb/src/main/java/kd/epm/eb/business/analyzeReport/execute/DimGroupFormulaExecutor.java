/*
 * Computes a formula dimension group from other dimension groups. Execution first runs the
 * executor of each referenced group id, taken from the context's member group map. It then
 * evaluates the formula tree over those results, at a precision derived from the formula's data
 * format, and wraps the outcome as a FORMULA result. Selection forwards each referenced id to the
 * default select(Long, ...), so their datasets and dimensions are registered too. That lookup uses
 * the selection context's executor map, while execution uses the exec context's member group map.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.constants.LogicOperationEnum;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupDataFormat;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaNode;
import kd.epm.eb.common.utils.CommonServiceHelper;

public class DimGroupFormulaExecutor implements IDimGroupExecutor{
    private static final Log log= LogFactory.getLog(DimGroupFormulaExecutor.class);
    private String formulaName;
    /**
     * Ids of the groups the formula reads. Each id must resolve to an executor in the context's
     * member group map at execute time, or the call on the looked-up executor fails.
     */
    private List<Long> refDimGroupIds = new ArrayList<>(16);
    private FormulaNode formulaNode;
    private DimGroupDataFormat dimGroupDataFormat;

    @Override
    public DimGroupResult execute(DimGroupExecContext context) {
        Map<Long, DimGroupResult> dimGroupValues = new HashMap<>(16);
        Map<Long,IDimGroupExecutor> memberGroupMap = context.getMemberGroupMap();
        // Referenced groups are evaluated before the format check, so their results and logging
        // happen even when the format turns out to be missing.
        for(Long refDimGroupId:refDimGroupIds){
            dimGroupValues.put(refDimGroupId,memberGroupMap.get(refDimGroupId).execute(context));
        }
        DimGroupDataFormat dimGroupDataFormat = this.getDimGroupDataFormat();
        // A missing format aborts with a localized business exception that names the formula.
        if(dimGroupDataFormat == null){
            throw new KDBizException(ResManager.loadResFormat("公式节点%1的数据格式获取失败，请检查。", "DimGroupFormulaExecutor_0", "epm-eb-business", getFormulaName()));
        }
        int calDigit = dimGroupDataFormat.getDigit();
        // Rates get two extra calculation digits; for example, digit 2 with the RATE format
        // calculates at 4 digits.
        if(DataFormatTypeEnum.RATE == dimGroupDataFormat.getDataFormat()){
            calDigit += 2;
        }
        DimGroupResult result = new DimGroupResult();
        FormulaNode formulaNode = this.getFormulaNode();
        // The root node is calculated with PLUS as the starting operation and writes its outcome
        // into result, reading operands from the id-keyed values.
        formulaNode.calculate(dimGroupValues,result, LogicOperationEnum.PLUS, calDigit);
        // Formula results always pass true as the unit flag, unlike DimGroupExecutor, which passes
        // true only for currency metrics.
        DimGroupResult dimGroupResult = new DimGroupResult(result.getResult(), true, DimGroupTypeEnum.FORMULA, dimGroupDataFormat);
        CommonServiceHelper.handleLogBySign(log, "formulaNode", formulaNode::toString,"DimGroupExecutor", "formulaNode");
        CommonServiceHelper.handleLogBySign(log, "formulaResult", dimGroupResult::toString,"DimGroupExecutor", "executeFormulaResult");
        return dimGroupResult;
    }

    @Override
    public void select(DatasetSelContext context) {
        for(Long dimGroupId: this.getRefDimGroupIds()){
            select(dimGroupId,context);
        }
    }


    public String getFormulaName() {
        return formulaName;
    }

    public void setFormulaName(String formulaName) {
        this.formulaName = formulaName;
    }

    public List<Long> getRefDimGroupIds() {
        return refDimGroupIds;
    }

    public void setRefDimGroupIds(List<Long> refDimGroupIds) {
        this.refDimGroupIds = refDimGroupIds;
    }

    public FormulaNode getFormulaNode() {
        return formulaNode;
    }

    public void setFormulaNode(FormulaNode formulaNode) {
        this.formulaNode = formulaNode;
    }

    public DimGroupDataFormat getDimGroupDataFormat() {
        return dimGroupDataFormat;
    }

    public void setDimGroupDataFormat(DimGroupDataFormat dimGroupDataFormat) {
        this.dimGroupDataFormat = dimGroupDataFormat;
    }
}
