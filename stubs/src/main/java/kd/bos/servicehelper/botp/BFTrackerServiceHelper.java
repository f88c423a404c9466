// Stand-in for the host platform: the links between bills made from one another (BOTP), read from the store's
// "botp_billtracker" records (stableid, sbillid, sentryid, ttableid, tbillid, tentryid); a table id names its entity
// through EntityMetadataCache.loadTableDefine. A bill with no such record has no links.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.stub.EntityStore;
import kd.bos.stub.StoreValues;

public class BFTrackerServiceHelper {
    private static final String TRACKER = "botp_billtracker";

    private static String entityOf(Long tableId) {
        TableDefine t = EntityMetadataCache.loadTableDefine(tableId);
        return t == null ? null : t.getEntityNumber();
    }

    private static Long val(DynamicObject d, String field) {
        return StoreValues.id(StoreValues.get(d, field));
    }

    /** The bills made from the given bills, by their entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Set<Long> ids = new HashSet<>(Arrays.asList(billIds));
        Map<String, HashSet<Long>> out = new LinkedHashMap<>();
        for (DynamicObject d : EntityStore.list(TRACKER)) {
            if (ids.contains(val(d, "sbillid")) && entityNumber.equals(entityOf(val(d, "stableid")))) {
                String target = entityOf(val(d, "ttableid"));
                if (target != null) {
                    out.computeIfAbsent(target, k -> new HashSet<>()).add(val(d, "tbillid"));
                }
            }
        }
        return out;
    }

    /** Each given bill with the bills it was made from, up the whole chain. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] billIds) {
        List<BFRowLinkUpNode> out = new ArrayList<>();
        List<DynamicObject> links = EntityStore.list(TRACKER);
        Set<Long> ids = new HashSet<>(Arrays.asList(billIds));
        Map<Long, BFRowLinkUpNode> byBill = new LinkedHashMap<>();
        for (DynamicObject d : links) {
            Long bill = val(d, "tbillid");
            if (ids.contains(bill) && entityNumber.equals(entityOf(val(d, "ttableid")))) {
                BFRowLinkUpNode node = byBill.computeIfAbsent(bill,
                        b -> new BFRowLinkUpNode(new BFRowId(val(d, "ttableid"), val(d, "tentryid"), b)));
                addSources(node, links, new HashSet<>());
            }
        }
        out.addAll(byBill.values());
        return out;
    }

    private static void addSources(BFRowLinkUpNode node, List<DynamicObject> links, Set<BFRowId> seen) {
        if (!seen.add(node.getRowId())) {
            return;
        }
        for (DynamicObject d : links) {
            if (StoreValues.same(val(d, "tbillid"), node.getRowId().getBillId())
                    && StoreValues.same(val(d, "ttableid"), node.getRowId().getTableId())) {
                BFRowId source = new BFRowId(val(d, "stableid"), val(d, "sentryid"), val(d, "sbillid"));
                if (!node.getSNodes().containsKey(source)) {
                    BFRowLinkUpNode s = new BFRowLinkUpNode(source);
                    node.getSNodes().put(source, s);
                    addSources(s, links, seen);
                }
            }
        }
    }
}
