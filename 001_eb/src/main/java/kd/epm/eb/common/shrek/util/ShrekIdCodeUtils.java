package kd.epm.eb.common.shrek.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.olap.dataSources.CommandInfo;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.LogStats;

/**
 * The trace codes sent with a cube command, so that the server's log of a write tells who wrote
 * it, from where and for which business event.
 */
public class ShrekIdCodeUtils {

    /**
     * These keys become the command's property names through setTraceInfo. Renaming one renames it
     * in the server's log.
     */
    public static final String TRACE_ID = "traceId";
    public static final String USER_ID = "userId";
    public static final String IP = "ip";
    public static final String EVENT = "event";

    private ShrekIdCodeUtils() {
    }

    /**
     * The trace codes of the current request: a new trace id, the user, the login address and the
     * business event of the thread's save context (when one is set).
     */
    public static Map<String, String> getDefaultIdCodes(LogStats stats) {
        Map<String, String> codes = new LinkedHashMap<>(8);
        // Each call makes a new id. Commands that share one map share the id.
        codes.put(TRACE_ID, UUID.randomUUID().toString());
        RequestContext context = RequestContext.get();
        if (context != null) {
            codes.put(USER_ID, String.valueOf(context.getCurrUserId()));
            // With no login address the key is left out, not mapped to null.
            if (context.getLoginIP() != null) {
                codes.put(IP, context.getLoginIP());
            }
        }
        SaveDataContext saveContext = OlapContext.getSaveDataContext();
        if (saveContext != null && saveContext.getEvent() != null) {
            codes.put(EVENT, saveContext.getEvent().name());
        }
        if (stats != null) {
            // The trace id also goes into the caller's stats, so a stats entry can be matched to
            // the server's log of the command.
            stats.add("olap-trace:" + codes.get(TRACE_ID));
        }
        return codes;
    }

    /**
     * Puts the trace codes into the command's properties.
     */
    public static void setTraceInfo(CommandInfo command, Map<String, String> idCodes) {
        if (command != null && idCodes != null) {
            // Each entry becomes a command property. A null command or map leaves the command as
            // it is.
            idCodes.forEach(command::put);
        }
    }
}
