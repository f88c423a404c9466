/*
 * Rewrites the display text of dimension columns in a slice of rows of "entryentity1" when the
 * member show type changes, as one of several workers over index ranges. For each row in
 * [startIndex, endIndex) and each control key in rowDimKeyMap, it reads the stored member id and
 * loads the member. It then swaps the label made with the current show type for the label made
 * with the new one inside the column's "_text" field. An exception ends the slice and is logged,
 * and the latch is counted down either way.
 */
package kd.epm.eb.business.executeanalyse.runtask;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.StringUtils;

public class UpdateRowShowTypeTask implements Runnable {

	private IFormView formView = null;

	private IModelCacheHelper modelCacheHelper = null;

	private int startIndex = 0;

	private int endIndex = 0;

	private CountDownLatch countDownLatch = null;

	private int curThreadIndex = 0;
	
	private MemberShowType curShowType = null;
	
	private MemberShowType showType = null;
	
	/**
	 * Maps a grid control key to the dimension number used to look up that column's member.
	 */
	private Map<String, String> rowDimKeyMap = null;

	private static final Log log = LogFactory.getLog(UpdateRowShowTypeTask.class);

	public UpdateRowShowTypeTask(IFormView formView, IModelCacheHelper modelCacheHelper, CountDownLatch countDownLatch
			, Map<String, String> rowDimKeyMap, MemberShowType curShowType, MemberShowType showType
			, int startIndex, int endIndex, int curThreadIndex) {
		super();
		this.formView = formView;
		this.modelCacheHelper = modelCacheHelper;
		this.countDownLatch = countDownLatch;
		this.rowDimKeyMap = rowDimKeyMap;
		this.curShowType = curShowType;
		this.showType = showType;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.curThreadIndex = curThreadIndex;
	}

	@Override
	public void run() {
		ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
		try {
			for(int i = this.startIndex; i < this.endIndex; i ++ ){
				for(Map.Entry<String,String> entry : this.rowDimKeyMap.entrySet()) {
					String controlKey = entry.getKey();
					DynamicObject rowEntity = this.formView.getModel().getEntryRowEntity("entryentity1",i);
					String memberObj = rowEntity.getString(controlKey);
					// An empty cell has no member to relabel, so it is skipped.
					if(StringUtils.isEmpty(memberObj)){
						continue;
					}
	
					// The cell holds the member id as a decimal string, so a non-numeric value
					// throws and ends the whole slice.
					Member member = this.modelCacheHelper.getMember(entry.getValue(), Long.valueOf(Long.parseLong(memberObj)));
					if(member == null ) {
						continue;
					}
					
					kd.epm.eb.common.model.Member modelMember = kd.epm.eb.common.model.Member.loadFormCache(member);
					String showValue = rowEntity.getString(controlKey + "_text");
					// A substring replace keeps any other text around the member label; if the old
					// label does not occur, the text stays the same.
					showValue = showValue.replace(instance.getMemberShowValue(modelMember, this.curShowType),
							instance.getMemberShowValue(modelMember,this.showType));
					rowEntity.set(controlKey + "_text",showValue);
				}
			}
		} catch (Exception e) {
			String errInfo = "updateRowShowTypeProPool-%s: %s";
			log.error(String.format(errInfo,curThreadIndex,Arrays.toString(e.getStackTrace())));
		} finally {
			this.countDownLatch.countDown();
		}
	}
}
