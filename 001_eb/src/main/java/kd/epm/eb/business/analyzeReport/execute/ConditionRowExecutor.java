/*
 * Evaluates one condition row by fetching the values of up to two dimension member groups and
 * comparing them with each other or with a fixed threshold. The row's right value type selects a
 * plain group comparison, a fixed value, a difference or an update rate; the last two also return
 * the computed figure as text. Each group value comes from running that group's executor on a
 * fresh context built from the condition context, and a missing group or value counts as zero.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.common.analysereport.constants.ConditionCompareType;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;

/**
 * @Description 条件行执行类
 */
public class ConditionRowExecutor extends ConditionExecutor {

	/**
	 * Uses the default locale; in an English locale it groups thousands and keeps at most three
	 * decimals, so 1234.56789 prints as 1,234.568.
	 */
	private static final NumberFormat decimalFormat = DecimalFormat.getInstance();
	private Condition conditionRow;

	@Override
	public void select(DatasetSelContext selContext) {
		// Uses the row's own condition, where the base class would walk left and right children.
		select(this.conditionRow, selContext);
	}

	/**
	 * 维度成员组数据比较<br>
	 * 比较左侧维度成员组数据值与右侧维度成员组数据值
	 * 
	 * @param context
	 * @return
	 */
	private boolean compareDimGroupData(ConditionContext context) {
		BigDecimal leftOlapVal = getDimGroupVal(true, context);
		BigDecimal rightOlapVal = getDimGroupVal(false, context);

		return compareVal(this.conditionRow.getCompareSign(), leftOlapVal, rightOlapVal);
	}

	/**
	 * 固定数值比较<br>
	 * 比较左侧维度成员组数据值与条件中设置的固定数值
	 * 
	 * @param context
	 * @return
	 */
	private boolean compareFixData(ConditionContext context) {
		BigDecimal leftOlapVal = getDimGroupVal(true, context);
		BigDecimal fixData = this.conditionRow.getRightNumVal();

		return compareVal(this.conditionRow.getCompareSign(), leftOlapVal, fixData);
	}

	/**
	 * 差额比较<br>
	 * 比较左侧维度成员组数据值与右侧维度成员组数据值的差额
	 * 
	 * @param context
	 * @return
	 */
	private ConditionResult compareSubData(ConditionContext context) {
		BigDecimal leftOlapVal = getDimGroupVal(true, context);
		BigDecimal rightOlapVal = getDimGroupVal(false, context);

		BigDecimal compareVal = this.conditionRow.getRightNumVal();

		// Both sides default to zero, so a missing right group leaves the left value itself as the
		// difference.
		BigDecimal subData = leftOlapVal.subtract(rightOlapVal);

		ConditionResult result = new ConditionResult();
		String resultStr = decimalFormat.format(subData);
		result.setResult(resultStr);
		result.setSucceed(compareVal(this.conditionRow.getCompareSign(), subData, compareVal));

		return result;
	}

	/**
	 * 更新率比较<br>
	 * 更新率计算公式：((A – B) / B) * 100% <br>
	 * 其中，A为第一个维度成员数值；B为第二个维度成员数值
	 * 
	 * @param context
	 * @return
	 */
	private ConditionResult compareUpdateRate(ConditionContext context) {

		BigDecimal leftOlapVal = getDimGroupVal(true, context);
		BigDecimal rightOlapVal = getDimGroupVal(false, context);

		BigDecimal subData = leftOlapVal.subtract(rightOlapVal);
		BigDecimal compareVal = this.conditionRow.getRightNumVal();

		// For A = 120 and B = 100, the division gives 0.2000 at scale 4 and multiplying by 100
		// gives 20.0000; a zero B yields 0.0000 without dividing.
		BigDecimal rate = rightOlapVal.compareTo(BigDecimal.ZERO) == 0
				? new BigDecimal("0.0000")
				: subData.divide(rightOlapVal, 4, RoundingMode.HALF_UP).multiply(new BigDecimal("100"));

		ConditionResult result = new ConditionResult();
		String resultStr = rate.toString();
		// A scale-4 quotient times 100 always ends in 00, so dropping two characters loses
		// nothing: 20.0000 becomes 20.00%, and the comparison uses the full rate.
		resultStr = resultStr.substring(0, resultStr.length() - 2) + "%";
		result.setResult(resultStr);
		result.setSucceed(compareVal(this.conditionRow.getCompareSign(), rate, compareVal));
		return result;
	}

	private IDimGroupExecutor getDimGroupExecutor(Long groupId, ConditionContext context) {
		IDimGroupExecutor executor = null;
		// A null or zero ID means that side has no group, which later counts as zero.
		if (groupId == null || groupId.equals(0L)) {
			return executor;
		}
		return context.getMemberGroupMap().get(groupId);
	}

	private BigDecimal getDimGroupVal(boolean isLeft, ConditionContext context) {
		IDimGroupExecutor dimGroupExecutor = isLeft ? getDimGroupExecutor(this.conditionRow.getLeftVal(), context)
				: getDimGroupExecutor(this.conditionRow.getRightVal(), context);
		BigDecimal olapVal = null;
		if (dimGroupExecutor != null) {
			DimGroupExecContext dimGroupExecContext = new DimGroupExecContext();
			dimGroupExecContext.setOlapData(context.getOlapData());
			dimGroupExecContext.setPageDimMembers(context.getPageDimMembers());
			dimGroupExecContext.setFunctionDimMembs(context.getFunctionDimMembers());
			dimGroupExecContext.setModelId(context.getModelCacheHelper().getModelobj().getId());
			dimGroupExecContext.setMemberGroupMap(context.getMemberGroupMap());
			olapVal = dimGroupExecutor.execute(dimGroupExecContext).getToCalculateResult();
		}
		// A missing executor or a null computed value becomes zero, so compareVal never receives
		// null.
		if (olapVal == null) {
			olapVal = BigDecimal.ZERO;
		}
		return olapVal;
	}

	/**
	 * 数值比较
	 * 
	 * @param compareSign 比较符号
	 * @param sourceData  左侧数值
	 * @param targetData  右侧数值
	 * @return 比较结果
	 */
	private boolean compareVal(String compareSign, BigDecimal sourceData, BigDecimal targetData) {
		boolean result = false;
		// compareTo ignores scale, so 20.0000 equals a threshold of 20; for fixed and threshold
		// comparisons the row's right numeric value must be set.
		int compareResult = sourceData.compareTo(targetData);
		// Codes: 1 greater, 2 less, 3 equal, 4 greater or equal, 6 less or equal, 7 not equal; any
		// other code, 5 included, gives false.
		switch (compareSign) {
		case "1":
			result = compareResult > 0;
			break;
		case "2":
			result = compareResult < 0;
			break;
		case "3":
			result = compareResult == 0;
			break;
		case "4":
			result = compareResult >= 0;
			break;
		case "6":
			result = compareResult <= 0;
			break;
		case "7":
			result = compareResult != 0;
			break;
		default:
			break;
		}
		return result;
	}

	@Override
	public ConditionResult getResult(ConditionContext context) {
		// Fixed value and group comparisons set only the success flag on a false result,
		// difference and update rate also carry their figure as text, and an unrecognised type
		// stays false.
		String compareValType = this.conditionRow.getRightValueType();
		ConditionCompareType compareType = ConditionCompareType.getTypeByVal(compareValType);
		ConditionResult result;
		switch (compareType) {
		case UPRATE:
			result = compareUpdateRate(context);
			break;
		case FIXDATA:
			result = getFalseResult();
			result.setSucceed(compareFixData(context));
			break;
		case SUBDATA:
			result = compareSubData(context);
			break;
		case DIMGROUP:
			result = getFalseResult();
			result.setSucceed(compareDimGroupData(context));
			break;
		default:
			result = getFalseResult();
			break;
		}
		return result;
	}

	public Condition getConditionRow() {
		return conditionRow;
	}

	public void setConditionRow(Condition conditionRow) {
		this.conditionRow = conditionRow;
	}

}
