// Stand-in for the host platform: the launcher: reads typed commands (one a line) and prints what the forms show.
package kd.bos.stub;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * The host's part of the program: typed commands, one a line, each followed by a short print of the current form
 * (the one most recently opened and not closed) and of what was shown since the command before.
 * <pre>
 * open FORMID|CLASS [k=v ...]   open a form by id (forms.txt) or by plugin class; k=v are custom params, passed as
 *                               Strings; k:long=v (also :int, :boolean) passes a typed value, k:json=v a JSON
 *                               object or array (as the host hands back params it kept as JSON). Options: -app=APPID,
 *                               -pk=ID (a bill shown with its record), -base=ID|new (a base data form on its record,
 *                               or a new one), -page=PAGEID, -list=BILLFORMID (a list form), -parent=PAGEID (the
 *                               open page the host opens it from, e.g. a bill's field selector: its parent page).
 *                               "open list:BILLFORMID" opens the generic list of a bill. Forms opened here have
 *                               the host's main page (bos_portal, page root) as parent and main view.
 * set FIELD VALUE               set a field (VALUE "null" clears it; a base data field takes an id or a number)
 * set ENTRY.ROW.FIELD VALUE     set a field of an entry row
 * click KEY                     click a control
 * item TOOLBAR.ITEM             click a toolbar item (TOOLBAR defaults to toolbarap); item SPREAD.ITEM clicks an item
 *                               of a spread's cell menu (posted to the view's spread service as the host's does)
 * op KEY                        run an operation
 * select ROW...                 select rows of the current list (0-based);  select ENTRY ROW... selects entry rows
 * answer yes|no|ok|cancel       answer the latest confirm box
 * f7 FIELD ID[,ID...]           pick base data through the field's F7 (also f7 ENTRY.ROW.FIELD ID)
 * close | show                  close the current form | print the current form in full (with its page cache and
 *                               the data last sent to each custom control, as JSON)
 * parent                        act on the current form's parent page (a form shown in a container of its page,
 *                               which opens as the current form, is part of that page): the parent becomes current
 * api CLASS JSON                call a web API's doCustomService(Map) with the JSON object
 * task CLASS [k=v ...]          run a scheduled task's execute(RequestContext, Map)
 * data ENTITY JSON              put a record (or a JSON array of records) into the entity store; a nested object
 *                               {"_entity":E,"id":N} refers to a stored record; an array of objects is an entry
 * sql STATEMENT                 run SQL on the stand-in database (kd.bos.db.DB, route "eb")
 * cube MODEL DIM=MEMBER... VALUE  write VALUE (the money measure, FMONEY; "null" clears it) into the cell of the
 *                               model's cube (the OLAP server's, named by the model's cube number, else its number)
 *                               that has those member numbers; give every dimension of the model's dataset
 * cube MODEL [DIM=MEMBER...]    print the cells of the model's cube that have those members
 * cache KEY VALUE               put a value into the current page's cache (the main page's when no form is open), as
 *                               a page that opens a form keeps it for the form to read
 * node TREE NODEID              click a tree node;  expand TREE NODEID opens it (its children are queried);
 *                               check TREE NODEID [off] checks (unchecks) it
 * tab TAB PAGE                  select a tab's page
 * search KEY TEXT               enter a text in a search box; on a filter container: search KEY FIELD V1,V2 (no
 *                               values: clears the field); on a report's filter panel: search KEY
 * row ROW | row ENTRY ROW       click a list row | an entry row;  dblrow ROW double-clicks a list row (opens its bill)
 * cell ENTRY ROW FIELD          click an entry cell;  cell SPREAD ROW COL VALUE types a value into a spread's cell
 *                               (0-based; the spread posts it to the view's spread service, as the host's does);
 *                               cell SPREAD ROW COL selects the cell (posted as the spread's selection)
 * link ROW FIELD | link ENTRY ROW FIELD   click a hyperlink of a list row (opens its bill) | of an entry row
 * custom KEY EVENT [ARGS]       a custom control's event (what a plugin sends a custom control prints as "KEY got: JSON")
 * keep NAME REGEX               keep the text REGEX finds (its first group) in what the command before printed, as a
 *                               user reads a value off the page; ${NAME} in a later command stands for it
 * upload KEY PATH               upload a local file to an attachment panel or upload control: its bytes go into the
 *                               temporary file cache, whose url the control gets, as the host's upload puts them
 * upload KEY NAME URL           upload a file already in the file store (a url a form handed out, e.g. a download)
 * tick KEY                      one tick of a started progress bar
 * # ...                         a comment
 * </pre>
 */
public class Launcher {
    /** The measure of the money values the product's cube readers select. */
    private static final String MONEY = "FMONEY";
    private final FormRuntime runtime = new FormRuntime();
    private final Map<String, String> kept = new LinkedHashMap<>();
    /** What the command before printed (the page the user reads a kept value off). */
    private String lastPrinted = "";

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        Launcher launcher = new Launcher();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        out.println("launcher: type commands (help lists them), one a line; end of input ends.");
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            out.println("> " + line.trim());
            out.print(launcher.run(line));
        }
    }

    public FormRuntime runtime() {
        return runtime;
    }

    /** The current form: the most recently opened (or activated) one not closed, or null. */
    public IFormView current() {
        return runtime.current();
    }

    /** Runs commands (one a line) and returns what the launcher prints for them. */
    public String run(String commands) {
        StringBuilder out = new StringBuilder();
        for (String line : commands.split("\\r?\\n")) {
            String cmd = line.trim();
            if (cmd.isEmpty() || cmd.startsWith("#")) {
                continue;
            }
            for (Map.Entry<String, String> k : kept.entrySet()) {
                cmd = cmd.replace("${" + k.getKey() + "}", k.getValue());
            }
            int start = out.length();
            String message = null;
            // each command is one request of the host: what it cached for the thread ends with it
            ThreadCache.clear();
            try {
                // the background work the commands before started has ended (the host's user waits for it)
                kd.bos.threads.ThreadPools.awaitStarted(60000L);
                message = execute(cmd);
                // and the work it started has ended before what the form shows is printed
                kd.bos.threads.ThreadPools.awaitStarted(60000L);
            } catch (Throwable t) {
                Throwable cause = t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
                message = "error: " + cause + where(cause);
            }
            for (String e : runtime.drainEvents()) {
                out.append("  ").append(e).append('\n');
            }
            if (message != null) {
                out.append("  ").append(message).append('\n');
            }
            out.append(state(cmd.startsWith("show")));
            if (!cmd.startsWith("keep ")) {
                lastPrinted = out.substring(start);
            }
        }
        return out.toString();
    }

    private static String where(Throwable t) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (StackTraceElement e : t.getStackTrace()) {
            if (!e.getClassName().startsWith("kd.bos.stub.Launcher") && n < 4) {
                sb.append("\n      at ").append(e);
                n++;
            }
        }
        return sb.toString();
    }

    private String execute(String cmd) throws Exception {
        String[] parts = cmd.split("\\s+", 2);
        String verb = parts[0].toLowerCase();
        String rest = parts.length > 1 ? parts[1].trim() : "";
        switch (verb) {
            case "help":
                return "commands: open, set, click, item, op, select, answer, f7, close, show, parent, api, task, data, sql, cube, cache, keep,"
                        + " node, expand, check, tab, search, row, dblrow, cell, link, custom, upload, tick (see kd.bos.stub.Launcher)";
            case "open":
                return open(rest);
            case "data":
                return data(rest);
            case "sql":
                return sql(rest);
            case "cube":
                return cube(rest);
            case "cache": {
                String[] kv = rest.split("\\s+", 2);
                FormView page = runtime.current() != null ? runtime.current() : runtime.portal();
                page.getPageCache().put(kv[0], kv.length > 1 ? kv[1] : null);
                return "cached " + kv[0] + " on page " + page.getPageId();
            }
            case "api":
                return api(rest);
            case "task":
                return task(rest);
            case "answer":
                return answer(rest);
            case "keep": {
                String[] kv = rest.split("\\s+", 2);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile(kv.length > 1 ? kv[1] : "").matcher(lastPrinted);
                if (kv.length < 2 || !m.find()) {
                    return "keep: nothing found for " + rest;
                }
                kept.put(kv[0], m.groupCount() > 0 ? m.group(1) : m.group());
                return "kept " + kv[0] + " = " + kept.get(kv[0]);
            }
            default:
                break;
        }
        FormView v = runtime.current();
        if (v == null) {
            return verb + ": no form is open";
        }
        switch (verb) {
            case "set":
                return set(v, rest);
            case "click":
                v.click(rest);
                return null;
            case "item": {
                int dot = rest.lastIndexOf('.');
                if (dot > 0 && "spread".equals(v.getDataModel().kindOf(rest.substring(0, dot)))) {
                    ((kd.bos.form.spread.Spread) v.getControl(rest.substring(0, dot))).clickMenuItem(rest.substring(dot + 1));
                    return null;
                }
                v.itemClick(dot < 0 ? "toolbarap" : rest.substring(0, dot), dot < 0 ? rest : rest.substring(dot + 1));
                return null;
            }
            case "op":
                return "operation " + rest + ": " + v.invokeOperation(rest);
            case "select":
                return select(v, rest);
            case "f7":
                return f7(v, rest);
            case "close":
                v.close();
                return null;
            case "show":
                return null;
            case "parent": {
                FormView parent = (FormView) v.getParentView();
                if (parent == null || !runtime.openViews().contains(parent)) {
                    return "parent: " + v.getFormId() + " has no open parent page";
                }
                runtime.activate(parent);
                return null;
            }
            case "node":
            case "expand":
            case "check":
                return tree(v, verb, rest);
            case "tab": {
                String[] t = rest.split("\\s+");
                ((Tab) v.getControl(t[0])).tabSelected(t[1]);
                return null;
            }
            case "search": {
                String[] t = rest.split("\\s+", 2);
                if (v.getControl(t[0]) instanceof kd.bos.filter.FilterContainer) {
                    String[] fv = t.length > 1 ? t[1].split("\\s+", 2) : new String[0];
                    List<Object> values = new ArrayList<>();
                    if (fv.length > 1) {
                        values.addAll(java.util.Arrays.asList((Object[]) fv[1].split(",")));
                    }
                    ((kd.bos.filter.FilterContainer) v.getControl(t[0])).search(fv.length > 0 ? fv[0] : null, values, null);
                    return null;
                }
                if (v.getControl(t[0]) instanceof kd.bos.report.filter.ReportFilter) {
                    ((kd.bos.report.filter.ReportFilter) v.getControl(t[0])).search();
                    return null;
                }
                ((Search) v.getControl(t[0])).search(t.length > 1 ? t[1] : "");
                return null;
            }
            case "row":
            case "dblrow":
            case "cell":
            case "link":
                return grid(v, verb, rest.split("\\s+"));
            case "custom": {
                String[] t = rest.split("\\s+", 3);
                v.customEvent(t[0], t.length > 1 ? t[1] : "", t.length > 2 ? t[2] : "");
                return null;
            }
            case "upload":
                return upload(v, rest.split("\\s+"));
            case "tick": {
                ProgressBar bar = v.getControl(rest);
                bar.tick();
                return "progress " + rest + ": " + bar.getPercent() + "%" + (bar.getText() == null ? "" : " " + bar.getText());
            }
            default:
                return "unknown command: " + verb + " (help lists the commands)";
        }
    }

    // ---- open ----

    private String open(String rest) {
        if (rest.isEmpty()) {
            return "open: which form?";
        }
        String[] tokens = rest.split("\\s+");
        String target = tokens[0];
        Map<String, Object> params = new LinkedHashMap<>();
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 1; i < tokens.length; i++) {
            String tok = tokens[i];
            int eq = tok.indexOf('=');
            if (eq <= 0) {
                return "open: expected k=v, got " + tok;
            }
            String k = tok.substring(0, eq);
            String val = tok.substring(eq + 1);
            if (k.startsWith("-")) {
                options.put(k.substring(1), val);
            } else if (k.endsWith(":long")) {
                params.put(k.substring(0, k.length() - 5), Long.valueOf(val));
            } else if (k.endsWith(":int")) {
                params.put(k.substring(0, k.length() - 4), Integer.valueOf(val));
            } else if (k.endsWith(":boolean")) {
                params.put(k.substring(0, k.length() - 8), Boolean.valueOf(val));
            } else if (k.endsWith(":json")) {
                params.put(k.substring(0, k.length() - 5), JSON.parse(val));
            } else {
                params.put(k, val);
            }
        }
        FormShowParameter p;
        if (target.startsWith("list:")) {
            options.put("list", target.substring(5));
            target = "bos_list";
        }
        if (options.containsKey("list")) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(options.get("list"));
            p = lp;
        } else if (options.containsKey("base") || options.containsKey("pk")) {
            boolean base = options.containsKey("base");
            BillShowParameter bp = base ? new kd.bos.base.BaseShowParameter() : new BillShowParameter();
            String pk = options.get(base ? "base" : "pk");
            if (!base || !"new".equals(pk)) {
                bp.setPkId(idValue(pk));
            }
            p = bp;
        } else {
            p = new FormShowParameter();
        }
        p.setCustomParams(params);
        if (options.containsKey("app")) {
            p.setAppId(options.get("app"));
        }
        if (options.containsKey("page")) {
            p.setPageId(options.get("page"));
        }
        FormView opener = runtime.portal();
        if (options.containsKey("parent")) {
            opener = runtime.getView(options.get("parent"));
            if (opener == null) {
                return "open: no open page " + options.get("parent");
            }
        }
        if (target.indexOf('.') > 0 && isClass(target)) {
            runtime.openClass(target, p, opener);
        } else {
            if (!"bos_list".equals(target) || !(p instanceof ListShowParameter)) {
                p.setFormId(target);
            }
            runtime.showForm(p, opener);
        }
        return null;
    }

    private static boolean isClass(String name) {
        try {
            Class.forName(name, false, Launcher.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    // ---- form commands ----

    private String set(FormView v, String rest) {
        String[] parts = rest.split("\\s+", 2);
        if (parts[0].isEmpty()) {
            return "set: which field?";
        }
        String target = parts[0];
        Object value = parts.length > 1 ? parts[1] : null;
        if ("null".equals(value)) {
            value = null;
        }
        int colon = target.indexOf(':');
        if (colon > 0 && value != null) {
            value = typed(target.substring(colon + 1), value.toString());
            target = target.substring(0, colon);
        }
        String[] path = target.split("\\.");
        FormDataModel model = v.getDataModel();
        if (path.length == 3 && path[1].matches("\\d+")) {
            int row = Integer.parseInt(path[1]);
            model.setEntryCurrentRowIndex(path[0], row);
            model.set(path[0], path[2], value, row);
        } else {
            model.setValue(target, value);
        }
        return null;
    }

    /** A typed id: a Long when it is a number, else the text. */
    private static Object idValue(String id) {
        return id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id;
    }

    private static Object typed(String type, String s) {
        switch (type) {
            case "long":
                return Long.valueOf(s);
            case "int":
                return Integer.valueOf(s);
            case "boolean":
                return Boolean.valueOf(s);
            case "decimal":
                return new BigDecimal(s);
            default:
                return s;
        }
    }

    private String select(FormView v, String rest) {
        String[] tokens = rest.split("\\s+");
        int from = 0;
        String entry = null;
        if (tokens.length > 0 && !tokens[0].matches("\\d+")) {
            entry = tokens[0];
            from = 1;
        }
        int[] rows = new int[tokens.length - from];
        for (int i = from; i < tokens.length; i++) {
            rows[i - from] = Integer.parseInt(tokens[i]);
        }
        if (entry == null) {
            if (!v.isList()) {
                return "select: the current form is no list; use select ENTRY ROW...";
            }
            BillList list = v.getControl(FormView.LIST_KEY);
            list.selectRows(rows);
            return "selected " + list.getSelectedRows();
        }
        EntryGrid grid = v.getControl(entry);
        grid.selectRows(rows);
        return "selected rows " + Arrays.toString(grid.getSelectRows()) + " of " + entry;
    }

    private String f7(FormView v, String rest) {
        String[] parts = rest.split("\\s+");
        if (parts.length < 2) {
            return "f7: give FIELD and ID";
        }
        String[] path = parts[0].split("\\.");
        int row = -1;
        String field = parts[0];
        if (path.length == 3 && path[1].matches("\\d+")) {
            row = Integer.parseInt(path[1]);
            field = path[2];
            v.getDataModel().setEntryCurrentRowIndex(path[0], row);
        }
        List<Object> ids = new ArrayList<>();
        for (String id : parts[1].split(",")) {
            ids.add(idValue(id));
        }
        v.pickF7(field, row, ids);
        return null;
    }

    private String upload(FormView v, String[] t) throws IOException {
        if (t.length < 2) {
            return "upload: give KEY and a file's PATH (or NAME and URL)";
        }
        AttachmentPanel panel = v.getControl(t[0]);
        if (t.length > 2) {
            panel.upload(t[1], t[2], null);
            return null;
        }
        Path file = Paths.get(t[1]);
        if (!Files.isRegularFile(file)) {
            return "upload: no file " + file.toAbsolutePath();
        }
        String name = file.getFileName().toString();
        String url;
        try (InputStream in = Files.newInputStream(file)) {
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, 0);
        }
        panel.upload(name, url, Files.size(file));
        return "uploaded " + name + " as " + url;
    }

    private String tree(FormView v, String verb, String rest) {
        String[] t = rest.split("\\s+");
        TreeView tree = v.getControl(t[0]);
        String nodeId = t.length > 1 ? t[1] : null;
        TreeNode node = tree.find(nodeId);
        String parentId = node == null ? null : node.getParentid();
        switch (verb) {
            case "node":
                tree.treeNodeClick(parentId, nodeId);
                break;
            case "expand":
                tree.queryTreeNodeChildren(parentId, nodeId);
                break;
            default:
                tree.treeNodeCheck(nodeId, !(t.length > 2 && "off".equals(t[2])));
                break;
        }
        return null;
    }

    private String grid(FormView v, String verb, String[] t) {
        boolean onList = v.isList() && t[0].matches("\\d+");
        if (onList) {
            int row = Integer.parseInt(t[0]);
            if ("link".equals(verb)) {
                v.listHyperLinkClick(row, t.length > 1 ? t[1] : null);
            } else {
                v.listRowClick(row, "dblrow".equals(verb));
            }
            return null;
        }
        if ("cell".equals(verb) && v.getControl(t[0]) instanceof kd.bos.form.spread.Spread) {
            kd.bos.form.spread.Spread spread = v.getControl(t[0]);
            if (t.length > 3) {
                spread.typeValue(Integer.parseInt(t[1]), Integer.parseInt(t[2]), t[3]);
            } else {
                spread.select(Integer.parseInt(t[1]), Integer.parseInt(t[2]));
            }
            return null;
        }
        EntryGrid grid = v.getControl(t[0]);
        int row = Integer.parseInt(t[1]);
        switch (verb) {
            case "cell":
                grid.clickCell(t[2], row);
                break;
            case "link":
                grid.hyperLinkClick(t[2], row);
                break;
            default:
                grid.entryRowClick(row);
                break;
        }
        return null;
    }

    private String answer(String rest) {
        FormRuntime.Confirm c = runtime.pendingConfirm();
        if (c == null) {
            return "answer: no confirm box is waiting";
        }
        boolean okStyle = c.options == MessageBoxOptions.OK || c.options == MessageBoxOptions.OKCancel;
        MessageBoxResult r;
        switch (rest.toLowerCase()) {
            case "yes":
            case "ok":
                // the host answers the OK of an OK/Cancel box as Yes, which its callers wait for
                r = c.options == MessageBoxOptions.OK ? MessageBoxResult.OK : MessageBoxResult.Yes;
                break;
            case "no":
                r = okStyle ? MessageBoxResult.Cancel : MessageBoxResult.No;
                break;
            case "cancel":
                r = MessageBoxResult.Cancel;
                break;
            default:
                return "answer: yes, no, ok or cancel";
        }
        runtime.answer(r);
        return null;
    }

    // ---- host services ----

    private String data(String rest) {
        String[] parts = rest.split("\\s+", 2);
        if (parts.length < 2) {
            return "data: give ENTITY and JSON";
        }
        Object json = JSON.parse(parts[1]);
        List<Object> ids = new ArrayList<>();
        if (json instanceof JSONArray) {
            for (Object o : (JSONArray) json) {
                ids.add(EntityStore.save(toObject(parts[0], (JSONObject) o)));
            }
        } else {
            ids.add(EntityStore.save(toObject(parts[0], (JSONObject) json)));
        }
        return "stored " + parts[0] + " " + (ids.size() == 1 ? "#" + ids.get(0) : ids);
    }

    private static DynamicObject toObject(String entity, JSONObject json) {
        DynamicObject d = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            d.set(e.getKey(), toValue(e.getKey(), e.getValue(), d));
        }
        return d;
    }

    private static Object toValue(String key, Object v, DynamicObject owner) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.containsKey("_entity")) {
                String entity = o.getString("_entity");
                DynamicObject ref = EntityStore.find(entity, o.get("id"));
                if (ref == null) {
                    throw new IllegalArgumentException("data: no " + entity + " #" + o.get("id") + " in the store");
                }
                return ref;
            }
            return toObject(key, o);
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            if (!a.isEmpty() && a.get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key), owner);
                for (Object o : a) {
                    DynamicObject row = toObject(key, (JSONObject) o);
                    rows.add(row);
                }
                return rows;
            }
            List<Object> list = new ArrayList<>();
            for (Object o : a) {
                list.add(toValue(key, o, owner));
            }
            return list;
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        return v;
    }

    private String sql(String statement) throws Exception {
        Class<?> db;
        Class<?> route;
        try {
            db = Class.forName("kd.bos.db.DB");
            route = Class.forName("kd.bos.db.DBRoute");
        } catch (ClassNotFoundException e) {
            return "sql: the SQL stand-in (kd.bos.db.DB) is not in the build yet";
        }
        Object eb = route.getMethod("of", String.class).invoke(null, "eb");
        if (statement.toLowerCase().startsWith("select")) {
            Method q = findMethod(db, "queryDataSet", String.class, route, String.class);
            if (q != null) {
                try (DataSet ds = (DataSet) q.invoke(null, "launcher", eb, statement)) {
                    StringBuilder sb = new StringBuilder(String.join(" | ", ds.getFieldNames()));
                    for (Row r : ds) {
                        sb.append("\n    ");
                        for (int i = 0; i < ds.getFieldNames().length; i++) {
                            sb.append(i == 0 ? "" : " | ").append(describe(r.get(i)));
                        }
                    }
                    return sb.toString();
                }
            }
        }
        Method exec = findMethod(db, "execute", route, String.class);
        if (exec == null) {
            return "sql: kd.bos.db.DB has no execute(DBRoute, String) yet";
        }
        return "sql: " + exec.invoke(null, eb, statement);
    }

    /** Writes a cell of a model's cube (a last token without '=' is its value), or prints the cells with the members. */
    private String cube(String rest) {
        String[] tokens = rest.split("\\s+");
        if (tokens[0].isEmpty()) {
            return "cube: give MODEL, DIM=MEMBER ... and a VALUE to write";
        }
        List<DynamicObject> models = EntityStore.list("epm_model", new QFilter("number", "=", tokens[0]));
        if (models.isEmpty()) {
            return "cube: no model " + tokens[0] + " in the store";
        }
        DynamicObject model = models.get(0);
        String cubeName = model.containsProperty("cubenumber") && model.getString("cubenumber") != null
                && !model.getString("cubenumber").isEmpty() ? model.getString("cubenumber") : tokens[0];
        Map<String, String> members = new LinkedHashMap<>();
        String value = null;
        for (int i = 1; i < tokens.length; i++) {
            int eq = tokens[i].indexOf('=');
            if (eq > 0) {
                members.put(tokens[i].substring(0, eq), tokens[i].substring(eq + 1));
            } else if (i == tokens.length - 1) {
                value = tokens[i];
            } else {
                return "cube: expected DIM=MEMBER, got " + tokens[i];
            }
        }
        if (value == null) {
            StringBuilder sb = new StringBuilder("cube ").append(cubeName).append(':');
            int n = 0;
            for (Map.Entry<Map<String, String>, Map<String, Object>> cell : OlapStore.cells(cubeName, members).entrySet()) {
                sb.append("\n    ").append(cell.getKey()).append(' ').append(cell.getValue());
                n++;
            }
            return sb.append(n == 0 ? " no cell" : "").toString();
        }
        if (members.isEmpty()) {
            return "cube: give the cell's members as DIM=MEMBER";
        }
        Object[] row = new Object[members.size() + 1];
        row[0] = "null".equals(value) ? null : new BigDecimal(value);
        System.arraycopy(members.values().toArray(), 0, row, 1, members.size());
        OlapStore.write(cubeName, members.keySet().toArray(new String[0]), new String[] {MONEY}, row, false);
        return "cube " + cubeName + ": " + members + " " + MONEY + "=" + value;
    }

    private static Method findMethod(Class<?> c, String name, Class<?>... types) {
        try {
            return c.getMethod(name, types);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private String api(String rest) throws Exception {
        String[] parts = rest.split("\\s+", 2);
        Class<?> c;
        try {
            c = Class.forName(parts[0]);
        } catch (ClassNotFoundException e) {
            return "api: " + parts[0] + " is not in the build yet";
        }
        Method m = findMethod(c, "doCustomService", Map.class);
        if (m == null) {
            return "api: " + parts[0] + " has no doCustomService(Map)";
        }
        Map<String, Object> params = parts.length > 1 ? JSON.parseObject(parts[1]) : new JSONObject();
        Object result = m.invoke(c.getConstructor().newInstance(), params);
        return "api result: " + JSON.toJSONString(result);
    }

    private String task(String rest) throws Exception {
        String[] tokens = rest.split("\\s+");
        Class<?> c;
        try {
            c = Class.forName(tokens[0]);
        } catch (ClassNotFoundException e) {
            return "task: " + tokens[0] + " is not in the build yet";
        }
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 1; i < tokens.length; i++) {
            int eq = tokens[i].indexOf('=');
            if (eq > 0) {
                String k = tokens[i].substring(0, eq);
                String val = tokens[i].substring(eq + 1);
                if (k.endsWith(":long")) {
                    params.put(k.substring(0, k.length() - 5), Long.valueOf(val));
                } else {
                    params.put(k, val);
                }
            }
        }
        Method exec = null;
        for (Method m : c.getMethods()) {
            if ("execute".equals(m.getName()) && m.getParameterCount() == 2 && Map.class.isAssignableFrom(m.getParameterTypes()[1])) {
                exec = m;
            }
        }
        if (exec == null) {
            return "task: " + tokens[0] + " has no execute(RequestContext, Map)";
        }
        Object context = null;
        try {
            context = Class.forName("kd.bos.context.RequestContext").getMethod("get").invoke(null);
        } catch (ReflectiveOperationException e) {
            // no request context in the build yet: the task gets null
        }
        exec.invoke(c.getConstructor().newInstance(), context, params);
        return "task " + tokens[0] + " done";
    }

    // ---- printing ----

    private String state(boolean full) {
        StringBuilder sb = new StringBuilder();
        FormView v = runtime.current();
        if (v == null) {
            return sb.append("current: no form open\n").toString();
        }
        sb.append("current: ").append(v.getFormId()).append(" [").append(v.getPageId()).append(']');
        if (v.isList()) {
            sb.append(" list of ").append(((ListShowParameter) v.getFormShowParameter()).getBillFormId());
        }
        if (v.getDef() == null) {
            sb.append(" (no plugins)");
        }
        sb.append('\n');
        List<String> hidden = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : v.getVisibleState().entrySet()) {
            if (!e.getValue()) {
                hidden.add(e.getKey());
            }
        }
        List<String> disabled = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : v.getEnableState().entrySet()) {
            if (!e.getValue()) {
                disabled.add(e.getKey());
            }
        }
        if (!hidden.isEmpty()) {
            sb.append("  hidden: ").append(String.join(", ", hidden)).append('\n');
        }
        if (!disabled.isEmpty()) {
            sb.append("  disabled: ").append(String.join(", ", disabled)).append('\n');
        }
        List<String> labels = new ArrayList<>();
        for (Control c : v.getControls().values()) {
            if (c instanceof Label && ((Label) c).getText() != null) {
                labels.add(c.getKey() + "=" + ((Label) c).getText());
            }
        }
        if (!labels.isEmpty()) {
            sb.append("  labels: ").append(String.join(", ", labels)).append('\n');
        }
        for (Control c : v.getControls().values()) {
            if (c instanceof TreeView && ((TreeView) c).countNodes() > 0) {
                TreeView t = (TreeView) c;
                sb.append("  tree ").append(c.getKey()).append(": ").append(t.countNodes()).append(" node(s)");
                for (TreeNode r : t.getRoots()) {
                    sb.append(", top ").append(r.getId()).append(' ').append(r.getText()).append(" (")
                            .append(r.getChildren() == null ? 0 : r.getChildren().size()).append(" children)");
                }
                if (t.getTreeState().getFocusNodeId() != null) {
                    sb.append(", focus ").append(t.getTreeState().getFocusNodeId());
                }
                if (!t.getTreeState().getCheckedNodeIds().isEmpty()) {
                    sb.append(", checked ").append(t.getTreeState().getCheckedNodeIds());
                }
                sb.append('\n');
            } else if (c instanceof Tab && ((Tab) c).getCurrentTab() != null) {
                sb.append("  tab ").append(c.getKey()).append(": ").append(((Tab) c).getCurrentTab()).append('\n');
            } else if (c instanceof ComboEdit && !((ComboEdit) c).getComboItems().isEmpty()) {
                sb.append("  combo ").append(c.getKey()).append(": ").append(((ComboEdit) c).getComboItems()).append('\n');
            } else if (c instanceof ProgressBar && ((ProgressBar) c).isStarted()) {
                sb.append("  progress ").append(c.getKey()).append(": ").append(((ProgressBar) c).getPercent()).append("%\n");
            } else if (c instanceof kd.bos.form.spread.Spread && !((kd.bos.form.spread.Spread) c).getCells().isEmpty()) {
                sb.append("  spread ").append(c.getKey()).append(":\n");
                for (Map.Entry<Integer, java.util.TreeMap<Integer, Object>> row : ((kd.bos.form.spread.Spread) c).getCells().entrySet()) {
                    sb.append("    [").append(row.getKey()).append("] ").append(row.getValue()).append('\n');
                }
                if (!((kd.bos.form.spread.Spread) c).getTagged().isEmpty()) {
                    sb.append("    tagged: ").append(String.join(" ", ((kd.bos.form.spread.Spread) c).getTagged())).append('\n');
                }
            }
        }
        DynamicObject data = v.getModel().getDataEntity();
        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            Object val = e.getValue();
            if (val == null || val instanceof DynamicObjectCollection && v.getDataModel().isEntry(e.getKey())
                    && v.getDataModel().basedataEntity(e.getKey()) == null) {
                continue;
            }
            fields.add(e.getKey() + "=" + describe(val));
        }
        if (!fields.isEmpty()) {
            sb.append("  fields: ").append(String.join(", ", fields)).append('\n');
        }
        for (Map.Entry<String, DynamicObjectCollection> e : v.entries().entrySet()) {
            if (v.getDataModel().basedataEntity(e.getKey()) != null) {
                continue;
            }
            DynamicObjectCollection rows = e.getValue();
            sb.append("  entry ").append(e.getKey()).append(": ").append(rows.size()).append(" row(s)\n");
            for (int i = 0; i < rows.size() && (full || i < 10); i++) {
                sb.append("    [").append(i).append("] ").append(rowText(rows.get(i))).append('\n');
            }
        }
        for (Control c : v.getControls().values()) {
            if (c instanceof kd.bos.report.ReportList && !((kd.bos.report.ReportList) c).getReportModel().getRows().isEmpty()) {
                List<DynamicObject> rows = ((kd.bos.report.ReportList) c).getReportModel().getRows();
                sb.append("  report ").append(c.getKey()).append(": ").append(rows.size()).append(" row(s)\n");
                for (int i = 0; i < rows.size() && (full || i < 20); i++) {
                    sb.append("    [").append(i).append("] ").append(rowText(rows.get(i))).append('\n');
                }
            }
        }
        if (v.isList()) {
            List<DynamicObject> rows = v.getListRows();
            sb.append("  list rows: ").append(rows.size()).append('\n');
            for (int i = 0; i < rows.size() && (full || i < 20); i++) {
                sb.append("    [").append(i).append("] ").append(rowText(rows.get(i))).append('\n');
            }
            BillList list = v.getControl(FormView.LIST_KEY);
            if (!list.getSelectedRows().isEmpty()) {
                sb.append("  selected: ").append(list.getSelectedRows()).append('\n');
            }
        }
        FormRuntime.Confirm c = runtime.pendingConfirm();
        if (c != null) {
            sb.append("  waiting confirm").append(c.listener == null ? "" : "[" + c.listener.getCallBackId() + "]")
                    .append(" (").append(c.options).append("): ").append(c.message).append('\n');
        }
        if (full) {
            for (Control control : v.getControls().values()) {
                if (control instanceof kd.bos.ext.form.control.CustomControl && !((kd.bos.ext.form.control.CustomControl) control).getSentData().isEmpty()) {
                    List<Object> sent = ((kd.bos.ext.form.control.CustomControl) control).getSentData();
                    sb.append("  custom ").append(control.getKey()).append(" (last sent): ")
                            .append(kd.bos.ext.form.control.CustomControl.text(sent.get(sent.size() - 1))).append('\n');
                }
            }
            sb.append("  page cache: ").append(v.getPageCache().getAll()).append('\n');
            sb.append("  params: ").append(v.getFormShowParameter().getCustomParams()).append('\n');
            sb.append("  plugins: ");
            List<String> names = new ArrayList<>();
            for (Object p : v.getPlugins()) {
                names.add(p.getClass().getName());
            }
            sb.append(names).append('\n');
            List<String> others = new ArrayList<>();
            for (FormView o : runtime.openViews()) {
                if (o != v) {
                    others.add(o.toString());
                }
            }
            if (!others.isEmpty()) {
                sb.append("  also open: ").append(String.join(", ", others)).append('\n');
            }
        }
        return sb.toString();
    }

    private static String rowText(DynamicObject row) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            if (e.getValue() != null && !"seq".equals(e.getKey())) {
                out.add(e.getKey() + "=" + describe(e.getValue()));
            }
        }
        return String.join(", ", out);
    }

    /** A short readable form of a value. */
    public static String describe(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            StringBuilder sb = new StringBuilder(d.getDataEntityType().getName()).append('#').append(d.getPkValue());
            String number = d.containsProperty("number") ? d.getString("number") : null;
            String name = d.containsProperty("name") ? d.getString("name") : null;
            if (number != null || name != null) {
                sb.append('(').append(number == null ? "" : number).append(number != null && name != null ? " " : "")
                        .append(name == null ? "" : name).append(')');
            }
            return sb.toString();
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> out = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                out.add(row.containsProperty("fbasedataid") ? describe(row.get("fbasedataid")) : "{" + rowText(row) + "}");
            }
            return out.toString();
        }
        if (v instanceof ListSelectedRowCollection) {
            return v.toString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        if (v instanceof Collection && ((Collection<?>) v).size() > 20) {
            return "(" + ((Collection<?>) v).size() + " items)";
        }
        String s = v.toString();
        return s.length() > 200 ? s.substring(0, 200) + "..." : s;
    }
}
