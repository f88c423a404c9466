package kd.epm.eb.spread.template.afix.serializer;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;

/**
 * Writes a fixed template's model to JSON and reads it back, in the form of {@link TemplateModelJSONUtil}.
 */
public class FixtemplateSerializerUtil {

    public static String toJson(ITemplateModel templateModel) {
        return TemplateModelJSONUtil.writeModel(templateModel);
    }

    /**
     * The result is always built as a FixTemplateModel, whatever model type wrote the JSON.
     */
    public static FixTemplateModel read(String json) {
        return TemplateModelJSONUtil.readModel(json, FixTemplateModel.class);
    }
}
