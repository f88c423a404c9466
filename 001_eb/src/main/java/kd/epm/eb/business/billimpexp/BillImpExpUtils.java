/*
 * Turns a bill's entity type into a BillColGroup tree of ExcelCol objects, with one column class
 * per property kind. It then numbers those columns and writes a four-row header into a new XSSF
 * workbook. The steps must run in order: getColConfig builds the tree, updateColIndex assigns
 * indices from a shared Count, and buildXFileWithHead places every header cell at those indices.
 * The header therefore depends on numbering having run first. getBaseDataProp and getPropInfo let
 * column classes find the number and name properties of the base data a field refers to.
 */
package kd.epm.eb.business.billimpexp;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.BooleanCol;
import kd.epm.eb.business.billimpexp.col.ComboCol;
import kd.epm.eb.business.billimpexp.col.DateCol;
import kd.epm.eb.business.billimpexp.col.DecimalCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.business.billimpexp.col.ItemClassCol;
import kd.epm.eb.business.billimpexp.col.ItemClassTypeCol;
import kd.epm.eb.business.billimpexp.col.MulBaseDataCol;
import kd.epm.eb.business.billimpexp.col.NumberCol;
import kd.epm.eb.business.billimpexp.col.TextCol;
import kd.epm.eb.common.applybill.Count;

/**
 * Builds the Excel column configuration of a bill from its entity metadata, numbers the columns,
 * and writes the header of an export or import-template file.
 * <p>
 * The header takes rows 0 to 3: row 0 the group (bill or entry) of each column, row 1 the column
 * key (both hidden), row 2 the column title ("*" before required ones) and row 3 the sub-title of
 * a base-data column's number and name columns. Data starts at row 4.
 */
public class BillImpExpUtils {

    /**
     * Header rows take indices 0 to 3, so the first data row has index 4.
     */
    public static final int HEAD_ROW_COUNT = 4;
    /**
     * These are the fallback property keys used when the referenced type names no number or
     * display property.
     */
    private static final String DEFAULT_NUMBER_PROP = "number";
    private static final String DEFAULT_NAME_PROP = "name";

    private BillImpExpUtils() {
    }

    /**
     * The columns of the entity's fields (base data as number + name columns, keyed "field.number"),
     * and, with withEntries, the column groups of its entries. Fields no column type can carry are left out.
     */
    public static BillColGroup getColConfig(String entityKey, DynamicObjectType entityType, boolean withEntries) {
        // The title starts as the entity key. The recursive call for an entry replaces it with the
        // entry's display name.
        BillColGroup group = new BillColGroup(entityKey, entityKey);
        IDataEntityProperty primaryKey = entityType.getPrimaryKey();
        for (IDataEntityProperty prop : entityType.getProperties()) {
            // The primary key never becomes a column.
            if (prop == primaryKey) {
                continue;
            }
            if (prop instanceof EntryProp) {
                // Entries recurse with withEntries true, so nested entries are included as well.
                // An entry with no item type is dropped.
                if (withEntries) {
                    DynamicObjectType itemType = ((EntryProp) prop).getItemType();
                    if (itemType != null) {
                        BillColGroup entry = getColConfig(prop.getName(), itemType, true);
                        entry.setTitle(prop.getDisplayName().getLocaleValue());
                        entry.setNoDb(prop.isDbIgnore());
                        group.getChildEntrys().put(prop.getName(), entry);
                    }
                }
                // An entry property never becomes a column of the group itself, whether or not
                // entries are wanted.
                continue;
            }
            ExcelCol col = newCol(prop);
            // A property gets no column when no column class matches or when initConfig rejects
            // it.
            if (col != null && col.initConfig(prop)) {
                if (col instanceof BaseDataCol) {
                    // For example, base-data field "dept" with number property "number" gets the
                    // key "dept.number". Its name column is keyed separately when the header is
                    // written.
                    col.setKey(prop.getName() + "." + ((BaseDataCol) col).getNumberProp());
                } else {
                    col.setKey(prop.getName());
                }
                col.setNoDB(prop.isDbIgnore());
                // The LinkedHashMap keeps property order, which becomes column order. A repeated
                // key replaces the earlier column at its original position.
                group.getBaseCols().put(col.getKey(), col);
            }
        }
        return group;
    }

    private static ExcelCol newCol(IDataEntityProperty prop) {
        // The first matching test wins, so a property that is an instance of several listed
        // classes gets the column of the earliest test. FieldProp is the catch-all, and any other
        // property gets no column.
        if (prop instanceof ItemClassProp) {
            return new ItemClassCol();
        }
        if (prop instanceof MulBasedataProp) {
            return new MulBaseDataCol();
        }
        if (prop instanceof BasedataProp) {
            return new BaseDataCol();
        }
        if (prop instanceof ItemClassTypeProp) {
            return new ItemClassTypeCol();
        }
        if (prop instanceof ComboProp) {
            return new ComboCol();
        }
        if (prop instanceof BooleanProp) {
            return new BooleanCol();
        }
        if (prop instanceof DateProp) {
            return new DateCol();
        }
        if (prop instanceof DecimalProp) {
            return new DecimalCol();
        }
        if (prop instanceof LongProp) {
            return new NumberCol();
        }
        if (prop instanceof TextProp || prop instanceof TextAreaProp) {
            return new TextCol();
        }
        if (prop instanceof FieldProp) {
            return new ExcelCol();
        }
        return null;
    }

    /**
     * Numbers the columns from the count on: the group's own columns first, then each entry's;
     * a base-data column takes two (number, name).
     */
    public static void updateColIndex(BillColGroup group, Count count) {
        // A group's own columns are numbered before any of its entries'.
        for (ExcelCol col : group.getBaseCols().values()) {
            col.setColIndex(count.getCount());
            count.addOne();
            if (col instanceof BaseDataCol) {
                // A base-data column takes two indices. For example, with the count at 0 and
                // columns text, base-data, date, the indices are 0, 1 (name at 2) and 3, and the
                // count ends at 4.
                count.addOne();
            }
        }
        for (BillColGroup entry : group.getChildEntrys().values()) {
            // Entries continue the same counter, so their columns follow the parent's to the
            // right.
            updateColIndex(entry, count);
        }
    }

    /** A new workbook whose first sheet holds the header of the columns (rows 0 to 3). */
    public static Workbook buildXFileWithHead(BillColGroup group) {
        Workbook workbook = new XSSFWorkbook();
        // The sheet is named after the group's title, or after its key when the title is null.
        Sheet sheet = workbook.createSheet(group.getTitle() == null ? group.getGroupKey() : group.getTitle());
        Row[] head = new Row[HEAD_ROW_COUNT];
        for (int i = 0; i < HEAD_ROW_COUNT; i++) {
            head[i] = sheet.createRow(i);
        }
        // Rows 0 and 1 are hidden through zero height. They hold the group key and column key for
        // each column.
        head[0].setZeroHeight(true);
        head[1].setZeroHeight(true);
        CellStyle textStyle = workbook.createCellStyle();
        // "@" is Excel's text format. It is set as the default style of text columns and of
        // formatted base-data columns, so values typed there stay text, such as numbers with
        // leading zeros.
        textStyle.setDataFormat(workbook.createDataFormat().getFormat("@"));
        writeHead(group, sheet, head, textStyle);
        // The freeze pane keeps all four header rows in view while scrolling.
        sheet.createFreezePane(0, HEAD_ROW_COUNT);
        return workbook;
    }

    private static void writeHead(BillColGroup group, Sheet sheet, Row[] head, CellStyle textStyle) {
        for (ExcelCol col : group.getBaseCols().values()) {
            int index = col.getColIndex();
            // Required columns get a "*" prefix, and a missing title falls back to the key. For
            // example, a required column titled "Amount" shows "*Amount".
            String title = (col.isMustInput() ? "*" : "") + (col.getTitle() == null ? col.getKey() : col.getTitle());
            // Every column repeats its group's key in row 0, so entry columns can be told apart
            // from bill columns.
            head[0].createCell(index).setCellValue(group.getGroupKey());
            head[1].createCell(index).setCellValue(col.getKey());
            head[2].createCell(index).setCellValue(title);
            if (col instanceof BaseDataCol) {
                BaseDataCol baseDataCol = (BaseDataCol) col;
                head[0].createCell(index + 1).setCellValue(group.getGroupKey());
                // The name column's key is built from getRealKey and the name property, for
                // example "dept.name", not from the number column's key.
                head[1].createCell(index + 1).setCellValue(col.getRealKey() + "." + baseDataCol.getNameProp());
                Cell nameTitle = head[2].createCell(index + 1);
                head[3].createCell(index).setCellValue(baseDataCol.getNumberPropText());
                head[3].createCell(index + 1).setCellValue(baseDataCol.getNamePropText());
                // With combineQ, the title cell spans both columns in row 2. Otherwise the same
                // title is written over each column.
                if (baseDataCol.isCombineQ()) {
                    sheet.addMergedRegion(new CellRangeAddress(2, 2, index, index + 1));
                } else {
                    nameTitle.setCellValue(title);
                }
                if (baseDataCol.getNumberFormat() != null) {
                    sheet.setDefaultColumnStyle(index, textStyle);
                }
                if (baseDataCol.getNameFormat() != null) {
                    sheet.setDefaultColumnStyle(index + 1, textStyle);
                }
            } else {
                // Row 3 gets an empty cell, and rows 2 and 3 are merged so a single column's title
                // fills both header rows.
                head[3].createCell(index);
                sheet.addMergedRegion(new CellRangeAddress(2, 3, index, index));
                if (col instanceof TextCol) {
                    sheet.setDefaultColumnStyle(index, textStyle);
                }
            }
        }
        // Entries write into the same four rows at their own indices, after the parent's columns.
        for (BillColGroup entry : group.getChildEntrys().values()) {
            writeHead(entry, sheet, head, textStyle);
        }
    }

    /** The base-data property a column of the property refers through (a multi-select's row reference). */
    public static BasedataProp getBaseDataProp(IDataEntityProperty prop) {
        if (prop instanceof MulBasedataProp) {
            // A multi-select column refers through the base-data property of its rows.
            return ((MulBasedataProp) prop).getRefBaseProp();
        }
        // Any other property that is not base data gives null.
        return prop instanceof BasedataProp ? (BasedataProp) prop : null;
    }

    /**
     * The number (isNumber) or name property of the referenced base data: its key, or with isText
     * its caption ("编码"/"名称" as the referenced type names them).
     */
    public static String getPropInfo(BasedataProp prop, boolean isText, boolean isNumber) {
        // The key comes from the base-data property's own setting for its number or display field.
        String key = isNumber ? prop.getNumberProp() : prop.getDisplayProp();
        if (key == null || key.isEmpty()) {
            key = isNumber ? DEFAULT_NUMBER_PROP : DEFAULT_NAME_PROP;
        }
        // Without isText the key itself is returned, as used for column keys.
        if (!isText) {
            return key;
        }
        IDataEntityProperty target = isNumber ? prop.getNumbProp() : prop.getDispProp();
        // When the property holds no direct link to the field, the field is looked up by key in
        // the referenced complex type.
        if (target == null && prop.getDynamicComplexPropertyType() != null) {
            target = prop.getDynamicComplexPropertyType().getProperty(key);
        }
        // The caption is in the current locale. When no field is found, the key stands in as the
        // text.
        return target == null ? key : target.getDisplayName().getLocaleValue();
    }
}
