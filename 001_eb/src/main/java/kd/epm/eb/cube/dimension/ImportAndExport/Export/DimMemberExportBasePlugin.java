/*
 * Queries a model's dimension members from the entity named by memberKey, optionally narrowed to
 * one view or data set. It writes them into a single-sheet in-memory workbook and saves the bytes
 * as a temporary file, whose url exportData returns. getHeaders supplies both the queried fields
 * and the column titles, and getFilter supplies the selection; both are protected so a subclass
 * can change the columns or rows.
 */
package kd.epm.eb.cube.dimension.ImportAndExport.Export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Exports the members of one dimension (of one view or data set when given) to an Excel sheet,
 * one member a row in tree order (number, name, parent number, long number, level), and returns
 * the download url of the file.
 */
public class DimMemberExportBasePlugin {

    /**
     * "eb_viewmember" makes the cataId filter use the view column; any other entity uses dataset.
     */
    protected final String memberKey;
    protected final long dimensionId;
    protected final String dimensionNumber;
    protected final String dimensionName;
    protected final String bizAppId;
    protected final long modelId;
    protected final Long cataId;

    public DimMemberExportBasePlugin(String memberKey, long dimensionId, String dimensionNumber, String dimensionName,
                                     String bizAppId, long modelId, Long cataId) {
        this.memberKey = memberKey;
        this.dimensionId = dimensionId;
        this.dimensionNumber = dimensionNumber;
        this.dimensionName = dimensionName;
        this.bizAppId = bizAppId;
        this.modelId = modelId;
        this.cataId = cataId;
    }

    /**
     * Each name is a query field, a header title and the key each cell value is read back by, so a
     * column added here must be a queryable field of the member entity.
     */
    protected String[] getHeaders() {
        return new String[]{"number", "name", "parent.number", "longnumber", "level"};
    }

    protected QFilter getFilter() {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dimensionId));
        // cataId narrows the rows only when IDUtils.isNull reports it set.
        if (!IDUtils.isNull(cataId)) {
            filter.and(new QFilter("eb_viewmember".equals(memberKey) ? "view" : "dataset", "=", cataId));
        }
        return filter;
    }

    public String exportData() throws IOException {
        String[] headers = getHeaders();
        List<DynamicObject> members = new ArrayList<>(QueryServiceHelper.query(memberKey, String.join(",", headers),
                getFilter().toArray(), "level,dseq"));
        // Sorting by long number puts every member after its parent, which is its prefix, and
        // before the next sibling: with "!" joining levels, "A!B" sorts before "A1" since '!'
        // precedes '1'. The sort is stable, so equal long numbers keep the level,dseq order of the
        // query.
        members.sort((a, b) -> String.valueOf(a.getString("longnumber")).compareTo(String.valueOf(b.getString("longnumber"))));
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The sheet title falls back to the dimension number when no name is given.
            Sheet sheet = book.createSheet(dimensionName == null ? dimensionNumber : dimensionName);
            Row head = sheet.createRow(0);
            for (int i = 0; i < headers.length; i++) {
                head.createCell(i).setCellValue(headers[i]);
            }
            int rowIndex = 1;
            for (DynamicObject member : members) {
                Row row = sheet.createRow(rowIndex++);
                for (int i = 0; i < headers.length; i++) {
                    Object value = member.get(headers[i]);
                    row.createCell(i).setCellValue(value == null ? "" : value.toString());
                }
            }
            book.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(dimensionNumber + ".xlsx",
                    new ByteArrayInputStream(out.toByteArray()), 10000);
        }
    }
}
