/*
 * Form for function permissions per model, with the org entry list choosing the model. The assign,
 * delete-node and delete-org buttons are enabled only when the current user has root permission on
 * that model. Before the form opens, it receives the model scope ids computed from its app id and
 * form id. Picking a different user enables saving, and the user F7 opens with rights set.
 * Clicking assign records a merge-control flag in the page cache when a checked node relates to
 * merge control.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

public class FunPermPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

	@Override
	public void initialize() {
		super.initialize();

		// Row clicks on orglist, toolbar clicks, assign-button clicks and the user F7 are all
		// routed to this plugin's handlers.
		EntryGrid eg = this.getControl("orglist");
		eg.addRowClickListener(this);
		
		this.addItemClickListeners("tbmain");
		
		this.addClickListeners("btn_addnode");
		
		BasedataEdit user = this.getControl("user");
		user.addBeforeF7SelectListener(this);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {

		super.preOpenForm(e);

		String appId = e.getFormShowParameter().getAppId();
		String entity = e.getFormShowParameter().getFormId();

		// The scope string is put into the custom parameters under FormShowParam_dimensionObjIds,
		// and cancel is reset to false so the open goes ahead.
		String dimensionObjIds = ModelPermCommon.getModelScopWithoutRole(appId, entity);

		e.getFormShowParameter().getCustomParams().put("FormShowParam_dimensionObjIds", dimensionObjIds);
		e.setCancel(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		
		super.propertyChanged(e);
		if("user".equals(e.getProperty().getName())) {
			
			DynamicObject user = (DynamicObject) this.getModel().getValue("user");
			if(user != null) {
				long uid = user.getLong("id");
				// Save is enabled only when the chosen user differs from the logged-in user;
				// choosing oneself or clearing the field changes nothing here.
				if(uid != this.getUserId()) {
					
					this.getView().setEnable(true, "baritem_save");
				}
				
			}
		}
	}
	
	@Override
	public void entryRowClick(RowClickEvent evt) {
		
        RowClickEventListener.super.entryRowClick(evt);
        // A negative row index is ignored.
        if (evt.getRow() < 0) {
            return;
        }

        // 选中单个模型
        DynamicObjectCollection dyc = this.getModel().getEntryEntity("orglist");
        DynamicObject selectDynamicObject = dyc.get(evt.getRow());
        String modelId = selectDynamicObject.getString("org_id");
        // The model id is cached under KEY_MODEL_ID, then parsed to a long for the current user's
        // root-permission check on that model.
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        if(!MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), Long.valueOf(modelId))) {
        	this.getView().setEnable(false, "btn_addnode","btn_delnode","delete_org");
        }else {
        	this.getView().setEnable(true, "btn_addnode","btn_delnode","delete_org");
        }
    }

	@Override
	public void click(EventObject evt) {

		super.click(evt);
		
		if(evt.getSource() instanceof Button) {
			
			if("btn_addnode".equals(((Button) evt.getSource()).getKey())) {

				TreeView treeView = this.getControl("tree_allfunctionperm");
				List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
				// 勾选了合并控制相关节点时记录标记
				for (Map<String, Object> map : checkedNodes) {
					
					// The first checked node whose id contains bcm_mergecontrol, or whose parentid
					// contains it together with one of two fixed markers, sets the flag and ends
					// the loop. This method never clears the flag.
					if (map.get("id").toString().contains("bcm_mergecontrol")) {
						getPageCache().put("isMergeControl", "true");
						return;
					}

					if (map.get("parentid").toString().contains("bcm_mergecontrol")) {
						if (map.get("parentid").toString().contains("/=NAJMRI3LY0")
								|| map.get("parentid").toString()
										.contains("/=NALZ=PRF4B")) {
							getPageCache().put("isMergeControl", "true");
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {

		// Marks the user F7 lookup as already authorised through setHasRight(true).
		event.getFormShowParameter().setHasRight(true);
	}
	
}
