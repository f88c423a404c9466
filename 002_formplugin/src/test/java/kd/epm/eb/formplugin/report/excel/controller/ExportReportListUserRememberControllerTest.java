/*
 * Checks ExportReportListUserRememberController against EntityStore. Each save writes an
 * epm_userremember row keyed by the request's user, the setting and the report group, and the
 * getters read that row back.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.stub.EntityStore;

/** The report export's remembered settings: one stored row a user, setting and report group. */
class ExportReportListUserRememberControllerTest {
    private final ExportReportListUserRememberController controller = ExportReportListUserRememberController.getInstance();

    @AfterEach
    void reset() {
        // A test switches the request user, so the user is set back to 1001 and the store emptied
        // before the next test depends on them.
        RequestContext.get().setUserId("1001");
        EntityStore.clear();
    }

    @Test
    void aSecondSaveOverwritesTheRememberedFileName() {
        controller.saveFileNameRemember("Budget-plan", "rpt1");
        controller.saveFileNameRemember("Budget-final", "rpt1");
        assertEquals("Budget-final", controller.getFileNameRemember("rpt1").getValue());
        // The second save updates the existing row rather than adding another.
        assertEquals(1, EntityStore.list("epm_userremember").size());
    }

    @Test
    void settingsAreKeptApartByUserBySettingAndByGroup() {
        controller.saveFileNameRemember("Budget-plan", "rpt1");
        assertNull(controller.getFileNameRemember("rpt2").getValue());
        assertNull(controller.getSheetNameRemember("rpt1").getValue());
        RequestContext.get().setUserId("2002");
        assertNull(controller.getFileNameRemember("rpt1").getValue());
    }

    @Test
    void noGroupAndAnEmptyGroupMeetOnTheDefaultGroup() {
        controller.saveIsDivideCell(Boolean.TRUE, null);
        // Saved with a null group and read with an empty one, the flag comes back as the string
        // "true".
        assertEquals("true", controller.getIsDivideCell("").getValue());
    }
}
