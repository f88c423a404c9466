package kd.epm.eb.spread.template.spread;

import kd.epm.eb.spread.template.ITemplateModel;

/**
 * A plugin that holds a template model and keeps it in its page cache.
 */
public interface ITemplateModelSupport {

    ITemplateModel getTemplateModel();

    void setTemplateModel(ITemplateModel templateModel);

    void cacheTemplateModel();
}
