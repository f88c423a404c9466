/*
 * Opens a single-select member F7 for one dimension of a model. The F7 shows variables, allows
 * only leaf members, skips permission checks and preselects the given ids. Instances come from
 * getInstance, which creates a new object on every call.
 */
package kd.epm.eb.formplugin.template;

import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ClickListener;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;

public class ApplyTemplatePartitionSettingVarPlugin implements ClickListener {

	public static ApplyTemplatePartitionSettingVarPlugin getInstance() {
		return new ApplyTemplatePartitionSettingVarPlugin();
	}

	private ApplyTemplatePartitionSettingVarPlugin() {
		super();
	}

	/**
	 * 启动单视图成员f7返回值包含变量
	 */
	public void openSingleViewpointF7(Set<Long> selectIds,Map<String,String> idMap,Long modelid,String dimKey,AbstractBasePlugIn plugin, CloseCallBack closeCallBack) {
		// A missing model id, plugin or callback returns without opening anything.
		if (modelid == null || plugin == null || closeCallBack == null) {
			return;
		}	
		// 成员类
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelid, NewF7Utils.getDimension(modelid, dimKey),ListSelectedRow.class.getName());
		//显示变量
		f7Param.setShowVariable(true);
		//变量的类型
		f7Param.setVariableType(1);
		// 叶子（只能选叶子）
		f7Param.setOnlySelLeaf(true);
		// 业务模型
		Long busModel = Long.parseLong(idMap.get("businessModelId"));
		// The business model id is parsed from idMap's businessModelId entry and applied only when
		// IDUtils treats it as non-null; parseLong throws if the entry is missing or not numeric.
		if (IDUtils.isNotNull(busModel)) {
			f7Param.setBusModelId(busModel);
		}
		// 科目
		if (dimKey.equals("Account")) {						
			// The dataset id is read only for the Account dimension, under the same parsing rule
			// as the business model id.
			Long dataSet= Long.parseLong(idMap.get("dataSetId"));
			if (IDUtils.isNotNull(dataSet)) {
				f7Param.setDatasetId(dataSet);
			}
		}
		f7Param.setSelectIds(selectIds);
		// 不校验权限
		f7Param.setVerifyPermission(false);
		// 父子
		f7Param.setCutTree(false);
		//打开F7
		NewF7Utils.openF7(plugin.getView(), f7Param,closeCallBack);
	}
}
