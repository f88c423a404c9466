/*
 * Adds data sources through the list plugin and checks what is stored: a connection URL built from
 * the address and port, a password not kept as typed, and credentials kept after a refused
 * duplicate code. Record 3102 carries quote=true, and the list refuses to delete it as a source
 * already in use.
 */
package kd.epm.eb.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.utils.EncryptUtils;

/** Data sources added from their list are saved with the connection their address and port give. */
class DataSourceListLauncherTest {

    @AfterEach
    void reset() {
        EntityStore.clear();
    }

    @Test
    void addedSourceKeepsItsConnectionAndAUsedSourceStays() {
        Launcher launcher = new Launcher();
        launcher.run("data epm_datasource {\"id\":3102,\"number\":\"ds2\",\"name\":\"Used source\",\"serveraddress\":\"h2\",\"port\":\"2\",\"username\":\"\",\"password\":\"\",\"quote\":true}");
        // The port is entered with an extra space before 8080, while the expected connection still
        // reads :8080.
        String out = launcher.run("open " + EpmDataSourceListPlugin.class.getName() + " -list=epm_datasource\nitem btn_add\n"
                + "set number DS_A\nset name Source A\nset serveraddress 10.0.0.1\nset port  8080\nset username olapuser\nset password secret\nop save\nclose");
        List<DynamicObject> saved = EntityStore.list("epm_datasource", new QFilter("number", "=", "DS_A"));
        assertEquals(1, saved.size(), out);
        assertEquals("http://10.0.0.1:8080/bos-olap-webserver/services/httpolap", saved.get(0).getString("dataconnect"), out);
        assertTrue(!"secret".equals(saved.get(0).getString("password")), out);
        // "select 0" picks the first list row; deleting the referenced source is refused and the
        // record stays.
        out = launcher.run("select 0\nitem btn_delete");
        assertTrue(out.contains("选中的数据源已经被体系引用，不可删除。"), out);
        assertEquals(1, EntityStore.list("epm_datasource", new QFilter("id", "=", 3102L)).size(), out);
    }

    @Test
    void sourceSavedAfterARefusedDuplicateKeepsItsCredentials() {
        Launcher launcher = new Launcher();
        launcher.run("data epm_datasource {\"id\":3102,\"number\":\"ds2\",\"name\":\"Used source\",\"serveraddress\":\"h2\",\"port\":\"2\",\"username\":\"\",\"password\":\"\",\"quote\":true}");
        // The first save reuses the existing code ds2 and is refused. Changing the code and saving
        // again must still store the password, which decrypts with AES back to the value that was
        // typed.
        String out = launcher.run("open " + EpmDataSourceListPlugin.class.getName() + " -list=epm_datasource\nitem btn_add\n"
                + "set number ds2\nset name Source C\nset serveraddress 10.0.0.3\nset port 7070\nset username olapuser\nset password secret\nop save\n"
                + "set number DS_C\nop save\nclose");
        assertTrue(out.contains("编码已存在。"), out);
        List<DynamicObject> saved = EntityStore.list("epm_datasource", new QFilter("number", "=", "DS_C"));
        assertEquals(1, saved.size(), out);
        assertEquals("secret", EncryptUtils.aesDecrypt(saved.get(0).getString("password")), out);
    }
}
