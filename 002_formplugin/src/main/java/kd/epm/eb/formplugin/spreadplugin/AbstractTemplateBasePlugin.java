/*
 * Supplies the template model for a spreadsheet form plugin, loading it once per plugin instance
 * from the page cache, then from the form's show parameters, and otherwise building a new empty
 * model. Writes go through setTemplateModel, which caches the model as JSON and its base info as
 * serialized bytes under separate keys, so a later request can restore both.
 */
package kd.epm.eb.formplugin.spreadplugin;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;

public abstract class AbstractTemplateBasePlugin extends AbstractSpreadPlugin implements ITemplateModelSupport{
	
	/**
	 * Null until getTemplateModel or setTemplateModel runs; after that, reads return this instance
	 * without reading the cache again.
	 */
	private ITemplateModel templateModel = null;

	@Override
	public ITemplateModel getTemplateModel() {
		if( this.templateModel != null ){
			return templateModel;
		}
		
		String template = this.getPageCache().get("TemplateModel");
		if( StringUtils.isEmpty(template) ){
			template = (String)this.getView().getFormShowParameter().getCustomParam("TemplateModel");
		}
		if( StringUtils.isEmpty(template) ){
			templateModel = TemplateFactory.buildTemplateModel();
		} else {
			templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
		}
		// Base info is stored apart from the JSON text; when either source has it, it replaces
		// whatever base info the parsed or new model carried.
		String templateinfo = this.getPageCache().get("bgtemplate_info");
		if( StringUtils.isEmpty(templateinfo) ){
			templateinfo = (String)this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
		}
		if( StringUtils.isNotEmpty(templateinfo) ){
			templateModel.setTemplateBaseInfo((BgTemplate)ObjectSerialUtil.deSerializedBytes(templateinfo));
		}
		return templateModel;
	}

	@Override
	public void cacheTemplateModel() {
		this.getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(this.templateModel));
		this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(this.templateModel.getTemplateBaseInfo()));
	}

	@Override
	public void setTemplateModel(ITemplateModel templateModel) {
		this.templateModel = templateModel;
		this.cacheTemplateModel();
	}
	
}
