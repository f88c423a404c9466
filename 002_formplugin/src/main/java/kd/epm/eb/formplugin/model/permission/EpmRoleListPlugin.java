/*
 * Role list page that registers a toolbar item listener and click listeners for the new, edit and
 * delete buttons. Each overridden handler only calls the base list plugin, so behaviour comes from
 * there. The one change is that the model check is turned off.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.EventObject;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 角色
 */
public class EpmRoleListPlugin extends AbstractListPlugin implements EBPermission,ClickListener {
	
	private static final String BARITEM_ORG2USEREPM = "baritem_org2userepm";
	private static final String BARITEM_USER2ORGEPM = "baritem_user2orgepm";

	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Item clicks come from the "_toolbar_" toolbar and button clicks from btnnew, btnedit and
		// btndel; both reach the inherited handlers through the pass-through overrides below.
		this.addItemClickListeners("_toolbar_");
		this.addClickListeners("btnnew","btnedit","btndel");
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}
	
	/**
	 * Returning false switches off whatever model check the base list plugin gates on this flag.
	 */
	@Override
	public boolean isCheckModel() {
		return false;
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}
}
