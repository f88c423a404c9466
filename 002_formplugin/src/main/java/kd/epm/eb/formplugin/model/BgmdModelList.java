package kd.epm.eb.formplugin.model;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * List plugin of the models (epm_model) of an application: the list shows the models whose
 * report type is the application's (the budget control console, BGBD, shows those of EB, BGMD
 * and BG).
 */
public class BgmdModelList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ApplicationTypeEnum application = ApplicationTypeEnum.getEnumByNumber(getBizAppId(), getView());
        // An app that maps to no application type adds no filter, so the list is not narrowed by
        // report type.
        if (application == null) {
            return;
        }
        QFilter filter = new QFilter("reporttype", "=", application.getIndex());
        // BGBD's own report type and those of EB, BGMD and BG are joined by OR in one filter.
        if (application == ApplicationTypeEnum.BGBD) {
            filter.or("reporttype", "=", ApplicationTypeEnum.EB.getIndex());
            filter.or("reporttype", "=", ApplicationTypeEnum.BGMD.getIndex());
            filter.or("reporttype", "=", ApplicationTypeEnum.BG.getIndex());
        }
        e.getQFilters().add(filter);
    }
}
