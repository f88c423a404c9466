/*
 * List plugin that reports model id 0 and turns model checking off, then registers item-click
 * handling for the batch-group toolbar item and click handling for the new, edit and delete
 * buttons.
 */
package kd.epm.eb.formplugin.model.permission;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class ModelPermUserGrop extends AbstractListPlugin {

    @Override
    public Long getModelId() {
        return 0L;
    }

    @Override
    public boolean isCheckModel() {
        return false;
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("btn_batchgroup");
        this.addClickListeners("btnnew", "btnedit", "btndel");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

}
