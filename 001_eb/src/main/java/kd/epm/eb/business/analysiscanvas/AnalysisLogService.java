/*
 * Writes an operation log entry through one shared instance, tagged with the form's app id and its
 * data model's entity type name.
 */
package kd.epm.eb.business.analysiscanvas;

import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.OperationLogUtil;

public class AnalysisLogService {
	
	
	private static class InnerClass{
		private static final AnalysisLogService instance = new AnalysisLogService();
	}
	
	public static AnalysisLogService getInstance() {
		return InnerClass.instance;
	}
	
	private AnalysisLogService() {}
	
	public void writeOperateLog(String opName, String opDesc, IFormView formView) {
		OperationLogUtil.log(formView.getFormShowParameter().getAppId(), 
         		 formView.getModel().getDataEntityType().getName(), 
         		 opName, 
         		 opDesc);
	}

}
