/*
 * Decides whether the current user may open a budget report in Excel, checking the organisation
 * first and then the page's data type and version. Each failed check writes a localised message
 * under the error key of the spread container's operate map and returns false, so the caller reads
 * the reason from the container, not from the return value. When the requested organisation is not
 * permitted, the check can still pass if a lower-level organisation is permitted and within the
 * template's range. The data type and version checks apply only when the template's page area has
 * members of that dimension.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.formplugin.utils.TemplateModelHelper;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class ExcelReportCheck {

	/**
	 * Order matters: the data type and version check runs only after the organisation check has
	 * passed, so at most one error message is written.
	 */
	public static boolean checkVailad(ITemplateModel templateModel, ExcelOpenReportParams openReportParams, ExcelSpreadContainer spreadContainer) {
		//权限判断
		if (!checkOrgPermIsOk(templateModel, openReportParams, spreadContainer)) {
            return false;
        }
		
		if (!checkPermDataTypeAndVersionIsOk(templateModel, openReportParams, spreadContainer)) {
            return false;
        }
		
		return true;
	}
	
    private static boolean  checkOrgPermIsOk(ITemplateModel templateModel, ExcelOpenReportParams openReportParams, ExcelSpreadContainer spreadContainer) {

        // Only whether an organisation id was found matters here; the id itself is not passed on.
        Long hasPermOrg = getHasPermOrg(templateModel.getTemplateBaseInfo().getBizModel(),openReportParams);
        if (IDUtils.isNull(hasPermOrg)) {
        	//无当前组织权限或当前组织不在模板设置的组织范围内，不可以打开报表。
        	spreadContainer.getOperateMaps().put(ExcelApiCommon.KEY_ERROR,
                    ResManager.loadKDString("无当前组织权限或当前组织不在模板设置的组织范围内，不可以打开报表。","ExcelReportCheck_1","epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
	
    private static Long getHasPermOrg(Long busModelId,ExcelOpenReportParams openReportParams){
        Long orgid = openReportParams.getBaseInfo().getOrgId();
        Long modelId = openReportParams.getBaseInfo().getModelId();

        QFilter orgFilter = new QFilter("id", "=", orgid);
        orgFilter.and("model", "=", modelId);
        // The organisation is looked up by id within the model. If it is not found, the requested
        // id is returned unchanged and no descendant search takes place.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree", "id, number, longnumber", orgFilter.toArray());
        // The descendant search runs only when the organisation exists and is marked as not
        // permitted. From this point the result stays null unless a suitable descendant is found.
        if (null != org && BgTaskExecuteHelper.isNopermOrg(modelId,busModelId, org.getString("number"))) {
            orgid = null;
            // 在下级组织中查找有权限且在模板组织范围内的组织
            QFilter qFilter = new QFilter("longnumber", "like", org.getString("longnumber") + "!%");
            qFilter.and("model", "=", modelId);
            DynamicObject[] orgs = BusinessDataServiceHelper.load("epm_entitymembertree", "id,number,longnumber", qFilter.toArray());
            // With no descendants there is nothing to fall back on, so the check fails.
            if (ArrayUtils.isEmpty(orgs)) {
                return null;
            }
            
            Long templateId = openReportParams.getBaseInfo().getTemplateId();
            Long processId = openReportParams.getBaseInfo().getTaskProcessId();
            // This is the organisation range set for the template in this task process. An empty
            // or null set means no range restriction in the loop below.
            Set<Long> tmplOrgs = TemplateModelHelper.parseOrgIdRange(modelId, templateId, processId, ProcessTypeEnum.TASK);

            // For users with root permission on the model, noPermOrgs stays null, so every
            // descendant counts as permitted.
            boolean isHasRootPerm = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), modelId);
            Set<String> noPermOrgs =null;
            if(!isHasRootPerm){
                IMemberPermCache cache = MemberPermCacheServiceHelper.build(null, modelId, busModelId, new String[]{SysDimensionEnum.Entity.getNumber()});
                noPermOrgs = cache.getNopermMems(SysDimensionEnum.Entity.getNumber());
            }

            // The first descendant in load order that is permitted and inside the template range
            // wins. The load applies no explicit sort, so when there are several candidates, the
            // one chosen depends on the order returned.
            for (DynamicObject d : orgs) {
                if (noPermOrgs!=null && noPermOrgs.contains(d.getString("number"))) {
                    continue;
                }
                if(CollectionUtils.isEmpty(tmplOrgs)){
                    orgid=d.getLong("id");
                    break;
                }
                
                if (tmplOrgs.contains(d.getLong("id"))) {
                    orgid = d.getLong("id");
                    break;
                }
            }
        }
        return orgid;

    }
    
	private static boolean checkPermDataTypeAndVersionIsOk(ITemplateModel templateModel, ExcelOpenReportParams openReportParams,
			ExcelSpreadContainer spreadContainer) {
		// 数据类型和版本
		if (openReportParams == null || openReportParams.getDimFilterParams() == null) {
			return true;
        }
		
		Long templateId = templateModel.getTemplateBaseInfo().getId();
		
		Long processId = openReportParams.getBaseInfo().getTaskProcessId();
		Long modelId = openReportParams.getBaseInfo().getModelId();

		Long busModelId = templateModel.getTemplateBaseInfo().getBizModel();
		
        // Report variable values for the task process; they are passed on when reading the
        // template's page members for each dimension.
        Map<String, Map<String, String>> varValueMap = ReportVarUtil.getVarValues(ProcessTypeEnum.TASK.getNumber(), modelId, processId,"1");

        IMemberPermCache memberPermCache = MemberPermCacheServiceHelper.build(RequestContext.get().getCurrUserId(), modelId, busModelId, null);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // Returns an empty number when the filter has no entry for the dimension or the member is
        // not in the model cache.
        String dataTypeNum = getMemberNumber(modelCache, SysDimensionEnum.DataType.getNumber(), openReportParams);
        String versionNum = getMemberNumber(modelCache, SysDimensionEnum.Version.getNumber(), openReportParams);
        
        Set<IDimensionMember> pageDataTypeMemberSet = TemplateModelHelper.getPageMembersFromEBTemplate(modelId, templateId, templateModel, SysDimensionEnum.DataType.getNumber(), varValueMap);
        
        // The data type permission is checked only when the template has page members for that
        // dimension; otherwise the selected data type is not tested.
        if (CollectionUtils.isNotEmpty(pageDataTypeMemberSet)) {
            boolean noperm = memberPermCache.isNoperm(SysDimensionEnum.DataType.getNumber(), dataTypeNum);
            if(noperm){
            	spreadContainer.getOperateMaps().put(ExcelApiCommon.KEY_ERROR, 
            			ResManager.loadKDString("无当前任务的数据类型权限，不可以打开报表。", 
            					"BgTaskExecutePlugin_7", "epm-eb-formplugin", new Object[0]));
            	return false;
            }
        }

        // The version check follows the same rule: it is skipped unless the template has version
        // members in its page area.
        Set<IDimensionMember> pageVersionMemberSet = TemplateModelHelper.getPageMembersFromEBTemplate(modelId, templateId, templateModel, SysDimensionEnum.Version.getNumber(), varValueMap);
        if (CollectionUtils.isNotEmpty(pageVersionMemberSet)) {
            boolean noperm = memberPermCache.isNoperm(SysDimensionEnum.Version.getNumber(), versionNum);
            if(noperm){
            	spreadContainer.getOperateMaps().put(ExcelApiCommon.KEY_ERROR, 
            			ResManager.loadKDString("无当前任务的版本权限，不可以打开报表。",
                        		"BgTaskExecutePlugin_6", "epm-eb-formplugin", new Object[0]));
            	return false;
            }
        }
        
		return true;
	}
	
    private static String getMemberNumber(IModelCacheHelper modelCache,String dimKey,ExcelOpenReportParams openReportParams) {
        if(openReportParams.getDimFilterParams().containsKey(dimKey)){
            // The member is looked up in the model cache by the filter value stored under the
            // dimension number.
            Member member = modelCache.getMember(dimKey, openReportParams.getDimFilterParams().get(dimKey));
            if(member!=null){
                return member.getNumber();
            }
        }
        return "";
    }
}
