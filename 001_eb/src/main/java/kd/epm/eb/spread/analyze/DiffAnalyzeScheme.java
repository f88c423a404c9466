package kd.epm.eb.spread.analyze;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.olap.api.metadata.IDataRow;

/**
 * A difference analysis scheme as a grid shows it: its analysis columns (each a data row of the cube read, or an
 * expression over the others) and its configuration (a JSON map of the scheme's options, such as the members
 * chosen for the page dimensions).
 */
public class DiffAnalyzeScheme implements Serializable {

    /**
     * Fixed serial version, so a scheme serialized earlier still reads back as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String configJson;
    /**
     * Starts empty, so columns can be added to a scheme made with the no-argument constructor; the
     * setter keeps the caller's list as given, not a copy.
     */
    private List<DiffAnalyzeColumn> analyzeColumns = new ArrayList<>(8);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getConfigJson() {
        return configJson;
    }

    public void setConfigJson(String configJson) {
        this.configJson = configJson;
    }

    public List<DiffAnalyzeColumn> getAnalyzeColumns() {
        return analyzeColumns;
    }

    public void setAnalyzeColumns(List<DiffAnalyzeColumn> analyzeColumns) {
        this.analyzeColumns = analyzeColumns;
    }

    /**
     * One analysis column: the name it is shown under, its number format (one ending in "%" shows a ratio) and
     * the data row it reads.
     */
    public static class DiffAnalyzeColumn implements Serializable {

        /**
         * Fixed serial version, so a column serialized earlier still reads back as long as the
         * fields stay compatible.
         */
        private static final long serialVersionUID = 1L;

        private String displayName;
        private String displayFormat;
        /**
         * Serializing a column serializes this data row as well, so the scheme serializes only
         * when the row object given here is serializable.
         */
        private IDataRow dataRow;

        public DiffAnalyzeColumn() {
        }

        public DiffAnalyzeColumn(String displayName, String displayFormat, IDataRow dataRow) {
            this.displayName = displayName;
            this.displayFormat = displayFormat;
            this.dataRow = dataRow;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayFormat() {
            return displayFormat;
        }

        public void setDisplayFormat(String displayFormat) {
            this.displayFormat = displayFormat;
        }

        public IDataRow getDataRow() {
            return dataRow;
        }

        public void setDataRow(IDataRow dataRow) {
            this.dataRow = dataRow;
        }
    }
}
