/*
 * Drives a confirm-submit form for approval bills. On creation it fills the applier's details,
 * then the base period, data type, version, organization text and template rows from a submission
 * object, and then caches that object in the page cache under "rptinfo". The submission object
 * comes from that cache key when present, otherwise from the same-named custom parameter supplied
 * by the opener, and every read syncs the approval note with the form field. Clicking OK runs a
 * permission check, a report-instance count check, bill creation and a "submit" operation. The
 * department switch opens a modal picker whose close callback rewrites the applier info and
 * re-caches the object.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillAutoCreate;
import kd.epm.eb.business.approveBill.ApproveBillAutoCreateEB;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfoEB;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.ApproveBill.BasicInfoHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 确认提交表单
 */
public class DimRangeSelect extends AbstractFormPlugin {
	private static final Log log = LogFactory.getLog(DimRangeSelect.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both keys are dispatched in click; clicks on any other control key fall through without
		// action.
		addClickListeners("btnok","switchdept");
	}

	@Override
	public void afterCreateNewData(EventObject e){
		super.afterCreateNewData(e);
		// Order matters: fillUserInfo sets the company, department and position fields that
		// setOtherParams copies into the submission object, and fillOtherInfo runs while the cache
		// is still empty, so it reads the opener's custom parameter.
		fillUserInfo();
		fillOtherInfo();
		setOtherParams();
	}

	/**
	 * 填充申请人信息
	 */
	private void fillUserInfo(){
		IDataModel dataModel=this.getModel();
		// The applier is set by id and read back below as a DynamicObject; when that read yields
		// null, only a tip is shown and the labels and avatar stay unset.
		dataModel.setValue("applier", UserUtils.getUserId());
		BasicInfoHelper.setFormInfo(dataModel,getView(),false);
		DynamicObject object=(DynamicObject)dataModel.getValue("applier");
		if (object == null){
			getView().showTipNotification(ResManager.loadKDString("获取用户信息失败", "dimRangeSelect_1", "epm-eb-formplugin"));
			return;
		}
		Label label=this.getControl("appliertag");
		label.setText(object.getString("name"));

		label=this.getControl("userphone");
		label.setText(object.getString("phone"));

		Image pic=this.getControl("userpic");
		Long userId=object.getLong("id");
		List<Long> userIds = new ArrayList<>();
		userIds.add(userId);
		// The avatar is looked up through a one-element id list, and the image gets whatever path
		// the map holds for that id, which may be null.
		Map<Long,String> userPics = UserServiceHelper.getUserAvatarPath(userIds, true);
		pic.setUrl(userPics.get(userId));
	}

	/**
	 *	相关参数保存到缓存中
	 */
	private void setOtherParams(){
		ApproveBillSubMitInfo rptInfo = this.getApproveBill();

		IDataModel dataModel=this.getModel();
		rptInfo.setCreaterId(UserUtils.getUserId());
		// A missing company or department is stored as 0L and a missing position or note as an
		// empty string, so these fields of the cached object are never null.
		rptInfo.setCreateOrgId((DynamicObject)dataModel.getValue("company")==null?0L:((DynamicObject)dataModel.getValue("company")).getLong("id") );
		rptInfo.setDepartment((DynamicObject)dataModel.getValue("department")==null?0L:((DynamicObject)dataModel.getValue("department")).getLong("id") );
		rptInfo.setPosition(dataModel.getValue("position") == null ? "" : dataModel.getValue("position").toString());
		rptInfo.setApproveNote(dataModel.getValue("approveinfo") == null ? "" : dataModel.getValue("approveinfo").toString());
		// Once this is written, later getApproveBill calls read this cached copy instead of the
		// opener's custom parameter, so edits made through setOtherParams persist across requests.
		this.getPageCache().put("rptinfo", ObjectSerialUtil.toByteSerialized(rptInfo));

	}

	/**
	 * 填充基础信息，报表模板、组织
	 */
	private void fillOtherInfo() {
		ApproveBillSubMitInfo rptInfo = this.getApproveBill();

		fillBaseCtrl(rptInfo);

		fillOrgCtrl(rptInfo);

		fillTempEntry(rptInfo);
	}

	/**
	 * 获取报表信息
	 */
	protected ApproveBillSubMitInfo getApproveBill() {
		ApproveBillSubMitInfo rptInfo = null;
		String rptInfoCache = this.getPageCache().get("rptinfo");
		// An empty cache means nothing has been cached yet, so the serialized object comes from
		// the opener's custom parameter; both branches deserialize the same string form.
		if (StringUtils.isEmpty(rptInfoCache)){
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			rptInfo = ObjectSerialUtil.deSerializedBytes((String)formShowParameter.getCustomParam("rptinfo"));
		} else {
			rptInfo =  ObjectSerialUtil.deSerializedBytes(rptInfoCache);
		}
		// Only a String field value is reconciled. An empty field with a stored note restores the
		// note into the field; otherwise the field value overwrites the note. For example, field
		// "" and note "ok" sets the field to "ok", while field "x" sets the note to "x". The
		// result is not re-cached here.
		Object approveinfo = this.getModel().getValue("approveinfo");
		if (approveinfo instanceof  String) {
			if (StringUtils.isEmpty(approveinfo.toString()) && StringUtils.isNotEmpty(rptInfo.getApproveNote())) {
				this.getModel().setValue("approveinfo", rptInfo.getApproveNote());
			} else {
				rptInfo.setApproveNote((String)approveinfo);
			}
		}
		return rptInfo;
	}


	private void fillBaseCtrl(ApproveBillSubMitInfo rptInfo) {
		// These are ids taken from the submit dimensions, so the three fields resolve their base
		// data by primary key.
		this.getModel().setValue("baseperiod", rptInfo.getSubmitDims().getYearPeriodId());
		this.getModel().setValue("basedatatype", rptInfo.getSubmitDims().getDataTypeId());
		this.getModel().setValue("baseversion", rptInfo.getSubmitDims().getVersionId());
	}

	private void fillOrgCtrl(ApproveBillSubMitInfo rptInfo) {
		// A missing org member aborts form creation with a business exception that names the org
		// id.
		Member entityMember = ApproveBillCommon.getOrgMember(rptInfo, null);
		if (entityMember == null) {
			throw new KDBizException(ResManager.loadResFormat("该组织id不存在。%1", "dimRangeSelect_2", "epm-eb-formplugin", rptInfo.getSubmitDims().getOrgId()));
		}
		// The text is the member number, then its name in parentheses, then the name RangeEnum
		// gives for value 50; number 1001 and name Sales give "1001 (Sales)" followed by that
		// range name.
		this.getModel().setValue("orgtext",
				StringUtils.join(new String[] { entityMember.getNumber(), " (", entityMember.getName(),
						")", RangeEnum.getRangeByVal(50).getName() }));
	}


	private void fillTempEntry(ApproveBillSubMitInfo rptInfo) {
		Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();
		// With no templates, the entry keeps whatever rows it already has.
		if (rptTemps == null || rptTemps.size() == 0)
			return;

		TableValueSetter tableValueSetter = new TableValueSetter(new String[] { "tempnumber" });
		Set<Long> tempids = ApproveBillCommon.getTempIds(rptTemps);
		// The writes between beginInit and endInit run in init mode, and updateView refreshes the
		// grid afterwards. Old rows are deleted first so that repeated fills don't accumulate
		// rows.
		this.getModel().beginInit();
		for (Long tempid : tempids) {
			tableValueSetter.addRow(new Object[] { tempid });
		}
		this.getModel().deleteEntryData("tempentry");
		int i = 0;
		// One row is created for each element of rptTemps, and i follows iteration order, so each
		// template's id and org land on the same row; duplicate elements give duplicate rows.
		this.getModel().batchCreateNewEntryRow("tempentry", rptTemps.size());
		for (ApproveBillRptTemp approveBillRptTemp : rptTemps) {
			this.getModel().setValue("tempnumber", approveBillRptTemp.getTempId(), i);
			this.getModel().setValue("temporg", approveBillRptTemp.getOrgId(), i);
			i++;
		}

		this.getModel().endInit();
		this.getView().updateView("tempentry");
	}

	/**
	 * 创建审批单
	 */
	private Object[] createApproveBillAuto(ApproveBillSubMitInfo rptInfo) {
		Object[] approveBillIds = null;
		// The EB subclass goes to the EB creator and any other submission object to the base
		// creator. A null rptInfo matches neither branch and returns null, which submitBills
		// reports as a creation failure.
		if (rptInfo instanceof ApproveBillSubMitInfo && !(rptInfo instanceof ApproveBillSubMitInfoEB)) {
			approveBillIds = new ApproveBillAutoCreate().createApproveBillAuto(rptInfo);
		}

		if (rptInfo instanceof ApproveBillSubMitInfoEB) {
			approveBillIds = new ApproveBillAutoCreateEB().createApproveBillAuto(rptInfo);
		}

		return approveBillIds;
	}

	@Override
	public void click(EventObject evt) {
		// Catching Throwable turns every failure, including business exceptions from the checks,
		// into one generic message with the trace id; the detailed message and stack appear only
		// in the log.
		try {
			super.click(evt);
			String key = ((Control) evt.getSource()).getKey();
			if ("btnok".equals(key)) {
				submitBill();
			} else if ("switchdept".equals(key)) {
				selectDept();
			}
		} catch (Throwable ex) {
			log.info(StringUtils.join(new String[] { "submitReport_fail!", ex.getMessage(), Arrays.toString(ex.getStackTrace()) }));
			throw new KDBizException(String.format(ResManager.loadKDString("报表提交失败，请联系管理员查看日志:traceId[%1$s]", "DimRangeSelect_0", "epm-eb-formplugin"), RequestContext.get().getTraceId()));
		}
	}



	protected void submitBill(){

		log.info("submitReport_getApproveBill");
		ApproveBillSubMitInfo rptInfo = this.getApproveBill();

		// The permission check runs first, so an exception from it ends the click before any bill
		// is created.
		checkPerm(rptInfo);
		log.info("submitReport_checkReportProcess");
		// A count mismatch inside checkReportProcess throws, so bills are created only when the
		// number of report processes found equals the number of template ids.
		if(!checkReportProcess(rptInfo)) return;

		Object[] approveBillIds = null;
		log.info("submitReport_createApproveBillAuto");
		approveBillIds = this.createApproveBillAuto(rptInfo);
		log.info("submitReport_submitBills");
		this.submitBills(approveBillIds, rptInfo);
		log.info("submitReport_ok");

	}

	private Boolean checkReportProcess(ApproveBillSubMitInfo rptInfo){
		if(rptInfo != null){
			ApproveBillSubMitDim submitDims = rptInfo.getSubmitDims();
			if(submitDims != null){
				Set<Long> tempIds = submitDims.getTempIds();
				// Only the single submitted org is queried. For example, tempIds {t1, t2} with one
				// process found gives 1 != 2, which throws "report instance does not exist".
				Set<Long> entityIds = new HashSet<>(16);
				entityIds.add(submitDims.getOrgId());
				List<ReportProcess> list = ReportProcessServiceImpl.getInstance().
						getReportProcessList(submitDims.getModelId(),
								submitDims.getViewId(),
								entityIds,
								tempIds,
								submitDims.getYearPeriodId(),
								submitDims.getDataTypeId(),
								submitDims.getVersionId());
				if(list.size() != tempIds.size()){
					throw new KDBizException(ResManager.loadKDString("报表实例不存在", "ExportCommand_22", "epm-eb-formplugin"));
				}

			}
		}
		return true;
	}

	private void selectDept(){
		FormShowParameter formShowParameter=new FormShowParameter();
		formShowParameter.setShowTitle(true);
		formShowParameter.setFormId("eb_userdeptlist");
		Object user = this.getModel().getValue("applier");
		Object dept = this.getModel().getValue("department");
		String position = (String)this.getModel().getValue("position");
		// The parameters are nested: the department is sent only together with a user, and the
		// position only when both are present.
		if (user instanceof  DynamicObject){
			formShowParameter.setCustomParam("user",((DynamicObject)user).getString("id"));
			if (dept instanceof  DynamicObject){
				formShowParameter.setCustomParam("dept.id",((DynamicObject)dept).getString("id"));
				if (position != null) {
					formShowParameter.setCustomParam("position", position);
				}
			}
		}

		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The action id "switchdept" routes the picker's return data to closedCallBack.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "switchdept"));
		this.getView().showForm(formShowParameter);

	}

	private void submitBills(Object[] approveBillIds, ApproveBillSubMitInfo rptInfo) {
		// A null or empty id array shows a creation-failure tip instead of submitting.
		if (approveBillIds != null && approveBillIds.length > 0) {

			String appid = ApproveBillCommon.getAppId(rptInfo);
			String formId = ApproveBillCommon.getFormId(rptInfo);
			log.info(StringUtils.join(new String[] { "submitReport_appid:", appid, formId }));
			OperateOption op = OperateOption.create();
			op.setVariableValue("currbizappid", appid);
			// Each created bill is cast to DynamicObject and only its id is passed, using the form
			// id and app variable that ApproveBillCommon derives from the submission.
			OperationResult operationResult = OperationServiceHelper.executeOperate("submit",
					formId, Arrays.stream(approveBillIds).map(p -> ((DynamicObject) p).get("id")).toArray(),
					op);
			log.info("submitReport_afterSubmit");
			// On success the opener receives the submitType custom parameter as return data and
			// this form closes. On failure the errors are logged and shown, and the form stays
			// open for another try.
			if (operationResult.isSuccess()) {
				log.info("submitReport_isSuccess");
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				String submitType = (String) formShowParameter.getCustomParam("submitType");
				this.getView().returnDataToParent(submitType);
				this.getView().close();
			} else {
				writeLogResult(operationResult);
				this.getView().showOperationResult(operationResult);
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("创建审批单失败", "BgDimRangeSelect_1", "epm-eb-formplugin"));
		}

		log.info("submitReport_aftersubmitBills");

	}

	/**
	 * Logs three views of the result in turn (validation errors, all error infos, then the
	 * combined list), clearing the shared builder between them so that each log line holds only
	 * its own messages joined by "!".
	 */
	private void writeLogResult(OperationResult operationResult) {
		log.info("submitReport_writeLogResult");
		if (operationResult == null)
			return;
		StringBuilder sb = new StringBuilder();
		ValidateResultCollection validateResults = operationResult.getValidateResult();
		if (validateResults != null) {
			List<ValidateResult> errResult = validateResults.getValidateErrors();
			if (validateResults != null) {
				for (ValidateResult result : errResult) {
					sb.append(result.getMessage()).append("!");
					List<OperateErrorInfo> resultErrors = result.getAllErrorInfo();
					if (validateResults != null) {
						resultErrors.forEach(e -> {
							sb.append(e.getMessage()).append("!").append(e.getTitle()).append("!");
						});
					}
				}
			}

			log.info(StringUtils.join(new String[] { "submitReport_getValidateResult:", sb.toString() }));
		}

		sb.delete(0, sb.length());
		List<OperateErrorInfo> allErrorInfos = operationResult.getAllErrorInfo();
		if (allErrorInfos != null) {
			allErrorInfos.forEach(e -> {
				sb.append(e.getMessage()).append(e.getTitle()).append("!").append("!");
			});

			log.info(StringUtils.join(new String[] { "submitReport_getAllErrorInfon:", sb.toString() }));
		}
		sb.delete(0, sb.length());
		List<IOperateInfo> allInfos = operationResult.getAllErrorOrValidateInfo();
		if (allInfos != null) {
			allInfos.forEach(e -> {
				sb.append(e.getMessage()).append("!").append(e.getTitle()).append("!");
			});
			log.info(StringUtils.join(new String[] { "submitReport_getAllErrorOrValidateInfo:", sb.toString() }));
		}
	}

	private void checkPerm(ApproveBillSubMitInfo rptInfo) {
		String appid = ApproveBillCommon.getAppId(rptInfo);
		String formId = ApproveBillCommon.getFormId(rptInfo);
		// Calls the EPM permission service with the model, the current user, the app's metadata
		// id, the form and the btn_submit item. The return value is ignored, so only an exception
		// from the call changes the flow.
		DispatchServiceHelper.invokeBizService("epm", "eb",
				"EPMPermissionService", "checkPermission",
				new Object[] {
						rptInfo.getSubmitDims().getModelId(),
						UserUtils.getUserId(),
						AppMetadataCache.getAppInfo(appid).getId(),
						formId,
						"btn_submit"
				});
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Only the department picker's callback is handled here, and null return data leaves the
		// form unchanged.
		if ("switchdept".equals(actionId)) {
			String data = (String) closedCallBackEvent.getReturnData();
			if (data != null){
				IDataModel dataModel=this.getModel();
				// The JSON map refreshes the department-related fields, and setOtherParams then
				// re-caches the submission so the next submit uses the new department and
				// position.
				Map<String, String> dataMap = SerializationUtils.fromJsonString(data, Map.class);
				BasicInfoHelper.setFormInfo(dataModel,getView(),dataMap);
				setOtherParams();

			}
		}
	}

}
