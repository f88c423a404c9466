/*
 * Runs the template list. It stores the model id passed as "analysis.modelId" in the page cache
 * when the view is created. getModelId later reads that cached value. It also hides the
 * dataset.name column in the new-EB layout.
 */
package kd.epm.eb.formplugin.template;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class TemplateListPlugin extends AbstractListPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		Object modelId = this.getView().getFormShowParameter().getCustomParam("analysis.modelId");
		if (modelId != null) {
			// The page cache keeps the id across later requests, where getModelId reads it back.
			this.getView().getPageCache().put("KEY_MODEL_ID", modelId.toString());
		}
	}

	@Override
	protected void addColumnKeysToHide4NewEb(Set<String> colsToHide) {
		super.addColumnKeysToHide4NewEb(colsToHide);
		colsToHide.add("dataset.name");
	}

	@Override
	public Long getModelId() {
		String modelId = this.getPageCache().get("KEY_MODEL_ID");
		// With no cached model, a business exception asks the user to choose a model instead of
		// returning null.
		if (modelId == null) {
			throw new KDBizException(ResManager.loadKDString("请选择体系。",
					"BgTemplateListPlugin_41", "epm-eb-formplugin", new Object[0]));
		}
		return Long.valueOf(modelId);
	}
}
