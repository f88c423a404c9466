package kd.epm.eb.spread.template.spreadmanager.serializer;

import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * Writes a report's spread manager (book, header members, page members, formulas) to JSON for the page cache and
 * reads it back, in the form of {@link TemplateModelJSONUtil}.
 */
public class EbSpreadManagerSerializerUtil {

    public static String toJson(IEbSpreadManager spreadManager) {
        return TemplateModelJSONUtil.writeModel(spreadManager);
    }

    /**
     * Reads as the interface type; FixSpreadManagerSerializerUtil reads into FixSpreadManager
     * instead.
     */
    public static IEbSpreadManager read(String json) {
        return TemplateModelJSONUtil.readModel(json, IEbSpreadManager.class);
    }
}
