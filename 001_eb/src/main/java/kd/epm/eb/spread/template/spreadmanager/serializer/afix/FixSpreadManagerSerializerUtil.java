package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;

/**
 * Writes a fixed report's spread manager (its areas with their header members and cells) to JSON for the page
 * cache and reads it back, in the form of {@link TemplateModelJSONUtil}.
 */
public class FixSpreadManagerSerializerUtil {

    public static String toJson(IEbSpreadManager spreadManager) {
        return TemplateModelJSONUtil.writeModel(spreadManager);
    }

    /**
     * Reads into FixSpreadManager so its area managers and float members come back; writing uses
     * the same writer as any spread manager.
     */
    public static FixSpreadManager read(String json) {
        return TemplateModelJSONUtil.readModel(json, FixSpreadManager.class);
    }
}
