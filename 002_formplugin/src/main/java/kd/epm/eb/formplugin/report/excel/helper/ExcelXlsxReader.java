/*
 * Each sheet of an xlsx package is turned into a list of rows of ImportCell by SAX-parsing the
 * sheet XML, with shared strings and styles looked up from the package as cells are met. read
 * opens the package, gives each sheet a fresh SheetHandler and stores its table under the sheet
 * name. Between the start, text and end events of a cell, the handler keeps the current row,
 * column, type and format as state. A row or cell with no position attribute takes the position
 * after the previous one; missing rows become empty lists, and missing cells before a value become
 * NULL cells with empty text.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import kd.epm.eb.formplugin.report.excel.entity.ImportCell;

/**
 * Reads an xlsx workbook as a stream of sheet XML (no whole workbook in memory): each sheet becomes a table of
 * cells, rows and columns by their place in the sheet, gaps filled with empty cells, each cell keeping its type,
 * raw text, shown text and number format.
 */
public class ExcelXlsxReader {

    /**
     * The kind of a cell's value as the sheet XML marks it (attribute t, or a date format on a number).
     */
    public enum CellDataType {
        /**
         * NULL marks only the filler cells; FORMULA is used for t="str", and DATE for a number
         * whose style has a date format.
         */
        BOOL, ERROR, FORMULA, INLINESTR, SSTINDEX, NUMBER, DATE, NULL
    }

    /**
     * One formatter is shared by every sheet this reader parses.
     */
    private final DataFormatter formatter = new DataFormatter();

    /**
     * The sheets of the workbook by name, in workbook order.
     */
    public Map<String, List<List<ImportCell>>> read(InputStream inputStream) throws IOException {
        Map<String, List<List<ImportCell>>> sheets = new LinkedHashMap<>(8);
        try (OPCPackage pkg = OPCPackage.open(inputStream)) {
            XSSFReader reader = new XSSFReader(pkg);
            ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(pkg);
            StylesTable styles = reader.getStylesTable();
            // The cast gives access to getSheetName, which names the sheet most recently returned
            // by next, so it must be called after next.
            XSSFReader.SheetIterator it = (XSSFReader.SheetIterator) reader.getSheetsData();
            while (it.hasNext()) {
                try (InputStream sheet = it.next()) {
                    SheetHandler handler = new SheetHandler(strings, styles);
                    XMLReader parser = XMLHelper.newXMLReader();
                    parser.setContentHandler(handler);
                    parser.parse(new InputSource(sheet));
                    sheets.put(it.getSheetName(), handler.table);
                }
            }
        } catch (OpenXML4JException | SAXException | ParserConfigurationException e) {
            // Package, parser and SAX errors are rethrown as IOException, so a caller handles one
            // exception type; ImportManager turns it into an "exception" result.
            throw new IOException(e.getMessage(), e);
        }
        return sheets;
    }

    private class SheetHandler extends DefaultHandler {
        private final ReadOnlySharedStringsTable strings;
        private final StylesTable styles;
        /**
         * The list index is the zero-based row number in the sheet.
         */
        private final List<List<ImportCell>> table = new ArrayList<>(64);
        private final StringBuilder text = new StringBuilder();
        private List<ImportCell> row;
        /**
         * Starting at -1 makes a first row without an r attribute land at index 0.
         */
        private int rowIndex = -1;
        private int colIndex = -1;
        private CellDataType type = CellDataType.NUMBER;
        private short formatIndex;
        private String formatString;
        private boolean inValue;

        SheetHandler(ReadOnlySharedStringsTable strings, StylesTable styles) {
            this.strings = strings;
            this.styles = styles;
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) {
            // localName is empty when the parser is not namespace-aware, so the qualified name is
            // used instead.
            String tag = localName == null || localName.isEmpty() ? name : localName;
            if ("row".equals(tag)) {
                String r = attributes.getValue("r");
                // The r attribute is one-based; r="5" gives index 4, the table is padded with
                // empty rows until it holds 4, and the new row is then added at index 4.
                int index = r == null ? rowIndex + 1 : Integer.parseInt(r) - 1;
                while (table.size() < index) {
                    table.add(new ArrayList<>(0));
                }
                rowIndex = index;
                row = new ArrayList<>(16);
                table.add(row);
                // The column resets for each row, so a first cell without an r attribute takes
                // column 0.
                colIndex = -1;
            } else if ("c".equals(tag)) {
                String ref = attributes.getValue("r");
                // For example, "C5" gives column 2.
                colIndex = ref == null ? colIndex + 1 : new CellReference(ref).getCol();
                setType(attributes);
            } else if ("v".equals(tag) || "t".equals(tag) || "f".equals(tag)) {
                // Text is cleared at each v, t or f start, but it is collected only inside v and
                // t, so formula text never becomes the value.
                inValue = !"f".equals(tag);
                text.setLength(0);
            }
        }

        private void setType(Attributes attributes) {
            String t = attributes.getValue("t");
            String s = attributes.getValue("s");
            // Type and format are reset for each cell so that nothing carries over from the
            // previous cell.
            type = CellDataType.NUMBER;
            formatIndex = -1;
            formatString = null;
            if ("b".equals(t)) {
                type = CellDataType.BOOL;
            } else if ("e".equals(t)) {
                type = CellDataType.ERROR;
            } else if ("inlineStr".equals(t)) {
                type = CellDataType.INLINESTR;
            } else if ("s".equals(t)) {
                type = CellDataType.SSTINDEX;
            } else if ("str".equals(t)) {
                type = CellDataType.FORMULA;
            }
            // Without an s attribute, formatIndex stays -1 and formatString stays null, so the
            // number is kept as raw text later.
            if (s != null && styles != null) {
                XSSFCellStyle style = styles.getStyleAt(Integer.parseInt(s));
                formatIndex = style.getDataFormat();
                formatString = style.getDataFormatString();
                if (formatString == null) {
                    // When the style has no format string, the built-in format for the index is
                    // used.
                    formatString = BuiltinFormats.getBuiltinFormat(formatIndex);
                }
                // Only plain numbers become DATE; a DATE cell keeps its raw serial text as its
                // shown value, because the switch below formats only NUMBER.
                if (type == CellDataType.NUMBER && org.apache.poi.ss.usermodel.DateUtil.isADateFormat(formatIndex, formatString)) {
                    type = CellDataType.DATE;
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may deliver one value in several chunks, so they are appended.
            if (inValue) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) {
            String tag = localName == null || localName.isEmpty() ? name : localName;
            // A cell is added only when a value ends, so a cell with a style but no v or inline t
            // is not stored, and its column is filled as NULL only if a later cell in the row has
            // a value.
            if ("v".equals(tag) || ("t".equals(tag) && type == CellDataType.INLINESTR)) {
                inValue = false;
                String original = text.toString();
                String value;
                switch (type) {
                    case SSTINDEX:
                        // The raw text is an index into the shared strings; "3" gives the fourth
                        // string.
                        value = new XSSFRichTextString(strings.getItemAt(Integer.parseInt(original)).getString()).toString();
                        break;
                    case NUMBER:
                        // A styled number is shown as it would be formatted; 0.5 with format "0%"
                        // becomes "50%".
                        value = formatString == null ? original
                                : formatter.formatRawCellContents(Double.parseDouble(original), formatIndex, formatString);
                        break;
                    default:
                        value = original;
                        break;
                }
                // If the first value of a row is in column C (index 2), two NULL cells are added
                // first, at 0 and 1.
                while (row.size() < colIndex) {
                    row.add(new ImportCell(CellDataType.NULL, (short) -1, null, "", ""));
                }
                ImportCell cell = new ImportCell(type, formatIndex, formatString, original, value);
                // A cell in the next free slot is appended; a cell at an earlier column, already
                // filled, replaces what is there.
                if (row.size() == colIndex) {
                    row.add(cell);
                } else {
                    row.set(colIndex, cell);
                }
            }
        }
    }
}
