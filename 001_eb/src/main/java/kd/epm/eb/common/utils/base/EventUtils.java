package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;

/**
 * Writes front-end events as script: the eval lines of an event, and the handler an element's on... attribute
 * runs, which hands the lines to the method of the page's custom control.
 */
public class EventUtils {

    private EventUtils() {
    }

    /** The event's eval lines as one script; with consoleBoolean the script is also logged in the console first. */
    public static String getEventEvalString(EventPojo eventPojo) {
        EvalPojo evalPojo = eventPojo == null ? null : eventPojo.getEvalPojo();
        List<String> lineList = new ArrayList<>(evalPojo == null || evalPojo.getEvalStringList() == null ? 0 : evalPojo.getEvalStringList().size());
        if (evalPojo != null && evalPojo.getEvalStringList() != null) {
            for (String line : evalPojo.getEvalStringList()) {
                String trimmed = line.trim();
                // Each line is trimmed and given exactly one closing semicolon, so joining without
                // separators keeps statements apart, e.g. "a()" and "b();" give a();b();
                lineList.add(trimmed.endsWith(";") ? trimmed : trimmed + ";");
            }
        }
        String script = String.join("", lineList);
        if (evalPojo != null && Boolean.TRUE.equals(evalPojo.getConsoleBoolean())) {
            // The script is logged as a JSON string literal, so its quotes and newlines stay valid
            // inside console.log.
            return "console.log(" + JsonUtils.getJsonString(script) + ");" + script;
        }
        return script;
    }

    /**
     * The handler of an element event: stops the default action when asked, then calls the method (methodNameString)
     * of the window with the page id, the custom control key and the event's script (Base64).
     */
    public static String getEventFunctionString(EventPojo eventPojo) {
        StringBuilder sb = new StringBuilder();
        // eventPojo must not be null here, unlike in getEventEvalString.
        if (Boolean.TRUE.equals(eventPojo.getPreventDefaultBoolean())) {
            sb.append("event.preventDefault();event.stopPropagation();");
        }
        Map<String, String> argMap = new LinkedHashMap<>(4);
        argMap.put("pageId", eventPojo.getPageIdString());
        argMap.put("customControlKey", eventPojo.getCustomControlKeyString());
        // Base64 lets the script travel as plain text inside the JSON argument.
        argMap.put("eval", StrUtils.getBase64EncodeString(getEventEvalString(eventPojo)));
        String methodName = eventPojo.getMethodNameString();
        // Without a method name, the script itself becomes the handler body.
        if (methodName == null) {
            sb.append(getEventEvalString(eventPojo));
        } else {
            sb.append("window.").append(methodName).append('(').append(JsonUtils.getJsonString(argMap)).append(");");
        }
        return sb.toString();
    }
}
