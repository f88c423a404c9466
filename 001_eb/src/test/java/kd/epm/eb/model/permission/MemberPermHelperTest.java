/*
 * Tests which models a user manages. Each test starts from four models with report types "4" to
 * "7" and two users. User 2002 is granted model 501 directly and models 502 and 503 through group
 * 77, while user 3003 is granted only model 504. The current user is 2002 during each test. Both
 * before and after each test the thread cache is cleared, and afterwards the current user goes
 * back to 1001, the isGalaxySystem property is removed and the entity store is emptied.
 */
package kd.epm.eb.model.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Launcher;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/** Which models a user manages: granted to the user or to one of the user's groups, by application. */
class MemberPermHelperTest {

    @BeforeEach
    void data() {
        // Each epm_modelperm entry names either a bos_user or a bos_usergroup, and the
        // bos_usergroupstaff row puts user 2002 into group 77.
        new Launcher().run("data epm_model {\"id\":501,\"number\":\"M01\",\"name\":\"EB\",\"reporttype\":\"4\"}\n"
                + "data epm_model {\"id\":502,\"number\":\"M02\",\"name\":\"BG\",\"reporttype\":\"6\"}\n"
                + "data epm_model {\"id\":503,\"number\":\"M03\",\"name\":\"BGMD\",\"reporttype\":\"7\"}\n"
                + "data epm_model {\"id\":504,\"number\":\"M04\",\"name\":\"BGM\",\"reporttype\":\"5\"}\n"
                + "data bos_user {\"id\":2002,\"number\":\"u2002\",\"name\":\"Planner\"}\n"
                + "data bos_user {\"id\":3003,\"number\":\"u3003\",\"name\":\"Other\"}\n"
                + "data bos_usergroup {\"id\":77,\"number\":\"G77\",\"name\":\"Planners\"}\n"
                + "data bos_usergroupstaff {\"user\":2002,\"usergroup\":77}\n"
                + "data epm_modelperm {\"model\":{\"_entity\":\"epm_model\",\"id\":501},\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":2002}}]}\n"
                + "data epm_modelperm {\"model\":{\"_entity\":\"epm_model\",\"id\":502},\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_usergroup\",\"id\":77}}]}\n"
                + "data epm_modelperm {\"model\":{\"_entity\":\"epm_model\",\"id\":503},\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_usergroup\",\"id\":77}}]}\n"
                + "data epm_modelperm {\"model\":{\"_entity\":\"epm_model\",\"id\":504},\"modelpermentry\":[{\"eusers\":{\"_entity\":\"bos_user\",\"id\":3003}}]}");
        // The calls without a user id answer for this user.
        RequestContext.get().setUserId("2002");
        // Cleared so that no value cached on the thread by an earlier test or user is reused.
        ThreadCache.clear();
    }

    @AfterEach
    void reset() {
        System.clearProperty("isGalaxySystem");
        ThreadCache.clear();
        RequestContext.get().setUserId("1001");
        EntityStore.clear();
    }

    @Test
    void userManagesTheModelsGrantedToHimOrToHisGroups() {
        // Model 501 comes from the direct grant and 502 and 503 from group 77; 504 is granted only
        // to user 3003.
        assertEquals(Set.of(501L, 502L, 503L), MemberPermHelper.getLimitedModelListByUser());
        assertTrue(MemberPermHelper.isModelManager(502L));
        assertFalse(MemberPermHelper.isModelManager(504L));
    }

    @Test
    void anApplicationKeepsToItsReportTypeAndBudgetMaintenanceTakesItsSources() {
        // BGMD gives only 503, the model with report type "7", while BGBD gives all three of the
        // user's models across report types "4", "6" and "7", and BGM for user 3003 gives 504.
        assertEquals(Set.of(503L), MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD));
        assertEquals(Set.of(501L, 502L, 503L), MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGBD));
        assertEquals(Set.of(504L), MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGM, 3003L));
    }

    @Test
    void rootPermissionNeedsAnEntryOfTheUserOrHisGroupOnThatModel() {
        assertTrue(MemberPermHelper.ifUserHasRootPermByModel(2002L, 501L));
        // Model 503 is reached through group 77, not through a user entry.
        assertTrue(MemberPermHelper.ifUserHasRootPermByModel(2002L, 503L));
        // Cleared before asking for another user, so the answers cached for user 2002 are not
        // reused.
        ThreadCache.clear();
        assertFalse(MemberPermHelper.ifUserHasRootPermByModel(3003L, 503L));
    }

    @Test
    void noUserIsModelAdministratorOnTheGalaxySystem() {
        // With this property set to "TRUE", even the directly granted model 501 gives no root
        // permission; reset removes the property.
        System.setProperty("isGalaxySystem", "TRUE");
        assertFalse(MemberPermHelper.ifUserHasRootPermByModel(2002L, 501L));
    }
}
