/*
 * Fills the three text areas of a deletion-result dialog from comma-separated custom parameters
 * given when the form is opened. Entries listed in needModelId and needModelName come first, each
 * marked as deleted. Entries from modelId and modelName follow, each marked as failed for lack of
 * permission. Every entry adds one line to each of the code, name and explanation areas, so the
 * three areas line up row by row.
 */
package kd.epm.eb.formplugin.materule;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DelDimensionMateRuleTipPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TextAreaProp codetextarea = (TextAreaProp)this.getModel().getProperty("codetextarea");
        TextAreaProp modeltextarea = (TextAreaProp)this.getModel().getProperty("modeltextarea");
        TextAreaProp illutiontextarea = (TextAreaProp)this.getModel().getProperty("illutiontextarea");
        StringBuilder code = new StringBuilder();
        StringBuilder modelname = new StringBuilder();
        StringBuilder illution = new StringBuilder();
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
        String needModelId = (String) this.getView().getFormShowParameter().getCustomParam("needModelId");
        String modelName = (String) this.getView().getFormShowParameter().getCustomParam("modelName");
        String needModelName = (String) this.getView().getFormShowParameter().getCustomParam("needModelName");
        // Only the name parameter is checked for null. The loop then runs over the id list's count
        // and reads the name list at the same position, so both lists must have the same number of
        // comma-separated parts. For example, needModelId "A,B" with needModelName "x,y" yields
        // code "A\nB\n", names "x\ny\n" and two deleted lines.
        if (needModelName!=null){
            for (int i = 0; i < needModelId.split(",").length; i++) {
                code.append(needModelId.split(",")[i]).append("\n");
                modelname.append(needModelName.split(",")[i]).append("\n");
                illution.append(ResManager.loadKDString("已删除\n", "DelDimensionMateRuleTipPlugin_0", "epm-eb-formplugin", new Object[0]));
            }

        }
        // Failed entries are appended after the deleted ones, following the same
        // one-line-per-entry pairing of ids and names.
        if (modelName!=null) {
            for (int i = 0; i < modelId.split(",").length; i++) {
                code.append(modelId.split(",")[i]).append("\n");
                modelname.append(modelName.split(",")[i]).append("\n");
                illution.append(ResManager.loadKDString("删除失败，原因：权限不足\n", "DelDimensionMateRuleTipPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
        }
        // The values are written to the model first, and each field is then refreshed explicitly
        // so the dialog shows the text.
        this.getModel().setValue("codetextarea", code.toString());
        this.getModel().setValue("modeltextarea", modelname.toString());
        this.getModel().setValue("illutiontextarea", illution.toString());
        this.getView().updateView("codetextarea");
        this.getView().updateView("modeltextarea");
        this.getView().updateView("illutiontextarea");
    }
}
