/*
 * Wraps the standard list data provider so that, on each page it loads, templates with no status
 * show as published. Rows whose templatestatus is null or empty get the TemplateStatus.PUBLISH
 * value before the page is returned.
 */
package kd.epm.eb.formplugin.template;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.mvc.list.ListDataProvider;
import kd.epm.eb.common.enums.TemplateStatus;

public class TemplateListDataProvider extends ListDataProvider {

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection data = super.getData(start, limit);
		// A null or empty page is returned as is, because the code below reads the type of row 0.
		if(data == null || data.size() == 0) {
			return data;
		}
		StringBuilder sb = new StringBuilder();
		DynamicObject dynamicObject = data.get(0);
		IDataEntityType type = dynamicObject.getDynamicObjectType();
		Collection<IDataEntityProperty> properties = type.getProperties();
		for(IDataEntityProperty property : properties) {
			String propName = property.getName();
			if(!propName.equals("templatestatus")) {
				sb.setLength(0);
				sb.append(',').append(property.getName());
			}
		}
		// 未设置状态的模板按已发布处理
		for(DynamicObject template : data) {
			// Only the rows returned for display are changed; no save is made here, so "" shows as
			// the PUBLISH value.
			String status = template.getString("templatestatus");
			if(status == null || status.equals("")) {
				template.set("templatestatus", TemplateStatus.PUBLISH.getValue());
			}
		}
		return data;
	}

}
