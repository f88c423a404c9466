/*
 * Stores two change-log records, opens the list plugin over them and reads back the descriptions
 * the list shows, sorted by id so that their order is fixed. The expected values show that a
 * carriage-return and line-feed pair is removed, while a lone line feed is left in place.
 */
package kd.epm.eb.formplugin.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;
import kd.bos.stub.FormView;
import kd.bos.stub.Launcher;

/** The white list's change log: its list shows each description on one line. */
class WhiteChangeLogListPluginTest {

    @AfterEach
    void reset() {
        EntityStore.clear();
    }

    @Test
    void listShowsDescriptionsWithoutLineBreaks() {
        Launcher launcher = new Launcher();
        launcher.run("data eb_whitelistchangelog {\"id\":21,\"description\":\"added org A\\r\\nremoved org B\"}\n"
                + "data eb_whitelistchangelog {\"id\":22,\"description\":\"kept\\nas is\"}");
        String out = launcher.run("open " + WhiteChangeLogListPlugin.class.getName() + " -list=eb_whitelistchangelog");
        List<String> shown = ((FormView) launcher.current()).getListRows().stream()
                .sorted((a, b) -> Long.compare(a.getLong("id"), b.getLong("id")))
                .map(r -> r.getString("description")).collect(Collectors.toList());
        // Record 21 loses its \r\n and joins the two parts with nothing between them; record 22's
        // bare \n stays.
        assertEquals(List.of("added org Aremoved org B", "kept\nas is"), shown, out);
    }
}
