/*
 * Drives the RPA integration edit form through the Launcher. Save is refused without a number,
 * then refused without an attachment, and once both are given exactly one eb_rpa_integration row
 * is stored, with number RPA01.
 */
package kd.epm.eb.formplugin.rpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;

/** An RPA integration scheme of the model: its save asks for a number and a workbook, then stores the scheme. */
class RpaIntegrationEditPluginTest {
    @AfterEach
    void reset() {
        EntityStore.clear();
    }

    @Test
    void savesTheSchemeOnlyWithNumberAndWorkbook() {
        Launcher launcher = new Launcher();
        launcher.run("data epm_model {\"id\":501,\"number\":\"M01\",\"name\":\"Budget 2024\"}\n"
                + "data eb_businessmodel {\"id\":901,\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"number\":\"BM01\",\"name\":\"BM\"}");
        // The first save, with every field empty, has to print the number prompt.
        String out = launcher.run("open " + RpaIntegrationEditPlugin.class.getName() + " KEY_MODEL_ID=501 key_cate_id=0\nop save");
        assertTrue(out.contains("请输入编码。"), out);
        out = launcher.run("set number RPA01\nset name Robot\nset bizmodel 901\nop save");
        // With number, name and business model 901 set, save still has to print the attachment
        // prompt.
        assertTrue(out.contains("必须上传附件。"), out);
        // A one-byte file goes into the temp file cache. Its URL is what the upload command
        // attaches under the name book.xlsx.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("book.xlsx", new ByteArrayInputStream(new byte[] {1}), 0);
        out = launcher.run("upload attachmentpanelap book.xlsx " + url + "\nop save");
        assertEquals(1, EntityStore.list("eb_rpa_integration").size(), out);
        assertEquals("RPA01", EntityStore.list("eb_rpa_integration").get(0).getString("number"), out);
    }
}
