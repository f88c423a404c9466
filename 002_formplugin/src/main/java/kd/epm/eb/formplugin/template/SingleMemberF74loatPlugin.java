/*
 * Extends the single-member F7. It locks the dimension combo and copies a non-zero incoming scope
 * param into the model. Before the selection is handed back, it checks placement rules for adding
 * a new member. Any failing check shows a tip and returns early. Only when every check passes does
 * the parent's exitAndReturn run.
 */
package kd.epm.eb.formplugin.template;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.budget.formplugin.dimension.SingleMemberF7Plugin;

public class SingleMemberF74loatPlugin extends SingleMemberF7Plugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		
		super.afterCreateNewData(e);

		this.getView().setEnable(false, "dimensioncombo");
        // The scope param must be present and an Integer, or unboxing or the cast fails; 0 leaves
        // the model's default scope unchanged.
        int scope=(Integer)this.getView().getFormShowParameter().getCustomParam("scope");
		if (scope!=0) {
            this.getModel().setValue("scope",this.getView().getFormShowParameter().getCustomParam("scope"));
        }
	}

	@Override
	protected void exitAndReturn(IDataModel iDataModel) {
		// Row 0 of treeentryentity with scope "2" is rejected; the tip says no member may be added
		// as a sibling of the root.
		int row = iDataModel.getEntryCurrentRowIndex("treeentryentity");
		String scope = (String)iDataModel.getValue("scope");
		if(row == 0 && scope.equals("2")) {
			this.getView().showTipNotification(ResManager.loadKDString("不可新增成员作为根成员的平级",
					"SingleMemberF74loatPlugin_0", "epm-eb-formplugin", new Object[0]));
		 	return;
		 }
		String entity = (String)this.getView().getFormShowParameter().getCustomParam("entity");
		// For epm_icmembertree, the ICOEntity member itself is refused only for scope "2". Any
		// other member must have "!ICOEntity!" in its longnumber, so a member with longnumber
		// "A!ICOEntity!B" passes.
		if("epm_icmembertree".equals(entity)) {
			long id = (Long)iDataModel.getValue("memberid");
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(id),"epm_icmembertree");
			String longnumber = obj.getString("longnumber");
			String number = obj.getString("number");
			if("ICOEntity".equals(number)) {
				if("2".equals(scope)) {
					this.getView().showTipNotification(ResManager.loadKDString("往来组织不可新增成员作为外部组织成员的平级。",
							"SingleMemberF74loatPlugin_1", "epm-eb-formplugin", new Object[0]));
					return;
				}
			} else if(!longnumber.contains("!ICOEntity!")) {
				this.getView().showTipNotification(ResManager.loadKDString("往来组织只能选择外部组织及其下级作为新增成员位置。",
						"SingleMemberF74loatPlugin_2", "epm-eb-formplugin", new Object[0]));
				return;
			}
		}
		// For epm_userdefinedmembertree, a member whose number ends in "None" cannot take a new
		// child when scope is "1".
		if("epm_userdefinedmembertree".equals(entity)) {
			long id = (Long)iDataModel.getValue("memberid");
			DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("epm_userdefinedmembertree","number",new QFilter[] { new QFilter("id","=",Long.valueOf(id)) });
			String number = obj.getString("number");
			if(number.endsWith("None")&&"1".equals(scope)) {
				this.getView().showTipNotification(ResManager.loadKDString("该成员不可新增成员作为下级。",
						"SingleMemberF74loatPlugin_1", "epm-eb-formplugin", new Object[0]));
				return;
			}
		}
		// Reached only when every check above has passed.
		super.exitAndReturn(iDataModel);
	}
	
}
