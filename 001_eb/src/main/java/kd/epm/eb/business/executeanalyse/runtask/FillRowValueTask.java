/*
 * Fills a slice of rows of the entry grid "entryentity1" from prepared analysis data, as one of
 * several workers that each get an index range [startIndex, endIndex). For each index it takes the
 * row key and target grid row from the shared parameter, looks up that row's value array, and
 * writes every column: dimension columns get a member id plus display text, and numeric entry
 * columns get the value scaled by the display unit. An exception stops the rest of the slice and
 * is only logged, and the latch is counted down either way so a waiting caller is released.
 */
package kd.epm.eb.business.executeanalyse.runtask;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.utils.ConvertUtils;

public class FillRowValueTask implements Runnable {
	
	private IFormView formView = null;
	
	private FillRowValueParameter fillRowValueParameter = null; 
	
	private int startIndex = 0;
	
	private int endIndex = 0;
	
	private CountDownLatch countDownLatch = null;
	
	private int curThreadIndex = 0;
	
	private static final Log log = LogFactory.getLog(FillRowValueTask.class);
	
	/**
	 * endIndex is exclusive, and the range indexes both getInsertEntryKeys() and
	 * getNewEntryRows(), so both need at least endIndex entries.
	 */
	public FillRowValueTask(IFormView formView, FillRowValueParameter fillRowValueParameter,
			CountDownLatch countDownLatch, int startIndex, int endIndex, int curThreadIndex) {
		super();
		this.formView = formView;
		this.fillRowValueParameter = fillRowValueParameter;
		this.countDownLatch = countDownLatch;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.curThreadIndex = curThreadIndex;
	}

	@Override
	public void run() {
		try {
			IModelCacheHelper modelCacheHelper = this.fillRowValueParameter.getModelCacheHelper();
			List<String> colKeyList = this.fillRowValueParameter.getColKeyList();
			DataEntityPropertyCollection properties = null;
			for(int i = this.startIndex; i < this.endIndex; i ++ ){
				String insertKey = this.fillRowValueParameter.getInsertEntryKeys().get(i);
				int newEntryRow = this.fillRowValueParameter.getNewEntryRows()[i];
				
				DynamicObject rowEntity = this.formView.getModel().getEntryRowEntity("entryentity1",newEntryRow);
				// The property collection is read from the first row handled and reused for every
				// later row in the slice.
				if(properties == null) {
					properties = rowEntity.getDataEntityType().getProperties();
				}
				
				// A key with no entry in the data map leaves every insertValue null: dimension
				// columns then fall back to the key parts, and numeric columns get null when unit
				// is 0 and are otherwise left untouched.
				Object[] insertValues = this.fillRowValueParameter.getAnalyseDataMap().get(insertKey);
				for(int j = 0; j < colKeyList.size(); j ++){
					String controlKey = colKeyList.get(j);
					Object insertValue = null;
					if(insertValues != null){
						// The value array is indexed in step with colKeyList, so position j holds
						// the value for column j.
						insertValue = insertValues[j];
					}
					String realKey = this.fillRowValueParameter.getColKeys().get(controlKey);
					if(AnalyseBudgetQueryService.getInstance().isDimensionCol(realKey, modelCacheHelper)){ 
						String memberNumber;
						if(insertValue != null) {
							memberNumber = insertValue.toString();
						}else{
							// With no value, the member number comes from the row key split on
							// "!", taking segment j for column j; for example, key "A!B" gives "B"
							// for column 1.
							String[] split = insertKey.split("!");
							memberNumber = split[j];
						}
						Member member = modelCacheHelper.getMember(realKey, memberNumber);
						rowEntity.set(controlKey, member.getId().toString());
						rowEntity.set(controlKey + "_text", ExecuteAnalyseUtil.getInstance().getDimMemberShowValue(member, this.fillRowValueParameter.getMainDimKey(), 
								realKey, this.fillRowValueParameter.getMainMember(), this.fillRowValueParameter.getShowType()));
					}else if(controlKey.startsWith("entryentity") && (null != properties.get(controlKey))) {
						AnalysePreColType preColType = AnalysePreColType.getColByNumber(realKey);
						Object toInsertValue = insertValue;
						int unit = this.fillRowValueParameter.getUnit();
						// Integers become BigDecimal so that the unit scaling below also applies
						// to them.
						if(insertValue instanceof Integer){
                            toInsertValue = ConvertUtils.toDecimal(insertValue);
                        }
						
                        // Values are written unscaled when no unit is set, or for rate columns
                        // (the budget-actual rate preset, or a custom column whose formula counts
                        // as a rate), so rates are never shifted by the unit.
                        if(unit == 0 || AnalysePreColType.BUD_ACT_RATE == preColType || (null == preColType && ExecuteAnalyseUtil.getInstance().isRateFormula(realKey, this.fillRowValueParameter.getColSettingMap()))){
                        	rowEntity.set(controlKey, toInsertValue);
                        }else if(toInsertValue instanceof BigDecimal) {
                            BigDecimal bigDecimal = (BigDecimal)toInsertValue;
                            // Zero and non-decimal values are not written here, so the field keeps
                            // its prior content; a nonzero value is divided by 10^unit to six
                            // places, e.g. 1234567 with unit 4 becomes 123.456700.
                            if(bigDecimal.compareTo(BigDecimal.ZERO) != 0){
                                toInsertValue = bigDecimal.divide(BigDecimal.TEN.pow(unit),6, BigDecimal.ROUND_HALF_UP);
								rowEntity.set(controlKey, toInsertValue);
							}                        	
                        }
					}
				}
				
			}
		} catch (Exception e) {
			// The log records only the thread index and the stack frames, not the exception
			// message.
			String errInfo = "fillRowValueProPool-%s: %s";
			log.error(String.format(errInfo,curThreadIndex,Arrays.toString(e.getStackTrace()))); 
		} finally {
			this.countDownLatch.countDown();
		}		
	}
}
