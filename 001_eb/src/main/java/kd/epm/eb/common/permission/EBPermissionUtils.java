package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The function permission items of the budgeting apps' forms (entity eb_funcpermitem: bizapp (app
 * number), entity, itemkey (the button, toolbar item or operation), permitem), read once.
 */
public class EBPermissionUtils {

    private static final EBPermissionUtils INSTANCE = new EBPermissionUtils();

    private volatile PermItem permItem;

    private EBPermissionUtils() {
    }

    public static EBPermissionUtils getInstance() {
        return INSTANCE;
    }

    public PermItem getPermItem() {
        // The volatile field is read once, so the null check and the return see the same object.
        PermItem items = permItem;
        // Two threads may both load at once. Each builds a full PermItem from the same rows, and
        // the last one written is kept.
        if (items == null) {
            items = new PermItem();
            for (DynamicObject row : QueryServiceHelper.query("eb_funcpermitem", "bizapp,entity,itemkey,permitem", null)) {
                items.add(row.getString("bizapp"), row.getString("entity"), row.getString("itemkey"), row.getString("permitem"));
            }
            // Published only after it is filled, so other threads never see a half-built PermItem.
            permItem = items;
        }
        return items;
    }

    /** Reads the items again on next use. */
    public void clear() {
        permItem = null;
    }

    /** The permission items by app and form, and the item of each key of a form. */
    public static class PermItem {

        private final Map<String, Map<String, List<String>>> funcPermItems = new HashMap<>(8);
        private final Map<String, String> itemByKey = new HashMap<>(64);

        void add(String app, String entity, String key, String item) {
            // An item is listed once per app and form, however many keys share it.
            List<String> items = funcPermItems.computeIfAbsent(app, k -> new HashMap<>(16)).computeIfAbsent(entity, k -> new ArrayList<>(4));
            if (!items.contains(item)) {
                items.add(item);
            }
            // Rows with no key only add to funcPermItems. For a repeated form and key, the last
            // row's item wins.
            if (key != null && !key.isEmpty()) {
                // "|" joins form and key; getPermItemId builds the same key.
                itemByKey.put(entity + "|" + key, item);
            }
        }

        /** app number -> form (entity) -> permission items. */
        public Map<String, Map<String, List<String>>> getFuncPermItems() {
            return funcPermItems;
        }

        /** The permission item the key of the form needs; null when it needs none. */
        public String getPermItemId(String entity, String key) {
            return itemByKey.get(entity + "|" + key);
        }
    }
}
