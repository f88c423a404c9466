/*
 * Collapses each page of a central-scheme selection list to one row per scheme number. It adds
 * semicolon-joined account names and entity names to each row. For the page's ids it loads full
 * scheme objects from cache and walks entry entities entryentity1 (field accountnumber) and
 * entryentity2 (field entitynumber1), gathering names keyed by scheme number. It then keeps the
 * first row for each number and writes the joined names into accountnames and entitynames when the
 * row type has those properties.
 */
package kd.epm.eb.formplugin.centralapproval.approveplan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections.CollectionUtils;

public class CentralSchemeF7ListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every page the list loads goes through this provider, so grouping happens within the
        // rows of one getData call.
        args.setListDataProvider(new MyListDataProvider());
    }

    static class MyListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int end) {
            DynamicObjectCollection rows = super.getData(start, end);
            DynamicObjectCollection result = new DynamicObjectCollection();
            // A null or empty page skips all work and is returned unchanged.
            if (rows != null && rows.size() != 0) {
                Map<String, List<String>> accountNameMap = new HashMap<>(16);
                Map<String, List<String>> entityNameMap = new HashMap<>(16);
                List<Long> ids = new ArrayList<>(16);
                for (DynamicObject row : rows) {
                    long id = row.getLong("id");
                    ids.add(id);
                }
                // One cache load for all ids of the page fetches the full scheme objects whose
                // entry rows are read below.
                Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "eb_centralscheme");
                Set<Long> seenIds = new HashSet<>(16);
                for (DynamicObject row : rows) {
                    String number = row.getString("number");
                    long id = row.getLong("id");
                    // An id already handled is skipped, so a scheme on several rows adds its names
                    // once; names are keyed by number, so distinct ids sharing a number pool their
                    // names.
                    if (!seenIds.add(id)) {
                        continue;
                    }
                    DynamicObject dynamicObject = dynamicObjectMap.get(id);
                    {
                        DynamicObjectCollection accountEntry = dynamicObject.getDynamicObjectCollection("entryentity1");
                        for (DynamicObject object : accountEntry) {
                            DynamicObject account = object.getDynamicObject("accountnumber");
                            // Entry rows without an account are left out of the joined names.
                            if (account==null){
                               continue;
                            }
                            String accountName = account.getString("name");
                            List<String> accountNames = accountNameMap.computeIfAbsent(number, t -> new ArrayList<>(16));
                            accountNames.add(accountName);
                        }
                    }
                    {
                        DynamicObjectCollection entityEntry = dynamicObject.getDynamicObjectCollection("entryentity2");
                        for (DynamicObject object : entityEntry) {
                            DynamicObject entity = object.getDynamicObject("entitynumber1");
                            if (entity==null){
                                continue;
                            }
                            String entityName = entity.getString("name");
                            List<String> entityNames = entityNameMap.computeIfAbsent(number, t -> new ArrayList<>(16));
                            entityNames.add(entityName);
                        }
                    }
                }
                // One row per scheme number, with joined account and entity names
                Map<String, DynamicObject> resultMap = new HashMap<>(16);
                for (DynamicObject row : rows) {
                    String number = row.getString("number");
                    // The first row for each number is kept and receives the names, and later rows
                    // with that number repeat the same set. Rows (5,A),(5,A),(7,B) give two result
                    // rows, with A's accounts joined as "x;y".
                    DynamicObject dynamicObject = resultMap.computeIfAbsent(number, t -> row);
                    List<String> accountNames = accountNameMap.get(number);
                    List<String> entityNames = entityNameMap.get(number);
                    if (CollectionUtils.isNotEmpty(accountNames)) {
                        // Properties are checked on the first row's type, the type the page's rows
                        // share; names are written only when it has accountnames or entitynames.
                        if (rows.get(0).getDataEntityType().getProperties().containsKey("accountnames")){
                            dynamicObject.set("accountnames", String.join(";", accountNames));
                        }else {
                            continue;
                        }
                    }
                    if (CollectionUtils.isNotEmpty(entityNames) && rows.get(0).getDataEntityType().getProperties().containsKey("entitynames")) {
                        dynamicObject.set("entitynames", String.join(";", entityNames));
                    }
                }
                // Result order follows HashMap iteration over numbers, not the order of the page.
                result.addAll(resultMap.values());
                return result;
            }
            return rows;
        }
    }

}
