/*
 * Checks one rule formula row. The formula is parsed into an expression tree, which must be a
 * binary (assignment) expression, and is then checked against the model, main dimension and data
 * set in a CheckEnvironment. Function reference keys found by the check are written back into the
 * caller's function objects. The members that need dependent calculation are returned.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.parse.Parse2RPN;
import kd.epm.eb.business.expr.ParseException;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 校验规则公式是否符合格式
 */
public class RuleSaveUtils {

    private final static Log log = LogFactory.getLog(RuleSaveUtils.class);

    public static Set<String> checkFormulaFormat(
            int row,
            RuleManageRowPojo ruleManageRowPojo,
            Long modelId,
            String dimensionNumber,
            Long leftDataSetId,
            String formulaStr,
            Map<String, FormulaPojo> formulaPojoMap,
            Map<String, IRuleFunction> functionMap) {
        IExpress expr;
        try {
            Parse2RPN parse = new Parse2RPN(formulaStr);
            parse.parse();
            expr = parse.getExpr();
        }catch (Exception e){
            log.error(e);
            // Only a non-ParseException KDBizException with a non-blank message keeps its own
            // text. Any other parse failure gets the generic formula-error message.
            if (e instanceof KDBizException && StringUtils.isNotBlank(e.getMessage()) && !(e instanceof ParseException)){
                throw new KDBizException(ResManager.loadResFormat("第%1行规则解析错误：%2", "RuleManagePlugin2_121", "epm-eb-formplugin", (row+1), e.getMessage()));
            }
            throw new KDBizException(ResManager.loadResFormat("第%1行规则解析错误：您所输入的公式有错误。", "RuleManagePlugin2_109", "epm-eb-formplugin", (row+1)));
        }

        // A formula that parses but is not a binary expression is rejected here, outside the try,
        // as a ParseException.
        if (!(expr instanceof BinaryExpr)) {
            throw new ParseException(ResManager.loadResFormat("第%1行规则解析错误：非赋值表达式，请重新设置", "RuleManagePlugin2_110", "epm-eb-formplugin", (row+1)));
        }

        // doCheck fills this set through the environment; it is the method's result.
        Set<String> needDependCalcMember = new HashSet<>(16);
        CheckEnvironment checkEnvironment = new CheckEnvironment();
        checkEnvironment.setModelId(modelId);
        checkEnvironment.setMainDimNumber(dimensionNumber);
        checkEnvironment.setDataSetId(leftDataSetId);
        checkEnvironment.setNeedDependCalcMember(needDependCalcMember);
        checkEnvironment.setFormulaPojoMap(formulaPojoMap);
        checkEnvironment.setFunctionMap(functionMap);
        checkEnvironment.setEnable(true);
        try{
            expr.doCheck(checkEnvironment);
        }catch (Exception e){
            log.error(e);
            // Any failure during checking is rethrown as a KDBizException carrying the row number
            // and the original message.
            throw new KDBizException(ResManager.loadResFormat("第%1行规则解析错误：%2", "RuleManagePlugin2_121", "epm-eb-formplugin", (row+1), e.getMessage()));
        }
        if(MapUtils.isNotEmpty(checkEnvironment.getFunKeyRefMemKeyMap())){
            for (Map.Entry<String, String> entry : checkEnvironment.getFunKeyRefMemKeyMap().entrySet()) {
                // Updates the caller's function objects in place; every key the check reports must
                // exist in functionMap.
                functionMap.get(entry.getKey()).setValue("refMemKey", entry.getValue());
            }
        }
        return needDependCalcMember;
    }
}
