package kd.epm.eb.formplugin.applybill.fileImport;

/**
 * Pairs a display name with a string code from "-1" to "2"; every name is currently an empty
 * string.
 */
enum DataType {

    /**
     * The code is kept as a string, such as "-1", not as a number.
     */
    ROOT(getRoot(), "-1"),
    NOT_DETAIL(getNotDetail(), "0"),
    COLLECT_DETAIL(getCollectDetail(), "1"),
    DETAIL(getDetail(), "2");

    String name;
    String number;

    private DataType(String name, String number) {
        this.name = name;
        this.number = number;
    }

    private static String getRoot() {
        return "";
    }

    private static String getNotDetail() {
        return "";
    }

    private static String getCollectDetail() {
        return "";
    }

    private static String getDetail() {
        return "";
    }

}
