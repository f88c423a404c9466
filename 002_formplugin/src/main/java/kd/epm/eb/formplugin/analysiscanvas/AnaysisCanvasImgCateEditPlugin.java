/*
 * Checks the image-category edit form before its operations run. A save with a blank name is
 * cancelled with a five-second tip. Closing, either through the close operation or the window's
 * beforeClosed event, clears the model's changed flag.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class AnaysisCanvasImgCateEditPlugin extends AbstractBasePlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation type string, not the button key, decides which branch runs; any other type
        // passes through untouched.
        String opType = ((FormOperate)args.getSource()).getType();
        if ("save".equals(opType)) {
            IDataModel dataModel = this.getModel();
            String name = (String) dataModel.getValue("name");
            if (StringUtils.isEmpty(name)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("名称不能为空，请修改后重试。", "AnalysisCanvasEditPlugin_1", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
        }
        if ("close".equals(opType)) {
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
    }

}
