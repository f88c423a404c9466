package kd.epm.eb.spread.template;

import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.spread.template.afix.FixTemplateModel;

/**
 * Makes an empty template model for a template type: a fixed template (BgTemplateTypeEnum.EBFIX) gets
 * a model of areas, any other type a model of partitions.
 */
public class TemplateFactory {

    /**
     * Always the partition-based model, whatever the template's type.
     */
    public static ITemplateModel buildTemplateModel() {
        return new DefaultTemplateModel();
    }

    public static ITemplateModel buildTemplateModel(String templateType) {
        // A null or unknown type yields the partition-based DefaultTemplateModel.
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(templateType)) {
            return new FixTemplateModel();
        }
        return new DefaultTemplateModel();
    }
}
