/*
 * Imports entity and intercompany members the way a user does: open the plugin, download its
 * template, fill in rows, upload the file and confirm. importRows finds the download URL in the
 * output and reads the template from the stub file store. It writes the rows and saves the
 * workbook to a temporary file, which it then uploads. The tests read the stored members
 * afterwards and, for a refused row, the error workbook that the import offers for download.
 */
package kd.epm.eb.formplugin.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.FileStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** The import plugins that the dimension manager's import opens for the entity and intercompany dimensions. */
class DimensionMemberImportLauncherTest {

    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    /**
     * Loads the shared prelude and grants user 1001 access to model 501; each test builds its own
     * launcher.
     */
    private static Launcher prelude() throws Exception {
        Launcher launcher = new Launcher();
        try (InputStream in = DimensionMemberImportLauncherTest.class.getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        launcher.run("data epm_modelperm {\"id\":5011,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":1001}}]}");
        return launcher;
    }

    /** Opens the plugin as MemberFileImportAction does, fills its downloaded template with the rows and imports it. */
    private static String importRows(Launcher launcher, Class<?> plugin, String dimension, Path dir, String[]... rows) throws Exception {
        // the dimension: its id, number and member entity
        String[] dim = dimension.split(" ");
        // The dimension argument is "id number memberEntity". For example, "601 Entity
        // epm_entitymembertree" gives dimensionId 601, dimensionNumber Entity and memberKey
        // epm_entitymembertree.
        String out = launcher.run("open " + plugin.getName() + " model:long=501 dimensionId:long=" + dim[0] + " dimensionNumber=" + dim[1]
                + " memberKey=" + dim[2] + " isSysDim=1 viewId:long=0\nclick btndownload");
        Matcher url = Pattern.compile("client action: download (\\S+)").matcher(out);
        assertTrue(url.find(), out);
        Path file = dir.resolve("members.xlsx");
        // The file-store key is "tempfile/" plus whatever follows the last "id=" in the URL,
        // because the greedy ".*id=" removes everything up to it.
        try (XSSFWorkbook book = new XSSFWorkbook(FileStore.open("tempfile/" + url.group(1).replaceAll(".*id=", "")));
             OutputStream os = Files.newOutputStream(file)) {
            Sheet sheet = book.getSheetAt(0);
            for (int i = 0; i < rows.length; i++) {
                // Data rows start at row index 3, the fourth row, so the template's own rows above
                // are left as written.
                Row row = sheet.createRow(3 + i);
                for (int c = 0; c < rows[i].length; c++) {
                    row.createCell(c).setCellValue(rows[i][c]);
                }
            }
            book.write(os);
        }
        return launcher.run("upload attachmentpanelap " + file + "\nclick btnok");
    }

    /**
     * Returns null when no stored member has that number, which is how a refused row is detected.
     */
    private static DynamicObject member(String entity, String number) {
        return EntityStore.list(entity, new QFilter("number", "=", number)).stream().findFirst().orElse(null);
    }

    @Test
    void entityRowsBecomeMembersUnderTheirParentsWithTheirSimpleNameAndAggregation(@TempDir Path dir) throws Exception {
        Launcher launcher = prelude();
        // number, name, simple name, parent number, aggregation; E06's parent is the row before it
        String out = importRows(launcher, EntityMemberImport.class, "601 Entity epm_entitymembertree", dir,
                new String[]{"E05", "Sales", "SL", "Entity", "减(-)"}, new String[]{"E06", "Sales East", "", "E05", ""});
        DynamicObject sales = member("epm_entitymembertree", "E05");
        // E05 names the root "Entity" as its parent, so it lands under 701. Its aggregation, given
        // as 减(-), is stored as code 2. E06 takes E05's long number plus its own.
        assertEquals(701L, sales.getLong("parent"), out);
        assertEquals("SL", sales.getString("simplename"), out);
        assertEquals("2", sales.getString("aggoprt"), out);
        assertEquals("Entity!E05!E06", member("epm_entitymembertree", "E06").getString("longnumber"), out);
    }

    @Test
    void intercompanyRowsGoUnderTheExternalOrganizationsOnly(@TempDir Path dir) throws Exception {
        Launcher launcher = prelude();
        // Adds ICOEntity under root 711, so that an external organization exists for IC05 to name
        // as its parent.
        launcher.run("data epm_icmembertree {\"id\":8111,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"dimension\":{\"_entity\":\"epm_dimension\",\"id\":611},"
                + "\"number\":\"ICOEntity\",\"name\":\"External\",\"longnumber\":\"InternalCompany!ICOEntity\",\"parent\":{\"_entity\":\"epm_icmembertree\",\"id\":711},\"level\":2,\"dseq\":2,\"isleaf\":true}");
        // number, name, parent number, aggregation: the second row has no parent, so it would go under the root
        String out = importRows(launcher, InternalCompanyMemberImport.class, "611 InternalCompany epm_icmembertree", dir,
                new String[]{"IC05", "Partner A", "ICOEntity", ""}, new String[]{"IC06", "Partner B", "", ""});
        assertEquals(8111L, member("epm_icmembertree", "IC05").getLong("parent"), out);
        // IC06 names no parent, so it would go under the root; it is refused and never stored.
        assertNull(member("epm_icmembertree", "IC06"), out);
        Matcher url = Pattern.compile("client action: download (\\S+)").matcher(out);
        assertTrue(url.find(), out);
        // The error workbook has the same layout as the template, so row index 4, the second data
        // row, is IC06's row, and its first cell holds the message.
        try (XSSFWorkbook errors = new XSSFWorkbook(FileStore.open("tempfile/" + url.group(1).replaceAll(".*id=", "")))) {
            assertEquals("往来组织只允许外部组织新增下级", errors.getSheetAt(0).getRow(4).getCell(0).getStringCellValue(), out);
        }
    }
}
