/*
 * Edit form for intercompany members. It locks the name on load, limits the parent choice to the
 * member numbered "ICOEntity", and names the intercompany member tree as the entity the base form
 * works on.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class InterCompanyMemberEdit extends DimensionMemberBaseEdit {

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // 公司间成员不可修改名称
        this.getView().setEnable(Boolean.FALSE, "name");

        // 重置数据变更状态
        IDataModel iDataModel = this.getModel();
        // The name is disabled after the base load, and the dirty flag is then cleared.
        iDataModel.setDataChanged(false);
    }

    @Override
    protected void setParentFilter(BeforeF7SelectEvent evt) {
        // 父节点只能选择ICOEntity
        List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        // Unlike other member forms, this one adds an equality filter, so only one parent is
        // offered.
        QFilter qfNumber = new QFilter("number", "=", "ICOEntity");
        qFilters.add(qfNumber);
    }

    @Override
    protected String getTreeModelType() {
        return "epm_icmembertree";
    }
}
