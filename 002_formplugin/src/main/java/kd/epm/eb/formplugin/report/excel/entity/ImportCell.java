/*
 * Holds one spreadsheet cell read during import and turns it into its final text. Each cell
 * carries a resolved value, the raw originalValue, and the number format index and string.
 * getDataValue chooses among these by nextDataType, and uses the given DataFormatter only for
 * percentage numbers and dates. The three-argument constructor keeps the SSTINDEX default, so such
 * cells return value unchanged.
 */
package kd.epm.eb.formplugin.report.excel.entity;

import kd.epm.eb.formplugin.report.excel.helper.ExcelXlsxReader;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class ImportCell {

    /**
     * Decides which branch getDataValue takes; it stays SSTINDEX unless the five-argument
     * constructor or the setter changes it.
     */
    private ExcelXlsxReader.CellDataType nextDataType = ExcelXlsxReader.CellDataType.SSTINDEX;

    private String value;
    /**
     * Raw text used by the BOOL, ERROR, FORMULA, INLINESTR, percentage NUMBER and DATE branches;
     * NUMBER and DATE parse it as a double, so there it must hold a number.
     */
    private String originalValue;
    private short formatIndex;
    private String formatString;

    public ImportCell(short formatIndex, String formatString, String value) {
        this.formatIndex = formatIndex;
        this.formatString = formatString;
        this.value = value;
    }

    public ImportCell(ExcelXlsxReader.CellDataType nextDataType, short formatIndex, String formatString, String originalValue, String value) {
        this.nextDataType = nextDataType;
        this.formatIndex = formatIndex;
        this.formatString = formatString;
        this.originalValue = originalValue;
        this.value = value;
    }
    public ExcelXlsxReader.CellDataType getNextDataType() {
        return nextDataType;
    }

    public void setNextDataType(ExcelXlsxReader.CellDataType nextDataType) {
        this.nextDataType = nextDataType;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    public short getFormatIndex() {
        return formatIndex;
    }

    public void setFormatIndex(short formatIndex) {
        this.formatIndex = formatIndex;
    }

    public String getFormatString() {
        return formatString;
    }

    public void setFormatString(String formatString) {
        this.formatString = formatString;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDataValue(DataFormatter formatter){
        String thisStr = "";
        switch (nextDataType) {
            case BOOL:
                // Only the first character counts: '0' gives FALSE and anything else gives TRUE;
                // an empty originalValue makes charAt throw.
                char first = originalValue.charAt(0);
                thisStr = first == '0' ? "FALSE" : "TRUE";
                break;
            case ERROR:
                thisStr = "\"ERROR:" + originalValue + '"';
                break;
            case FORMULA:
                thisStr = '"' + originalValue + '"';
                break;
            case INLINESTR:
                XSSFRichTextString rtsi = new XSSFRichTextString(originalValue);
                thisStr = rtsi.toString();
                break;
            case SSTINDEX:
                thisStr = value;
                break;
            case NUMBER:
                // Only formats containing % are rendered again from the raw number, e.g. 0.25 with
                // format 0% becomes 25%; other numbers keep value.
                if(formatString != null && formatString.contains("%")){
                    thisStr = formatter.formatRawCellContents(Double.parseDouble(originalValue), formatIndex, formatString).trim();
                }else{
                    thisStr = value;
                }
                break;
            case DATE:
                // Every T in the formatted text becomes a space and any zero time is removed, so
                // text shaped like yyyy-MM-ddT00:00:00 ends as only the date part after the final
                // trim.
                thisStr = formatter.formatRawCellContents(Double.parseDouble(originalValue), formatIndex, formatString);
                // 对日期字符串作特殊处理, 去掉T
                thisStr = thisStr.replace("T", " ");
                // 去掉零点时间部分
                thisStr = thisStr.replace("00:00:00","");
                break;
            default:
                // Any other type yields a blank, which the trim below reduces to an empty string.
                thisStr = " ";
                break;
        }

        thisStr = thisStr.trim();
        return thisStr;
    }

}
