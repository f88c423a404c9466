/*
 * Cleans up descriptions on a change-log list. On initialize it registers as the data-provider
 * listener of billlistap. It then supplies a provider that loads each page normally and removes
 * every CR LF pair from each row's description before the rows are shown.
 */
package kd.epm.eb.formplugin.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 白名单日志
 */
public class WhiteChangeLogListPlugin extends AbstractFormPlugin implements CreateListDataProviderListener {
	@Override
	public void initialize() {
		super.initialize();
		// Registering during initialize ensures the custom provider is in place before the list
		// first loads data.
		BillList billList = (BillList) this.getControl("billlistap");
		billList.addCreateListDataProviderListener(this);
	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
		beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {

				DynamicObjectCollection allRows = super.getData(start, limit);
				
				for (DynamicObject allRow : allRows) {
					String description = allRow.getString("description");
					// Only CR LF pairs are removed; for example "a\r\nb" becomes "ab", while a
					// lone \r or \n is left as it is.
					String showDescription = description.replaceAll("\\r\\n","");
					System.out.println(showDescription);
					allRow.set("description",showDescription);
				}
				return allRows;
			}
		});

	}
}
