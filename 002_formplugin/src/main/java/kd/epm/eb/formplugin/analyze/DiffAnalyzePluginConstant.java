package kd.epm.eb.formplugin.analyze;

/**
 * The page cache keys a difference analysis page and its commands share.
 */
public interface DiffAnalyzePluginConstant {

    /**
     * How many levels the column dimension is drilled down.
     */
    String DRILL_DOWN_LEVEL = "drillDownLevel";

    /**
     * The data unit shown.
     */
    String DATA_UNIT = "dataunit";
}
