package kd.epm.eb.formplugin.applybill.fileImport;

/**
 * Pairs a display name with a string code from "-1" to "1"; every name is currently an empty
 * string.
 */
enum RowType {

    NO_RELATE(getNoRelate(), "-1"),
    SELF(getSelf(), "0"),
    ANCESTOR(getAncestor(), "1");

    String name;
    String number;

    private RowType(String name, String number) {
        this.name = name;
        this.number = number;
    }

    private static String getNoRelate() {
        return "";
    }

    private static String getSelf() {
        return "";
    }

    private static String getAncestor() {
        return "";
    }

}
