/*
 * Checks which rows the offset execution log list shows for model 501 when it is opened through a
 * launcher command. The launcher runs script lines that seed the entity store. Each test opens the
 * list and reads the row ids from the current view. The request user is set back to 1001 and the
 * store is cleared after each test, so a user switch or an added row does not carry into the next
 * case.
 */
package kd.epm.eb.formplugin.combinoffset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.stub.EntityStore;
import kd.bos.stub.FormView;
import kd.bos.stub.Launcher;

/** The offset execution log list: rows of the opened model, only one's own rows for a user who does not manage it. */
class OffsetExecuteLogPluginTest {
    /**
     * The list form plus the model id 501, passed as a long custom parameter; every test opens the
     * list with this command.
     */
    private static final String OPEN = "open list:eb_offsetexecutelog KEY_MODEL_ID:long=501";

    private Launcher launcher;

    @BeforeEach
    void data() {
        launcher = new Launcher();
        // User 1001 is in the permission entry of model 501. Logs 11 and 12 belong to model 501
        // with different creators, and log 13 belongs to model 502, so no case may list it.
        launcher.run("data epm_model {\"id\":501,\"number\":\"M01\",\"name\":\"Budget 2024\"}\n"
                + "data epm_modelperm {\"model\":501,\"modelpermentry\":[{\"eusers\":1001}]}\n"
                + "data eb_offsetexecutelog {\"id\":11,\"model\":501,\"creater\":1001}\n"
                + "data eb_offsetexecutelog {\"id\":12,\"model\":501,\"creater\":2002}\n"
                + "data eb_offsetexecutelog {\"id\":13,\"model\":502,\"creater\":2002}");
    }

    @AfterEach
    void reset() {
        // The user id lives in the request context across tests, so it goes back to 1001 after the
        // test that switches to 2002.
        RequestContext.get().setUserId("1001");
        EntityStore.clear();
    }

    private List<Long> listedIds(String out) {
        FormView view = (FormView) launcher.current();
        assertEquals("bos_list", view.getFormId(), out);
        assertTrue(view.getPlugins().stream().anyMatch(OffsetExecuteLogPlugin.class::isInstance), out);
        // The ids are sorted so the assertions do not depend on the order of the list rows. The
        // checks above make sure the rows come from a list view that carries the plugin.
        return view.getListRows().stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
    }

    @Test
    void managerSeesEveryRowOfTheModel() {
        String out = launcher.run(OPEN);
        assertEquals(List.of(11L, 12L), listedIds(out), out);
    }

    @Test
    void otherUserSeesOnlyTheRowsHeCreated() {
        RequestContext.get().setUserId("2002");
        String out = launcher.run(OPEN);
        assertEquals(List.of(12L), listedIds(out), out);
    }

    @Test
    void oldRowTakesItsModelFromItsParameterData() {
        // Row 14 has no model column, only a JSON parameter text holding modelID 501. The list
        // must show it with model 501's rows, and the model must then be written back to the
        // stored row.
        launcher.run("data eb_offsetexecutelog {\"id\":14,\"creater\":1001,\"parameterdata\":\"{\\\"modelID\\\":501}\"}");
        String out = launcher.run(OPEN);
        assertEquals(List.of(11L, 12L, 14L), listedIds(out), out);
        assertEquals(501L, EntityStore.find("eb_offsetexecutelog", 14L).getLong("model"), out);
    }
}
