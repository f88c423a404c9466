/*
 * Builds and saves the root node of a model's template catalog tree, choosing the entity by isEb
 * and writing it directly with BusinessDataWriter.
 */
package kd.epm.eb.model.serviceHelper;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;

public class TemplateCatalogServiceHelper {

	public static void setDefaultRootNode(DynamicObject model, boolean isEb) {

		String catalogEntityKey;
		if (isEb) {
			catalogEntityKey = "eb_templatecatalog_bg";
		} else {
			catalogEntityKey = "eb_templatecatalog";
		}

		DynamicObject catalogTree = BusinessDataServiceHelper.newDynamicObject(catalogEntityKey);
		// 根节点
		catalogTree.set("number", "root");
		catalogTree.set("model", model.get("id"));
		catalogTree.set("name", LanguageUtils.getLocaleValue(ResManager.loadKDString("模板分类",
				"TemplateCatalogServiceHelper_0", "epm-eb-business"), "TemplateCatalogServiceHelper_0", "epm-eb-business"));
		// Parent 0, with number and long number "root", marks the top node; status C and enable 1
		// are stored with it.
		catalogTree.set("parent", 0);
		catalogTree.set("longnumber", "root");
		catalogTree.set("status", "C");
		catalogTree.set("enable", 1);
		// Only the isEb entity gets a catalogtype field, set to 0.
		if (isEb) {
			catalogTree.set("catalogtype", 0);
		}
		// Creator and modifier are the current user, and both timestamps come from separate
		// TimeServiceHelper.now calls.
		catalogTree.set("modifier", UserUtils.getUserId());
		catalogTree.set("creator", UserUtils.getUserId());
		catalogTree.set("modifytime", TimeServiceHelper.now());
		catalogTree.set("createtime", TimeServiceHelper.now());
		BusinessDataWriter.save(catalogTree.getDynamicObjectType(), new Object[] { catalogTree });
	}
	
}
