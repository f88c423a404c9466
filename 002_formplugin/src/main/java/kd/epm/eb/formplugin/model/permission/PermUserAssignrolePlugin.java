/*
 * Form plugin that lets role-assignment actions go ahead only when an organization grid has at
 * least one row and at least one selected row. For the epm_roleorguser entity it listens to
 * toolbar items; for any other entity it listens to tab clicks on tab_assign_roleperm. itemClick
 * then checks the grid that belongs to the clicked key and throws a business exception with the
 * same localized message whenever a check fails.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.epm.eb.formplugin.AbstractBaseListPlugin;

public class PermUserAssignrolePlugin extends AbstractBaseListPlugin implements ItemClickListener {

    @Override
    public Long getModelId() {
        return 0L;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every entity except epm_roleorguser takes this branch, which expects getControl to
        // return a Tab for tab_assign_roleperm on those forms.
        if (!("epm_roleorguser".equals(this.getView().getEntityId()))) {
            Tab tab = (Tab) this.getControl("tab_assign_roleperm");
            tab.addItemClickListener(this);
        } else {
            this.addItemClickListeners("toolbar_user", "baritem_save");
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setEnable(Boolean.valueOf(false), "user");// 用户不能修改
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The batch tab and the save item both validate the list_org grid: an empty entry throws
        // first, then a filled entry with no selected row throws the same message, and only when
        // both checks pass is the app-number parameter written.
        if ("tabpage_assign_role_batch".equals(itemKey) ||
                "baritem_save".equals(itemKey)) {
            DynamicObjectCollection list_org = this.getModel().getEntryEntity("list_org");
            if (list_org.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择体系", "PermUserAssignrolePlugin_0", "epm-eb-formplugin"));
            }
            EntryGrid orglist = this.getControl("list_org");
            int[] selectRows = orglist.getSelectRows();
            if (selectRows.length == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择体系", "PermUserAssignrolePlugin_0", "epm-eb-formplugin"));
            }
            // Stored on the current view's show parameter only after the selection checks pass, so
            // a thrown exception above leaves it unset.
            this.getView().getFormShowParameter().setCustomParam("FormShowParam_appNum", "bgm,eb,bgmd");
        } else if ("user_new".equals(itemKey)) {
            // The user_new item runs the same two checks against the orglist grid instead, and any
            // other item key falls through with no action.
            DynamicObjectCollection list_org = this.getModel().getEntryEntity("orglist");
            if (list_org.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择体系", "PermUserAssignrolePlugin_0", "epm-eb-formplugin"));
            }
            EntryGrid orglist = this.getControl("orglist");
            int[] selectRows = orglist.getSelectRows();
            if (selectRows.length == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择体系", "PermUserAssignrolePlugin_0", "epm-eb-formplugin"));
            }
        }
    }
}
