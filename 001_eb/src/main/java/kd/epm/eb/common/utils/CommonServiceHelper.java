package kd.epm.eb.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * General helpers shared by the services.
 */
public class CommonServiceHelper {

    private CommonServiceHelper() {
    }

    /**
     * The stack trace of the throwable as text, as printStackTrace would write it.
     */
    public static String getStackTraceStr(Throwable throwable) {
        if (throwable == null) {
            // A null throwable gives an empty text, not an exception.
            return "";
        }
        StringWriter writer = new StringWriter();
        // The try block closes the PrintWriter, which flushes it, before the writer's text is
        // read.
        try (PrintWriter printWriter = new PrintWriter(writer)) {
            throwable.printStackTrace(printWriter);
        }
        return writer.toString();
    }
    /**
     * The value of the field in the first record of the entity whose filter fields (comma
     * separated) equal the values, in order; null when there is none.
     */
    public static Object getValueFromDB(String entity, String field, String filterFields, Object[] values) {
        // Each filter field becomes its own equality filter, and a record must meet all of them.
        DynamicObject row = QueryServiceHelper.queryOne(entity, field, filters(filterFields, values));
        if (row == null) {
            return null;
        }
        Object value = row.get(field);
        // A base data field yields the primary key of the record it refers to, not the record
        // itself.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** The first record of the entity (selected fields) whose filter fields equal the values, or null. */
    public static DynamicObject getDynamicObject(String entity, String selectors, String filterFields, Object[] values) {
        return QueryServiceHelper.queryOne(entity, selectors, filters(filterFields, values));
    }

    /** The first record of the entity (selected fields) whose field equals the id, or null. */
    public static DynamicObject getDynamicObject(String entity, String field, Long value, String selectors) {
        return QueryServiceHelper.queryOne(entity, selectors, new QFilter(field, "=", value).toArray());
    }

    /** Marks the tree member as a leaf when no member of the entity has it as parent, else as no leaf. */
    public static void updateParentIsLeaf(String entity, Long parentId) {
        // Both null and 0 mean there is no parent, so nothing is updated.
        if (parentId == null || parentId == 0L) {
            return;
        }
        // Checks whether any child is left under the parent, for example after one was deleted.
        boolean hasChild = QueryServiceHelper.exists(entity, new QFilter("parent", "=", parentId).toArray());
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, entity);
        if (parent != null) {
            parent.set("isleaf", !hasChild);
            SaveServiceHelper.save(new DynamicObject[]{parent});
        }
    }

    /** The largest sequence (dseq) among the children of the parent, under the extra filter; 0 when none. */
    public static int getMaxDseqOfSameLevel(String entity, Long parentId, QFilter filter) {
        QFilter byParent = new QFilter("parent", "=", parentId);
        if (filter != null) {
            byParent.and(filter);
        }
        // Starting at 0 means a parent with no children gives 0. The next sequence number is then
        // 1.
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(entity, "dseq", byParent.toArray())) {
            max = Math.max(max, row.getInt("dseq"));
        }
        return max;
    }

    /** The rows of the data set as maps of field name to value. */
    public static List<Map<String, Object>> transDataSet(DataSet dataSet) {
        // A null data set gives an empty list.
        List<Map<String, Object>> rows = new ArrayList<>(16);
        if (dataSet == null) {
            return rows;
        }
        String[] fields = dataSet.getRowMeta().getFieldNames();
        for (Row row : dataSet) {
            // A LinkedHashMap keeps the fields in the order of the row meta.
            Map<String, Object> map = new LinkedHashMap<>(fields.length);
            for (String field : fields) {
                map.put(field, row.get(field));
            }
            rows.add(map);
        }
        return rows;
    }

    /** The indexes 0 .. count-1. */
    public static List<Integer> buildIntArrays(int count) {
        // Math.max keeps a negative count from throwing in the ArrayList constructor. The loop
        // adds nothing for it, so the list is empty.
        List<Integer> indexes = new ArrayList<>(Math.max(count, 0));
        for (int i = 0; i < count; i++) {
            indexes.add(i);
        }
        return indexes;
    }

    public static int[] changeIntArrays(List<Integer> values) {
        // A null list gives an empty array. A null element throws when it is unboxed.
        int[] array = new int[values == null ? 0 : values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    /** The member numbers of a long number ("A!B!C"): the member and all its ancestors. */
    public static Set<String> changeLongNumToSet(String longNumber) {
        // The numbers keep their written order, root first, and repeated numbers collapse. For
        // example, "A!B!C" gives [A, B, C].
        Set<String> numbers = new LinkedHashSet<>(8);
        if (longNumber != null && !longNumber.isEmpty()) {
            numbers.addAll(Arrays.asList(longNumber.split("!")));
        }
        return numbers;
    }

    /** Logs the text under the title. */
    public static void handleLog(Log log, String title, String text) {
        log.info(title + ": " + text);
    }

    /** Logs the text (made only when logging is on) under the title, with the class and method it comes from. */
    public static void handleLogBySign(Log log, String title, Supplier<String> text, String className, String method) {
        // The supplier is called only when info logging is on, so costly text is never built
        // otherwise.
        if (log.isInfoEnabled()) {
            log.info(className + "." + method + " " + title + ": " + text.get());
        }
    }

    /**
     * Searches the tree kept as JSON in the page cache under the key for nodes whose text holds the
     * search text, and focuses the first one. Returns 1 for an empty text (the search is reset), 2
     * when nothing matches, 0 otherwise.
     */
    public static int searchTreeNode(IPageCache pageCache, Control control, String cacheKey, String searchText) {
        // The old results are cleared first. After an empty or failed search,
        // nextOrBeforeMatchNode therefore finds no results and returns 1.
        pageCache.remove(cacheKey + SEARCH_RESULT);
        pageCache.remove(cacheKey + SEARCH_INDEX);
        if (searchText == null || searchText.trim().isEmpty()) {
            return 1;
        }
        String json = pageCache.get(cacheKey);
        List<String> ids = new ArrayList<>(16);
        if (json != null) {
            // A match is a case-sensitive substring of the node text, using the trimmed search
            // text. Nodes are visited parent before children, so ids come in tree order.
            collectMatches(SerializationUtils.fromJsonString(json, TreeNode.class), searchText.trim(), ids);
        }
        if (ids.isEmpty()) {
            return 2;
        }
        pageCache.put(cacheKey + SEARCH_RESULT, SerializationUtils.toJsonString(ids));
        pageCache.put(cacheKey + SEARCH_INDEX, "0");
        focus(control, ids.get(0));
        return 0;
    }

    /**
     * Focuses the next (or, with before, the previous) node of the last search. Returns 1 when no
     * search was made, 2 when there is no further match that way, 0 otherwise.
     */
    public static int nextOrBeforeMatchNode(IPageCache pageCache, TreeView treeView, String cacheKey, boolean before) {
        String json = pageCache.get(cacheKey + SEARCH_RESULT);
        if (json == null) {
            return 1;
        }
        List<String> ids = SerializationUtils.fromJsonStringToList(json, String.class);
        // For example, with 3 matches and the index at 2, next gives 3, which is out of range, so
        // 2 is returned.
        int index = Integer.parseInt(pageCache.get(cacheKey + SEARCH_INDEX)) + (before ? -1 : 1);
        if (index < 0 || index >= ids.size()) {
            return 2;
        }
        // The index is stored only when the move succeeds. At either end, repeated calls keep
        // returning 2 and stay on the last focused node.
        pageCache.put(cacheKey + SEARCH_INDEX, String.valueOf(index));
        focus(treeView, ids.get(index));
        return 0;
    }

    private static final String SEARCH_RESULT = "_searchresult";
    private static final String SEARCH_INDEX = "_searchindex";

    private static void collectMatches(TreeNode node, String text, List<String> ids) {
        if (node == null) {
            return;
        }
        if (node.getText() != null && node.getText().contains(text)) {
            ids.add(node.getId());
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collectMatches(child, text, ids);
            }
        }
    }

    private static void focus(Control control, String nodeId) {
        if (control instanceof TreeView) {
            TreeView treeView = (TreeView) control;
            // A node that is no longer in the tree is not focused. The result code stays the same.
            TreeNode node = treeView.find(nodeId);
            if (node != null) {
                treeView.focusNode(node);
            }
        }
    }

    private static QFilter[] filters(String filterFields, Object[] values) {
        // Fields and values pair up by position, so values needs at least as many entries as there
        // are fields. For example, "model, number" with {1L, "A"} gives model = 1 and number =
        // "A".
        String[] fields = filterFields.split(",");
        QFilter[] filters = new QFilter[fields.length];
        for (int i = 0; i < fields.length; i++) {
            filters[i] = new QFilter(fields[i].trim(), "=", values[i]);
        }
        return filters;
    }

    /** The form that lists error messages (ErrorInfoFormPlugin: custom params errorInfo and title). */
    public static final String ERROR_INFO_FORM = "eb_errorinfo";

    /** The first plugin of the view that is an instance of the class, or null (also for no view). */
    public static IFormPlugin getFormPlugin(IFormView view, Class<? extends IFormPlugin> pluginClass) {
        if (view == null) {
            return null;
        }
        // A view without a plugin proxy gives null.
        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        if (proxy == null) {
            return null;
        }
        for (IFormPlugin plugin : proxy.getPlugIns()) {
            if (pluginClass.isInstance(plugin)) {
                return plugin;
            }
        }
        return null;
    }

    /** Opens the error list form over the view, showing the messages under the title. */
    public static void showErrorInfoForm(IFormView view, List<String> errorInfo, String title) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ERROR_INFO_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // A copy of the list is passed, and a null list becomes an empty one.
        parameter.setCustomParam("errorInfo", errorInfo == null ? new ArrayList<String>() : new ArrayList<>(errorInfo));
        parameter.setCustomParam("title", title);
        view.showForm(parameter);
    }
}
