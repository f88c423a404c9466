package kd.epm.eb.spread.domain.view.js;

/**
 * The names the spread control's script uses in what it is sent.
 */
public class SpreadProperties {

    private SpreadProperties() {
    }

    /**
     * The keys of a cell value sent to the spread's updateCellValue: row, column and value.
     */
    public enum UpdataValueMethod {
        /**
         * These keys must match the ones SpreadContainer.cellsOf writes for each cell.
         */
        R("r"),
        C("c"),
        V("v");

        private final String key;

        UpdataValueMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }
}
