package kd.epm.eb.formplugin.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;

/** A budget control call logs itself by SQL; the log is then a record of the control log list. */
class BudgetControlLogTest {
    /**
     * The log is written into the entity store, which is emptied after each test.
     */
    @AfterEach
    void reset() {
        EntityStore.clear();
    }

    @Test
    void theReturnCallIsARowOfTheLogList() {
        Launcher launcher = new Launcher();
        // With no control configured, the return call succeeds and is still logged.
        String call = launcher.run("api " + BudgetReturnApi.class.getName()
                + " {\"data\":[{\"id\":\"9001\",\"billno\":\"B1\",\"bostype\":\"er_bill\",\"org\":100000,\"entryid\":\"1\",\"amount\":100}]}");
        assertTrue(call.contains("\"success\":true"), call);
        String out = launcher.run("open list:eb_bgcontroloperlog");
        // Exactly one log row, for the one call.
        assertTrue(out.contains("list rows: 1"), out);
        assertTrue(out.contains("billid=9001, billnumber=B1") && out.contains("operation=returnBudget"), out);
    }
}
