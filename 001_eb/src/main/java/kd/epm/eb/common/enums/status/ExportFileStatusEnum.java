package kd.epm.eb.common.enums.status;

/**
 * The states of a report export or import file.
 */
public enum ExportFileStatusEnum {

    QUEUE("0"),
    EXPORT_ING("1"),
    EXPORT_END("2"),
    EXPORT_FAIL("3"),
    IMPORT_ING("4"),
    IMPORT_END("5"),
    IMPORT_FAIL("6");

    /**
     * Stored status: 0 queued, 1 to 3 export, 4 to 6 import.
     */
    private final String index;

    ExportFileStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
