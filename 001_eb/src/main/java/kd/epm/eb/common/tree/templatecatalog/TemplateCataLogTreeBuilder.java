package kd.epm.eb.common.tree.templatecatalog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.base.LanguageUtils;

/**
 * Builds catalog trees from the entity store: template catalogs (eb_templatecatalog), data set
 * catalogs (eb_datasetcatalog) with their data sets, and a user's report catalogs (eb_reportcatalog)
 * with the user's report queries (eb_reportquery). A catalog row becomes a node without data under
 * the node of its parent; the root is the row whose parent is not among the rows (parent 0).
 */
public class TemplateCataLogTreeBuilder {

    private static final Log log = LogFactory.getLog(TemplateCataLogTreeBuilder.class);

    private static final String TEMPLATE_CATALOG = "eb_templatecatalog";
    private static final String DATASET_CATALOG = "eb_datasetcatalog";
    private static final String DATASET = "eb_dataset";
    private static final String REPORT_CATALOG = "eb_reportcatalog";
    private static final String REPORT_QUERY = "eb_reportquery";

    /** Number of the root report catalog and of the catalog that holds the reports shared to the user. */
    private static final String ROOT_NUMBER = "root";
    /**
     * The share catalog's long number is built from both numbers: "root.share".
     */
    private static final String SHARE_NUMBER = "share";

    private TemplateCataLogTreeBuilder() {
    }

    /**
     * The tree of the given catalog rows (id, number, name, parent; a reference or an id), siblings in
     * the rows' order; null when there are no rows.
     */
    public static TemplateCataLogTree getCommomTree(List<DynamicObject> catalogs) {
        // Rows from a query carry the parent as an id, loaded objects as a reference; buildTree
        // reads both.
        return buildTree(catalogs);
    }

    /**
     * The model's template catalog tree, by level and then sequence; null when the model has none.
     */
    public static TemplateCataLogTree getTemplateCataTree(Long modelId, String className) {
        // Sorted by level, then sequence. Row order decides both the order of siblings and which
        // parentless row becomes the root, so the top-level catalog comes first.
        DynamicObjectCollection rows = QueryServiceHelper.query(TEMPLATE_CATALOG, "id,number,name,parent,level,sequence",
                new QFilter[]{new QFilter("model", "=", modelId)}, "level,sequence");
        TemplateCataLogTree root = buildTree(rows);
        log.info("template catalog tree of model " + modelId + " for " + className + ": " + rows.size() + " catalogs");
        return root;
    }

    /**
     * The model's data set catalog tree, in creation order; null when the model has none.
     */
    public static TemplateCataLogTree getDimSetCataTree(Long modelId, String className) {
        // Creation order decides both the order of siblings and which parentless row becomes the
        // root.
        DynamicObjectCollection rows = QueryServiceHelper.query(DATASET_CATALOG, "id,number,name,parent",
                new QFilter[]{new QFilter("model", "=", modelId)}, "createtime");
        TemplateCataLogTree root = buildTree(rows);
        log.info("data set catalog tree of model " + modelId + " for " + className + ": " + rows.size() + " catalogs");
        return root;
    }

    /**
     * Hangs each data set under the node of its catalog. A data set node has the data set's id and
     * carries a map with its id under "dataset".
     */
    public static void addDimSetNodes(TemplateCataLogTree root) {
        if (root == null) {
            return;
        }
        // Every node below the root is indexed, so the query asks for data sets of all catalogs in
        // the tree.
        Map<Long, TemplateCataLogTree> catalogs = index(root);
        // Sorted by creation date. A catalog's data sets come after its subcatalogs, which were
        // added when the tree was built.
        DynamicObjectCollection rows = QueryServiceHelper.query(DATASET, "id,number,name,catalog",
                new QFilter[]{new QFilter("catalog", "in", new ArrayList<>(catalogs.keySet()))}, "createdate");
        for (DynamicObject row : rows) {
            TemplateCataLogTree catalog = catalogs.get(row.getLong("catalog"));
            // Data sets whose catalog is not in the tree are skipped.
            if (catalog != null) {
                Map<String, String> data = new HashMap<>(2);
                data.put("dataset", row.getString("id"));
                catalog.addChild(new TemplateCataLogTree(row.getLong("id"), row.getString("number"), row.getString("name"), data));
            }
        }
    }

    /**
     * The user's report catalog tree in the model, by sequence; null when the user has none.
     */
    public static TemplateCataLogTree getReportCataTree(Long modelId, Long userId, String className) {
        // Filtered by creator, so each user sees only catalogs they created.
        DynamicObjectCollection rows = QueryServiceHelper.query(REPORT_CATALOG, "id,number,name,parent,sequence",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("creator", "=", userId)}, "sequence");
        TemplateCataLogTree root = buildTree(rows);
        log.info("report catalog tree of model " + modelId + ", user " + userId + " for " + className + ": "
                + rows.size() + " catalogs");
        return root;
    }

    /**
     * Hangs the user's report queries of the model under the nodes of their catalogs. A report node has
     * the report's id and carries a map with its data set id under "dataset" and its template type
     * under "templatetype".
     */
    public static void addRptNodes(TemplateCataLogTree root, Long userId, Long modelId) {
        if (root == null) {
            return;
        }
        Map<Long, TemplateCataLogTree> catalogs = index(root);
        // Only the user's reports in the tree's catalogs are read, sorted by number. Each
        // catalog's reports follow its subcatalogs.
        DynamicObjectCollection rows = QueryServiceHelper.query(REPORT_QUERY, "id,number,name,reportcatalog,dataset,templatetype",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("creator", "=", userId),
                        new QFilter("reportcatalog", "in", new ArrayList<>(catalogs.keySet()))}, "number");
        for (DynamicObject row : rows) {
            TemplateCataLogTree catalog = catalogs.get(row.getLong("reportcatalog"));
            if (catalog != null) {
                Map<String, String> data = new HashMap<>(4);
                data.put("dataset", String.valueOf(row.getLong("dataset")));
                data.put("templatetype", row.getString("templatetype"));
                catalog.addChild(new TemplateCataLogTree(row.getLong("id"), row.getString("number"), row.getString("name"), data));
            }
        }
    }

    /**
     * Creates the user's root report catalog in the model (number and long number "root", parent 0)
     * and, under it, the catalog of the reports shared to the user (number "share").
     */
    public static void createRootReportCataLogTree(Long modelId, Long userId) {
        // The root's id is made first because the share catalog needs it as its parent.
        long rootId = DBServiceHelper.genGlobalLongId();
        // The root is level 1 and not a leaf; the share catalog is level 2 and a leaf.
        DynamicObject root = newReportCatalog(modelId, userId, rootId, ROOT_NUMBER, ROOT_NUMBER,
                ResManager.loadKDString("报表分类", "TemplateCataLogTreeBuilder_0", "epm-eb-common"), "TemplateCataLogTreeBuilder_0", 0L, 1, false);
        DynamicObject share = newReportCatalog(modelId, userId, DBServiceHelper.genGlobalLongId(), SHARE_NUMBER,
                ROOT_NUMBER + "." + SHARE_NUMBER,
                ResManager.loadKDString("共享报表", "TemplateCataLogTreeBuilder_1", "epm-eb-common"), "TemplateCataLogTreeBuilder_1", rootId, 2, true);
        // Both catalogs are saved in one call.
        SaveServiceHelper.save(new DynamicObject[]{root, share});
    }

    private static DynamicObject newReportCatalog(Long modelId, Long userId, long id, String number, String longNumber,
                                                  String name, String nameResourceId, long parentId, int level, boolean leaf) {
        DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject(REPORT_CATALOG);
        catalog.set("id", id);
        catalog.set("number", number);
        catalog.set("longnumber", longNumber);
        catalog.set("name", LanguageUtils.getLocaleValue(name, nameResourceId, "epm-eb-common"));
        catalog.set("model", modelId);
        catalog.set("parent", parentId);
        catalog.set("level", level);
        // Both catalogs get sequence 1; being on different levels, they are never siblings.
        catalog.set("sequence", 1);
        // The leaf flag is stored as the text "1" or "0".
        catalog.set("isleaf", leaf ? "1" : "0");
        catalog.set("creator", userId);
        catalog.set("createtime", TimeServiceHelper.now());
        return catalog;
    }

    private static TemplateCataLogTree buildTree(Collection<DynamicObject> rows) {
        // Null for no rows. The add*Nodes methods return at once on a null root.
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        Map<Long, TemplateCataLogTree> nodes = new LinkedHashMap<>(rows.size() * 2);
        Map<Long, Long> parents = new HashMap<>(rows.size() * 2);
        for (DynamicObject row : rows) {
            // Null rows are skipped.
            if (row == null) {
                continue;
            }
            // A repeated id keeps the first row's place in the map but holds the later row's node.
            long id = row.getLong("id");
            nodes.put(id, new TemplateCataLogTree(id, row.getString("number"), row.getString("name"), null));
            Object parent = row.get("parent");
            // The parent is read as the id of a reference for loaded objects, or as the plain id
            // that a query returns.
            parents.put(id, parent instanceof DynamicObject ? ((DynamicObject) parent).getLong("id") : row.getLong("parent"));
        }
        TemplateCataLogTree root = null;
        for (TemplateCataLogTree node : nodes.values()) {
            TemplateCataLogTree parent = nodes.get(parents.get(node.getId()));
            // A parent outside the rows, or the node itself, makes a root candidate. Only the
            // first in row order becomes the root; later ones and their subtrees stay out of the
            // tree.
            if (parent == null || parent == node) {
                if (root == null) {
                    root = node;
                }
            } else {
                parent.addChild(node);
            }
        }
        return root;
    }

    private static Map<Long, TemplateCataLogTree> index(TemplateCataLogTree root) {
        Map<Long, TemplateCataLogTree> nodes = new HashMap<>(16);
        // An explicit stack, so deep trees do not use the call stack.
        List<TemplateCataLogTree> stack = new ArrayList<>(16);
        stack.add(root);
        while (!stack.isEmpty()) {
            TemplateCataLogTree node = stack.remove(stack.size() - 1);
            nodes.put(node.getId(), node);
            if (node.getChildren() != null) {
                stack.addAll(node.getChildren());
            }
        }
        return nodes;
    }
}
