/*
 * Rescales the numeric cells in a slice of rows of "entryentity1" when the display unit changes by
 * unitChange powers of ten, as one of several workers over index ranges. For each row in
 * [startIndex, endIndex) it walks every entry of colKeys, skips dimension and rate columns, and
 * rewrites nonzero BigDecimal values in place. An exception ends the slice and is logged, and the
 * latch is counted down either way.
 */
package kd.epm.eb.business.executeanalyse.runtask;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.utils.ConvertUtils;

public class UpdateRowUnitTask implements Runnable {

	private IFormView formView = null;
	
	private int startIndex = 0;
	
	private int endIndex = 0;
	
	private CountDownLatch countDownLatch = null;
	
	private IModelCacheHelper modelCacheHelper = null;
	
	/**
	 * Maps a control key to its column number; only keys starting with "entryentity_" are
	 * rescaled.
	 */
	private Map<String,String> colKeys = null;
	
	private Map<Long, SchemeColSetting> colSettingMap = null;
	
	private int curThreadIndex = 0;
	
	/**
	 * Signed power of ten: a positive value multiplies, a negative value divides by
	 * 10^|unitChange|, and zero takes the divide path with a divisor of 1, which writes the value
	 * back unchanged.
	 */
	private int unitChange = 0;

	private static final Log log = LogFactory.getLog(UpdateRowShowTypeTask.class);
	
	public UpdateRowUnitTask(IFormView formView, CountDownLatch countDownLatch, IModelCacheHelper modelCacheHelper, Map<String, String> colKeys, Map<Long, SchemeColSetting> colSettingMap
			, int unitChange, int startIndex, int endIndex, int curThreadIndex) {
		super();
		this.formView = formView;
		this.countDownLatch = countDownLatch;
		this.modelCacheHelper = modelCacheHelper;
		this.colKeys = colKeys;
		this.colSettingMap = colSettingMap;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.curThreadIndex = curThreadIndex;
		this.unitChange = unitChange;
	}
	
	@Override
	public void run() {
		try {
			for(int i = this.startIndex; i < this.endIndex; i ++ ){
				for(Map.Entry<String,String> colKey : this.colKeys.entrySet()) {
					String key = colKey.getKey();
					String value = colKey.getValue();
					if(key.startsWith("entryentity_") && !AnalyseBudgetQueryService.getInstance().isDimensionCol(value, this.modelCacheHelper)){
						AnalysePreColType preColType = AnalysePreColType.getColByNumber(value);
                        // Applies the same rate test used when rows are filled: the budget-actual
                        // rate preset and custom columns whose formula counts as a rate are never
                        // rescaled.
                        if(AnalysePreColType.BUD_ACT_RATE != preColType && (null != preColType || !ExecuteAnalyseUtil.getInstance().isRateFormula(value, this.colSettingMap))){
                        	DynamicObject rowEntity = this.formView.getModel().getEntryRowEntity("entryentity1",i);
                            Object fieldValue = rowEntity.get(key);
                            // Values that are not BigDecimal, including null, are left as they
                            // are.
                            if(fieldValue instanceof BigDecimal) {
                                //调整显示单位，零值不做转换
                                BigDecimal bigDecimal = ConvertUtils.toDecimal(fieldValue);
								if(BigDecimal.ZERO.compareTo(bigDecimal) != 0){
                                    // A positive change keeps all digits, e.g. 1.2345 with
                                    // unitChange 2 gives 1.2345 × 100 = 123.4500.
                                    if(this.unitChange > 0){
                                    	// 需要向右移动，*10
                                        fieldValue = bigDecimal.multiply(BigDecimal.TEN.pow(this.unitChange));
                                    }else{
                                        int unitAbs = Math.abs(this.unitChange);
                                        //此处应该不能舍入
                                        int scale = bigDecimal.scale();
                                        //设置保留位数
                                        bigDecimal = bigDecimal.setScale(scale + unitAbs,BigDecimal.ROUND_HALF_UP);
                                        fieldValue = bigDecimal.divide(BigDecimal.TEN.pow(unitAbs),BigDecimal.ROUND_HALF_UP);
                                    }
                                    rowEntity.set(key,fieldValue);
                                }
                            }
							
							
                        }
					}
				}
			}
		} catch (Exception e) {
			String errInfo = "updateRowUnitProPool-%s: %s";
			// Only the thread index and stack frames are logged; the row and column that failed
			// are not recorded.
			log.error(String.format(errInfo,curThreadIndex,Arrays.toString(e.getStackTrace())));
		} finally {
			this.countDownLatch.countDown();
		}
		
	}

}
