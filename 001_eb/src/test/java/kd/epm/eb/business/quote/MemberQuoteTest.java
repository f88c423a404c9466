/*
 * Tests the stored member quotes, which record which bill of each source type quotes which member
 * of dimension 601 in model 501. Every test saves quotes through the shared MemberQuote instance,
 * then checks the result through its queries and through two raw reads: the status of each
 * member's quote row and the number of entry rows. After each test, reset empties both quote
 * tables and the entity store so that no row carries into the next test.
 */
package kd.epm.eb.business.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.stub.EntityStore;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/** Member quotes: which bills quote which members, kept in the quote tables, read, dropped with their bill and cleared. */
class MemberQuoteTest {
    private static final Long MODEL = 501L;
    private static final Long ACCOUNT = 601L;
    /**
     * TEMPLATE and RULE are the integer source types passed to queryQuote and delete; the tests
     * pass -1 where quotes of every source type should match.
     */
    private static final int TEMPLATE = MemberQuoteResourceEnum.Template.getType();
    private static final int RULE = MemberQuoteResourceEnum.BizRule.getType();

    private final MemberQuote quote = MemberQuote.get();

    @AfterEach
    void reset() {
        DB.execute(BgBaseConstant.epm, "delete from " + MemberQuoteConstant.QUOTE_ENTRY_TABLE);
        DB.execute(BgBaseConstant.epm, "delete from " + MemberQuoteConstant.QUOTE_TABLE);
        EntityStore.clear();
    }

    /**
     * Wraps one quote of model 501 and dimension 601 in a list, because save takes a batch.
     */
    private void save(Long memberId, MemberQuoteResourceEnum resource, Long sourceId) {
        quote.save(List.of(new MemberQuoteDao(MODEL, ACCOUNT, memberId, resource, sourceId)));
    }

    /** member id -> status of its quote row. */
    private static Map<Long, String> statuses() {
        // Keyed by member id, so several rows of one member collapse to the last one read.
        Map<Long, String> statuses = new java.util.TreeMap<>();
        try (DataSet ds = DB.queryDataSet("test", BgBaseConstant.epm,
                "select fmemberid, fstatus from " + MemberQuoteConstant.QUOTE_TABLE)) {
            for (Row row : ds) {
                statuses.put(row.getLong("fmemberid"), row.getString("fstatus"));
            }
        }
        return statuses;
    }

    /**
     * Counts the entry rows by collecting their fid values.
     */
    private static int entries() {
        List<Object> ids = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", BgBaseConstant.epm, "select fid from " + MemberQuoteConstant.QUOTE_ENTRY_TABLE)) {
            for (Row row : ds) {
                ids.add(row.get("fid"));
            }
        }
        return ids.size();
    }

    @Test
    void aSavedQuoteIsFoundByItsMemberAndItsBill() {
        save(701L, MemberQuoteResourceEnum.Template, 9001L);
        // Looking up by model, dimension, members and type gives the quoting bills, while looking
        // up by bill gives dimension, then status "1", then members.
        assertEquals(Set.of(9001L), quote.queryQuote(MODEL, ACCOUNT, Set.of(701L), TEMPLATE));
        assertEquals(Map.of(ACCOUNT, Map.of("1", Set.of(701L))), quote.queryQuote(9001L));
        assertEquals(Map.of(701L, "1"), statuses());
    }

    @Test
    void savingTheSameQuoteAgainAddsNoRow() {
        save(701L, MemberQuoteResourceEnum.Template, 9001L);
        // The second identical save must leave one quote row and one entry row.
        save(701L, MemberQuoteResourceEnum.Template, 9001L);
        assertEquals(1, statuses().size());
        assertEquals(1, entries());
    }

    @Test
    void queryKeepsToTheModelDimensionMembersAndSourceType() {
        save(701L, MemberQuoteResourceEnum.Template, 9001L);
        save(701L, MemberQuoteResourceEnum.BizRule, 9002L);
        save(702L, MemberQuoteResourceEnum.Template, 9003L);
        // With -1, member 701 matches both its template bill and its rule bill, whereas RULE keeps
        // only 9002.
        assertEquals(Set.of(9001L, 9002L), quote.queryQuote(MODEL, ACCOUNT, Set.of(701L), -1));
        assertEquals(Set.of(9002L), quote.queryQuote(MODEL, ACCOUNT, Set.of(701L), RULE));
        // Another model, another dimension or an empty member set each give an empty result.
        assertTrue(quote.queryQuote(502L, ACCOUNT, Set.of(701L), -1).isEmpty());
        assertTrue(quote.queryQuote(MODEL, 602L, Set.of(701L), -1).isEmpty());
        assertTrue(quote.queryQuote(MODEL, ACCOUNT, Set.of(), -1).isEmpty());
    }

    @Test
    void deletingABillFreesOnlyTheMembersNoOtherBillQuotes() {
        // Member 701 is quoted by template 9001 and rule 9002, and member 702 only by template
        // 9001.
        save(701L, MemberQuoteResourceEnum.Template, 9001L);
        save(701L, MemberQuoteResourceEnum.BizRule, 9002L);
        save(702L, MemberQuoteResourceEnum.Template, 9001L);
        quote.delete(TEMPLATE, List.of(9001L));
        assertEquals(Set.of(9002L), quote.queryQuote(MODEL, ACCOUNT, Set.of(701L, 702L), -1));
        // After bill 9001 goes, 701 keeps status "1" through bill 9002, while 702, quoted by no
        // bill, drops to "0".
        assertEquals(Map.of(701L, "1", 702L, "0"), statuses());

        // Clearing both members removes the "0" row of 702 and keeps 701, which is still quoted.
        quote.clearQuote(MODEL, ACCOUNT, 701L, 702L);
        assertEquals(Map.of(701L, "1"), statuses());
    }

    @Test
    void deleteOfAnotherSourceTypeOrAnUnknownOneLeavesTheQuotes() {
        save(701L, MemberQuoteResourceEnum.Template, 9001L);
        // Bill 9001 was saved as a template, so deleting it as a rule removes nothing, and the
        // unknown type 999 makes delete answer false.
        quote.delete(RULE, List.of(9001L));
        assertFalse(quote.delete(999, List.of(9001L)));
        assertEquals(Set.of(9001L), quote.queryQuote(MODEL, ACCOUNT, Set.of(701L), -1));
        assertEquals(Map.of(701L, "1"), statuses());
    }

    @Test
    void clearWithoutMembersClearsNothing() {
        save(701L, MemberQuoteResourceEnum.Template, 9001L);
        quote.delete(TEMPLATE, List.of(9001L));
        // With no members given, the "0" row of 701 stays.
        quote.clearQuote(MODEL, ACCOUNT);
        assertEquals(Map.of(701L, "0"), statuses());
    }
}
