package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an import template file holds: its name, one sheet with a title row, a notes row and the column headers (key
 * -> header, in order), and the drop-down choices of columns (column index -> choices).
 */
public class ImportEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String templateName;
    private String sheetName;
    private String sheetTitle;
    private String sheetNotes;
    /**
     * Key -> header, kept in insertion order, which is the order the columns are laid out in. The
     * getter hands back this live map, so callers fill it in place.
     */
    private Map<String, Header> sheetHeaderMap = new LinkedHashMap<>();
    /**
     * Column index -> the choices offered for that column. A column without an entry has no
     * drop-down.
     */
    private Map<Integer, String[]> comboBoxList = new LinkedHashMap<>();

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetTitle() {
        return sheetTitle;
    }

    public void setSheetTitle(String sheetTitle) {
        this.sheetTitle = sheetTitle;
    }

    public String getSheetNotes() {
        return sheetNotes;
    }

    public void setSheetNotes(String sheetNotes) {
        this.sheetNotes = sheetNotes;
    }

    public Map<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }

    /**
     * Replaces the map outright, so column order then follows the iteration order of the map
     * passed in.
     */
    public void setSheetHeaderMap(Map<String, Header> sheetHeaderMap) {
        this.sheetHeaderMap = sheetHeaderMap;
    }

    public Map<Integer, String[]> getComboBoxList() {
        return comboBoxList;
    }

    public void setComboBoxList(Map<Integer, String[]> comboBoxList) {
        this.comboBoxList = comboBoxList;
    }
}
