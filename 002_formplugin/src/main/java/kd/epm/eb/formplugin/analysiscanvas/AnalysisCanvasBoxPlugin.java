/*
 * Guards the save of one sandbox box opened from the box list, and handles what follows it. When
 * the operation type is save, beforeDoOperation rejects an empty name and, in add mode only, fills
 * in the canvas, the sandbox type, the unactivated status and a sequence value before the record
 * is stored. After a successful save, afterDoOperation syncs the cube for the saved box, writes an
 * add or modify log entry and closes the form, which sets off the list's close callback. Both
 * handlers take canvasId from the custom params that the list form passes in.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

public class AnalysisCanvasBoxPlugin extends AbstractBasePlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String opType = formOperate.getType();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String canvasId = (String) formShowParameter.getCustomParam("canvasId");
        OperationStatus status = formShowParameter.getStatus();

        if ("save".equals(opType)) {
            String name = (String) this.getModel().getValue("name");
            if (StringUtils.isEmpty(name)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入沙盘名称。", "AnalysisCanvasBoxPlugin_0", "epm-eb-formplugin"), 5000);
                // Cancelling the operation stops the save, and the tip stays up for 5000 ms.
                args.setCancel(true);
                return;
            }

            // In edit mode the stored canvas, type, status and sequence are left as they are, and
            // only the user's fields are saved.
            if (status == OperationStatus.ADDNEW) {
                IDataModel dataModel = this.getModel();
                dataModel.setValue("canvasid", canvasId);
                dataModel.setValue("type", AnalysisCanvasConstants.BoxType.SANDBOX.getValue());
                dataModel.setValue("status", AnalysisCanvasConstants.BoxStatus.UNACTIVATED.getValue());

                // The sequence is fetched for this canvas at save time, and the list sorts by the
                // bseq field it is written to.
                int seq = AnalysisCanvasBoxService.getInstance().getSeq(IDUtils.toLong(canvasId));
                dataModel.setValue("bseq", seq);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        boolean success = args.getOperationResult().isSuccess();
        if (success && "save".equals(((FormOperate) args.getSource()).getType())) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            OperationStatus status = formShowParameter.getStatus();
            String canvasId = (String) formShowParameter.getCustomParam("canvasId");

            // The first successful pk is taken as the box id, since this form saves a single
            // record.
            Long boxId = (Long) args.getOperationResult().getSuccessPkIds().get(0);

            // 沙盘保存后同步
            AnalysisCubeService.getInstance().syncForSaveBox(IDUtils.toLong(canvasId), boxId);

            String opName;
            String opDesc;
            // Add or modify is decided by the status the form was opened with, not by the saved
            // record.
            if (status == OperationStatus.ADDNEW) {
                opName = ResManager.loadKDString("新增", "AnalysisCanvasBoxPlugin_1", "epm-eb-formplugin");
                opDesc = ResManager.loadResFormat("沙盘id：%1新增保存", "AnalysisCanvasBoxPlugin_3", "epm-eb-formplugin", boxId);
            } else {
                opName = ResManager.loadKDString("修改", "AnalysisCanvasBoxPlugin_2", "epm-eb-formplugin");
                opDesc = ResManager.loadResFormat("沙盘id：%1修改保存", "AnalysisCanvasBoxPlugin_4", "epm-eb-formplugin", boxId);
            }
            AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, this.getView());

            // Closing here makes the list form reload its rows.
            this.getView().close();
        }
    }
}
