package kd.epm.eb.formplugin.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.FileStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** A workbook of the user's own, uploaded from a local file, is what the account member import reads into members. */
class MemberImportUploadLauncherTest {

    /**
     * Clear the store and the model cache after each test, so that no member outlives the test.
     */
    @AfterEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.removeAllModel();
    }

    @Test
    void importReadsTheUploadedWorkbookIntoMembers(@TempDir Path dir) throws Exception {
        Launcher launcher = new Launcher();
        try (InputStream in = getClass().getResourceAsStream("/formsopen/prelude.txt")) {
            launcher.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The permission row that lists user 1001 on model 501.
        launcher.run("data epm_modelperm {\"id\":5011,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":1001}}]}");
        // Unlike the dimension imports, this form is also given dataset 951.
        String out = launcher.run("open " + AccountMemberImport.class.getName() + " model:long=501 dimensionId:long=602 dimensionNumber=Account"
                + " memberKey=epm_accountmembertree isSysDim=1 viewId:long=0 dataset:long=951\nclick btndownload");
        Matcher url = Pattern.compile("client action: download (\\S+)").matcher(out);
        assertTrue(url.find(), out);
        // the template, filled in as a user does: a member A05 under the root, saved as a file of the user's
        Path file = dir.resolve("accounts.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(FileStore.open("tempfile/" + url.group(1).replaceAll(".*id=", "")));
             OutputStream os = Files.newOutputStream(file)) {
            // the columns: number, name, short name, parent number, then the account's own properties (left empty)
            Row row = book.getSheetAt(0).createRow(3);
            // Only columns 0, 1 and 3 get cells; the short name and the property columns have no
            // cells at all.
            row.createCell(0).setCellValue("A05");
            row.createCell(1).setCellValue("Travel");
            // The parent number is the dimension's root, "Account".
            row.createCell(3).setCellValue("Account");
            book.write(os);
        }
        // The upload takes the workbook from the temp directory, not from FileStore, so the import
        // must read a file it did not produce itself.
        out = launcher.run("upload attachmentpanelap " + file + "\nclick btnok");
        // Exactly one A05 must exist, so the import creates no duplicate.
        assertEquals(1, EntityStore.list("epm_accountmembertree", new QFilter("number", "=", "A05")).size(), out);
    }
}
