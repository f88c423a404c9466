/*
 * Removes the bizrange.name column from the report scheme list when the form, or the model passed
 * in the "model" parameter, is a new-EB one; otherwise the columns stay as created.
 */
package kd.epm.eb.formplugin.reportscheme;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class ReportSchemeBillListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        if (isNewEbForm() || isNewEbModel()){
            List<IListColumn> listColumns = args.getListColumns();
            // The filter keeps the remaining columns in their original order.
            List<IListColumn> collect = listColumns.stream().filter(e -> !"bizrange.name".equals(e.getListFieldKey())).collect(Collectors.toList());
            args.setListColumns(collect);
        }
    }

    private boolean isNewEbModel() {
        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        // A missing parameter counts as not new-EB, and no lookup is made.
        if (model==null){
            return false;
        }
        Long modelId = ConvertUtils.toLong(model);
        return NewEbAppUtil.isNewEbModel(modelId);
    }
}
