package kd.epm.eb.formplugin.report.excel;

import java.io.Serializable;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The rule that names exported report files: the fields chosen for the name (organisation, period, data type,
 * version, by number or name, or a fixed value), joined by a joiner. A scheme keeps the rule as a serialized map
 * with "selectedFiled" (a list of {@link FiledMember}), "joiner" and "fixvalue".
 */
public class BgmReportExportFileRulePlugin extends AbstractFormPlugin {

    /**
     * One field of the file name rule: the field's number (e.g. "entity.name", "period.number", "fixvalue"),
     * its caption, and whether it is chosen for the name.
     */
    public static class FiledMember implements Serializable {

        /**
         * A fixed id keeps members serialized earlier readable after compatible changes to the
         * class.
         */
        private static final long serialVersionUID = 1L;

        /**
         * These property names are the names a member is stored under in the rule's map; renaming
         * them changes the stored form.
         */
        private String filedNumber;
        private String filedName;
        private boolean selected;

        /**
         * Empty, so a member can be created first and then filled through the setters.
         */
        public FiledMember() {
        }

        public FiledMember(String filedNumber, String filedName, boolean selected) {
            this.filedNumber = filedNumber;
            this.filedName = filedName;
            this.selected = selected;
        }

        public String getFiledNumber() {
            return filedNumber;
        }

        public void setFiledNumber(String filedNumber) {
            this.filedNumber = filedNumber;
        }

        public String getFiledName() {
            return filedName;
        }

        public void setFiledName(String filedName) {
            this.filedName = filedName;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
