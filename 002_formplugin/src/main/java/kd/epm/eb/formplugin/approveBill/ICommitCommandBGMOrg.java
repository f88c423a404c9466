/*
 * Default helpers for commands that report outcomes through an OperationResult. One appends a
 * warning titled as an unedited report and resets the bill count to the error count. Another
 * serializes the whole result into the page cache under "operationresult", then opens the modal
 * operation-result form with up to five messages, a more flag and a pk-to-number map.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;

public interface ICommitCommandBGMOrg {

	default void addErrInoResult(OperationResult out_refResult, String errorMsg) {
		OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
		operateErrorInfo.setTitle(ResManager.loadKDString("报表未编辑", "CommitCommand_4", "epm-eb-formplugin"));
		operateErrorInfo.setLevel(ErrorLevel.Warning);
		operateErrorInfo.setMessage(errorMsg);
		out_refResult.addErrorInfo(operateErrorInfo);
		// The bill count becomes the running error count; for example, three calls on a result
		// that had no errors leave it at 3.
		out_refResult.setBillCount(out_refResult.getAllErrorInfo().size());
	}

	default void showOperationResult(String title, OperationResult result, IPageCache pageCache,IFormView formView) {
		List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId("bos_operationresult");
		parameters.setShowTitle(false);
		parameters.setCustomParam("operateName", "");
		parameters.setCustomParam("title", title);

		List<String> list = new ArrayList<>();
		int len = errorInfos.size();
		// At most the first five messages are passed, and hasMore below marks that more exist.
		for (int i = 0; i < 5 && i < len; i++) {
			list.add(errorInfos.get(i).getMessage());
		}

		HashMap<Object, Object> pkNumbers = new HashMap<>();
		// Numbers are supplied only when there are successful ids: the result's bill numbers when
		// present, otherwise each id mapped to itself by getNumberById.
		if (result.getSuccessPkIds() != null && !result.getSuccessPkIds().isEmpty()) {
			if (!result.getBillNos().isEmpty()) {
				pkNumbers.putAll(result.getBillNos());
			} else {
				pkNumbers = getNumberById(result.getSuccessPkIds());
			}
		}

		DataEntitySerializerOption option = new DataEntitySerializerOption();
		// Complex properties are included so that the cached result keeps its nested error and
		// validation details.
		option.setIncludeComplexProperty(true);
		// 序列化OperationResult
		String serialResult = DataEntitySerializer.serializerToString(result, option);
		// 存入pageCache
		pageCache.put("operationresult", serialResult);

		parameters.setCustomParam("pkNumbers", pkNumbers);
		parameters.setCustomParam("hasMore", errorInfos.size() > 5);
		parameters.setCustomParam("errorMsg", list);
		formView.showForm(parameters);
	}

	default HashMap<Object, Object> getNumberById(List<Object> pkIds) {
		HashMap<Object, Object> map = new HashMap<>();
		for (Object key : pkIds) {
			map.put(key, key);
		}
		return map;
	}
}
