package kd.epm.eb.business.analyzeReport.execute;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.common.cache.impl.MembersKey;

/**
 * @Description 预算进度执行类
 */
public class DimGroupBgRateExecutor extends DimGroupExecutor {

	/**
	 * Position in the member key array that holds the data type dimension.
	 */
	private int dataTypeIndex;

	public DimGroupBgRateExecutor(int dataTypeIndex) {
		super();
		this.dataTypeIndex = dataTypeIndex;
	}

	@Override
	public Object getData(DimGroupExecContext context) {

		Map<MembersKey, Object> olapData = context.getOlapData().get(getDatasetId());
		BigDecimal result = null;
		if (olapData != null) {
			// Refreshes the shared key, which is then overwritten in place at the data type slot.
			updateMemberKey(context);
			MembersKey membersKey = getMembersKey();
			membersKey.getKeys()[this.dataTypeIndex] = "Actual";
			// The hash must be recomputed after each slot change, or the map lookup misses.
			membersKey.initHashCode();

			BigDecimal firstVal = (BigDecimal) olapData.get(membersKey);
			if (firstVal != null) {
				membersKey.getKeys()[this.dataTypeIndex] = "Budget";
				membersKey.initHashCode();
				BigDecimal secondVal = (BigDecimal) olapData.get(membersKey);
				if (secondVal != null && secondVal.signum() != 0) {
					// Scales Actual by a hundred before dividing at the scale of firstVal, so 80/100
					// with scale 0 gives 80. A zero Budget value leaves the result null.
					result = firstVal.multiply(BigDecimal.valueOf(100)).divide(secondVal, RoundingMode.HALF_UP);
				}
			}
		}
		// Null when the dataset, the Actual value or the Budget value is missing, or Budget is zero.
		return result;
	}

}
