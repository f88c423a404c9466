// Stand-in for the host platform: a tip shown at a field (a missing value, a wrong value).
package kd.bos.form;

public class FieldTip {
    public enum FieldTipsLevel {
        Info, Warning, Error
    }

    public enum FieldTipsTypes {
        notNull, others
    }

    private final FieldTipsLevel level;
    private final FieldTipsTypes type;
    private final String fieldKey;
    private final String tip;

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.level = level;
        this.type = type;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public FieldTipsLevel getLevel() {
        return level;
    }

    public FieldTipsTypes getType() {
        return type;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getTip() {
        return tip;
    }

    @Override
    public String toString() {
        return level + " " + fieldKey + ": " + tip;
    }
}
