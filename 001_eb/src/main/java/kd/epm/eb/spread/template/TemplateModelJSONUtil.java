package kd.epm.eb.spread.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Writes a template model to the JSON kept in the template's data field and reads it back. The JSON names the
 * class of every entry ("@type"), so interfaces (dimensions, members, entries, partitions, areas) come back as
 * the classes they were written from; only classes of the template model's own packages are accepted.
 */
public class TemplateModelJSONUtil {

    /**
     * With the trailing dot, the prefix accepts only classes inside these packages.
     */
    private static final String ACCEPTED_PACKAGE = "kd.epm.eb.spread.";

    /**
     * An own ParserConfig, so this accept entry applies only to reads made through this class.
     */
    private static final ParserConfig PARSER_CONFIG = new ParserConfig();

    static {
        PARSER_CONFIG.addAccept(ACCEPTED_PACKAGE);
    }

    public static String toJSONString(ITemplateModel templateModel) {
        return toJson(templateModel);
    }

    public static ITemplateModel parseITemplateModel(String json) {
        return read(json, ITemplateModel.class);
    }

    static String toJson(Object model) {
        if (model == null) {
            return null;
        }
        // WriteClassName writes the "@type" needed to read interfaces back.
        // DisableCircularReferenceDetect writes shared objects in full instead of as "$ref", so
        // the model must hold no reference cycle.
        return JSON.toJSONString(model, SerializerFeature.WriteClassName, SerializerFeature.DisableCircularReferenceDetect);
    }

    static <T> T read(String json, Class<T> type) {
        // Null or blank JSON reads as null instead of failing.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, type, PARSER_CONFIG);
    }

    /**
     * Writes any object of the spread model (template models, spread managers) the same way.
     */
    public static String writeModel(Object model) {
        return toJson(model);
    }

    /**
     * Reads back what {@link #writeModel(Object)} wrote.
     */
    public static <T> T readModel(String json, Class<T> type) {
        return read(json, type);
    }
}
