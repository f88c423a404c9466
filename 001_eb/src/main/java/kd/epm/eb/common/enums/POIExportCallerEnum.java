package kd.epm.eb.common.enums;

/**
 * Who asks for a report export through POI: the report itself, or an RPA export.
 */
public enum POIExportCallerEnum {

    REPORT("report"),
    RPA("rpa");

    /**
     * The caller code: "report" for the report itself, "rpa" for an RPA export.
     */
    private final String number;

    POIExportCallerEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
