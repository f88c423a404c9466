// Stand-in for the host platform: the form runtime of one session: opens forms from the registry, keeps the open views, pending confirm boxes and what was shown.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

public class FormRuntime {
    private final List<FormView> open = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private int pages;
    private FormView portal;
    private final List<FormView> background = new ArrayList<>();
    private static FormRuntime session;

    public FormRuntime() {
        session = this;
    }

    /** The session of this process: the runtime made last (the launcher's), or a new one. */
    public static synchronized FormRuntime session() {
        if (session == null) {
            session = new FormRuntime();
        }
        return session;
    }

    /**
     * The host's main page (form id bos_portal, page id root, no plugins): the launcher opens forms from it, so they
     * have a parent view and a main view as forms opened from the host's menu do. It is never the current form.
     */
    public FormView portal() {
        if (portal == null) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("bos_portal");
            p.setPageId("root");
            p.setRootPageId("root");
            portal = newView(p);
            portal.setUp(this, p, null, FormRegistry.get("bos_portal"), "root");
            portal.getDataModel().createNewData();
        }
        return portal;
    }

    /** A confirm box waiting for its answer. */
    public static final class Confirm {
        public final FormView view;
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;

        Confirm(FormView view, String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
            this.view = view;
            this.message = message;
            this.options = options;
            this.listener = listener;
        }
    }

    void log(FormView view, String text) {
        events.add(view.getFormId() + "[" + view.getPageId() + "] " + text);
    }

    void note(String text) {
        events.add(text);
    }

    /** What was shown since the last call. */
    public List<String> drainEvents() {
        List<String> out = new ArrayList<>(events);
        events.clear();
        return out;
    }

    /** The most recently opened (or activated) view still open, or null. */
    public FormView current() {
        return open.isEmpty() ? null : open.get(open.size() - 1);
    }

    public List<FormView> openViews() {
        return new ArrayList<>(open);
    }

    public FormView getView(String pageId) {
        if (portal != null && portal.getPageId().equals(pageId)) {
            return portal;
        }
        for (FormView v : open) {
            if (v.getPageId().equals(pageId)) {
                return v;
            }
        }
        for (FormView v : background) {
            if (v.getPageId().equals(pageId)) {
                return v;
            }
        }
        return null;
    }

    void activate(FormView v) {
        if (open.remove(v)) {
            open.add(v);
        }
    }

    void closed(FormView v) {
        open.remove(v);
        confirms.removeIf(c -> c.view == v);
    }

    void addConfirm(Confirm c) {
        confirms.add(c);
    }

    public Confirm pendingConfirm() {
        return confirms.isEmpty() ? null : confirms.get(confirms.size() - 1);
    }

    /** Answers the latest confirm box: its listener's plugin (or every plugin of its view) hears confirmCallBack. */
    public void answer(MessageBoxResult result) {
        Confirm c = pendingConfirm();
        if (c == null) {
            note("no confirm box is waiting for an answer");
            return;
        }
        confirms.remove(c);
        String id = c.listener == null ? null : c.listener.getCallBackId();
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(c.view, id, result);
        List<IFormPlugin> targets = c.listener == null || c.listener.getClassName() == null
                ? new ArrayList<>(c.view.getPlugins()) : c.view.pluginsOfClass(c.listener.getClassName());
        c.view.log("answered " + result + (id == null ? "" : " to " + id));
        for (IFormPlugin p : targets) {
            p.confirmCallBack(evt);
        }
    }

    /**
     * Opens a form: its registry line gives its plugins; they hear setView, initialize, registerListener,
     * preOpenForm (a cancel stops the open), afterCreateNewData (afterLoadData for a bill shown with a pk),
     * beforeBindData, afterBindData. Returns the view, or null when the open was cancelled.
     */
    public FormView showForm(FormShowParameter p, FormView opener) {
        if (p.getPageId() != null) {
            FormView there = getView(p.getPageId());
            if (there != null) {
                activate(there);
                there.log("activated");
                return there;
            }
        }
        FormRegistry.FormDef def = lookup(p);
        if (def == null && !(p instanceof ListShowParameter) && p.getFormId() != null
                && FormRegistry.findByPlugin(p.getFormId()) != null && FormRegistry.findByPlugin(p.getFormId()).formId.startsWith("list:")) {
            return openClass(p.getFormId(), p, opener); // a list form opened by its plugin's class name is that bill's list
        }
        String bill = def == null || p instanceof ListShowParameter ? null : def.kinds.get(FormView.LIST_KEY);
        if (bill != null && bill.startsWith("billlist/")) {
            // a list form (its metadata gives its list's bill: billlist/BILLFORMID) opens as that bill's list
            ListShowParameter lp = new ListShowParameter();
            lp.setFormId(p.getFormId());
            lp.setBillFormId(bill.substring(9));
            lp.setPageId(p.getPageId());
            lp.setParentPageId(p.getParentPageId());
            lp.setAppId(p.getAppId());
            lp.setCustomParams(p.getCustomParams());
            lp.setCloseCallBack(p.getCloseCallBack());
            lp.setOpenStyle(p.getOpenStyle());
            p = lp;
        }
        String pageId = p.getPageId();
        if (opener != null) {
            if (p.getParentPageId() == null) {
                p.setParentPageId(opener.getPageId());
            }
            if (p.getRootPageId() == null) {
                p.setRootPageId(opener.getFormShowParameter().getRootPageId());
            }
            if (p.getAppId() == null) {
                p.setAppId(opener.getFormShowParameter().getAppId());
            }
        }
        if (p.getRootPageId() == null) {
            p.setRootPageId(pageId);
        }
        if (p.getAppId() == null && def != null) {
            p.setAppId(def.app);
        }
        FormView view = newView(p);
        view.setUp(this, p, opener, def, pageId);
        String name = p instanceof ListShowParameter ? "list of " + ((ListShowParameter) p).getBillFormId() : "form";
        if (def == null) {
            note("note: " + p.getFormId() + (p instanceof ListShowParameter ? " (" + name + ")" : "")
                    + " has no line in forms.txt: it opens with no plugins");
        }
        List<IFormPlugin> plugins = makePlugins(view);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        for (IFormPlugin plugin : plugins) {
            plugin.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            note(p.getFormId() + ": open cancelled" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            return null;
        }
        open.add(view);
        view.log("opened " + name + " (" + plugins.size() + " plugin" + (plugins.size() == 1 ? "" : "s")
                + (opener == null || opener == portal ? "" : ", by " + opener.getFormId() + "[" + opener.getPageId() + "]")
                + (p.getCustomParams().isEmpty() ? "" : ", params " + p.getCustomParams()) + ")");
        loadData(view);
        return view;
    }

    /** The view class the host uses for this parameter: a list, base data, bill or plain form view. */
    static FormView newView(FormShowParameter p) {
        if (p instanceof ListShowParameter) {
            return new kd.bos.mvc.list.ListView();
        }
        if (p instanceof kd.bos.base.BaseShowParameter) {
            return new kd.bos.mvc.base.BaseView();
        }
        if (p instanceof BillShowParameter) {
            return new kd.bos.mvc.bill.BillView();
        }
        return new kd.bos.mvc.form.FormView();
    }

    public String newPageId() {
        String pageId = "page" + (++pages);
        // a new page starts with an empty cache: page ids repeat across runtimes, the caches are kept by id
        MemPageCache.release(pageId);
        return pageId;
    }

    /** A view made by code (not opened by the user): found by its page id, never the current form. */
    void addBackground(FormView view) {
        background.add(view);
    }

    /**
     * Makes the view's plugins from its registry line (and the parameter's added plugins); they hear setView,
     * initialize and registerListener.
     */
    List<IFormPlugin> makePlugins(FormView view) {
        FormRegistry.FormDef def = view.getDef();
        List<String> classes = new ArrayList<>();
        if (def != null) {
            classes.addAll(def.plugins);
        }
        for (String cls : view.getFormShowParameter().getCustPlugins()) {
            if (!classes.contains(cls)) {
                classes.add(cls);
            }
        }
        for (String cls : classes) {
            try {
                if (kd.bos.entity.report.AbstractReportListDataPlugin.class.isAssignableFrom(Class.forName(cls))) {
                    continue; // a report's data plugin: made for each query (kd.bos.stub.ReportQuery)
                }
                IFormPlugin plugin = (IFormPlugin) Class.forName(cls).getConstructor().newInstance();
                view.addPlugin(plugin);
            } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
                note("note: plugin " + cls + " of " + view.getFormId() + " cannot be made (" + e + "): left out");
            }
        }
        List<IFormPlugin> plugins = new ArrayList<>(view.getPlugins());
        for (IFormPlugin plugin : plugins) {
            plugin.setView(view);
        }
        for (IFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        // as on the host, the plugins hand the metadata of the controls they add at run time (and may note
        // params for the later events) before their listeners are registered
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(view.getFormShowParameter());
        for (IFormPlugin plugin : plugins) {
            plugin.loadCustomControlMetas(metas);
        }
        for (IFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(view));
        }
        return plugins;
    }

    /**
     * The view's data: its plugins hear getEntityType (a type one gives is the data model's); a bill shown with a pk
     * loads its record (afterLoadData), else a new record (afterCreateNewData); then beforeBindData, afterBindData;
     * the filter containers the registry declares are set up and its report grids query; a list then loads its rows.
     */
    void loadData(FormView view) {
        List<IFormPlugin> plugins = new ArrayList<>(view.getPlugins());
        FormShowParameter p = view.getFormShowParameter();
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(view.getDataModel().declaredEntityType());
        for (IFormPlugin plugin : plugins) {
            plugin.getEntityType(typeArgs);
        }
        if (typeArgs.getNewEntityType() != null) {
            view.getDataModel().setEntityType(typeArgs.getNewEntityType());
        }
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        if (pk != null) {
            view.getDataModel().load(pk);
            for (IFormPlugin plugin : plugins) {
                plugin.afterLoadData(new EventObject(view));
            }
        } else {
            view.getDataModel().createNewData();
            // as on the host, the values plugins set on the new record here fire no change events
            view.getDataModel().beginInit();
            try {
                for (IFormPlugin plugin : plugins) {
                    plugin.afterCreateNewData(new EventObject(view));
                }
            } finally {
                view.getDataModel().endInit();
            }
        }
        for (IFormPlugin plugin : plugins) {
            plugin.beforeBindData(new EventObject(view));
        }
        for (IFormPlugin plugin : plugins) {
            plugin.afterBindData(new EventObject(view));
        }
        FormRegistry.FormDef def = lookup(p);
        for (java.util.Map.Entry<String, String> kind : def == null ? new java.util.HashMap<String, String>().entrySet() : def.kinds.entrySet()) {
            if (("filtercontainer".equals(kind.getValue()) || kind.getValue().startsWith("filtercontainer/")) && view.getControl(kind.getKey()) instanceof kd.bos.filter.FilterContainer) {
                ((kd.bos.filter.FilterContainer) view.getControl(kind.getKey())).init();
            }
            if ("reportlist".equals(kind.getValue()) && view.getControl(kind.getKey()) instanceof kd.bos.report.ReportList) {
                ((kd.bos.report.ReportList) view.getControl(kind.getKey())).refresh();
            }
        }
        if (view.isList() && !view.isClosed()) {
            view.loadList();
        }
    }

    static FormRegistry.FormDef lookup(FormShowParameter p) {
        if (p instanceof ListShowParameter) {
            String formId = p.getFormId();
            if (formId == null || "bos_list".equals(formId) || "bos_listf7".equals(formId)) {
                return FormRegistry.get("list:" + ((ListShowParameter) p).getBillFormId());
            }
        }
        FormRegistry.FormDef def = FormRegistry.get(p.getFormId());
        // a form id that is a plugin's class name (a menu's formid may name one) has the line that lists the class,
        // unless that is a list line: then it opens as that bill's list
        FormRegistry.FormDef byPlugin = def == null && p.getFormId() != null && p.getFormId().indexOf('.') > 0
                ? FormRegistry.findByPlugin(p.getFormId()) : null;
        return byPlugin != null && !byPlugin.formId.startsWith("list:") ? byPlugin : def;
    }

    /**
     * Opens a form by its plugin class: the registry line that lists the class, else a form with just that plugin.
     * A class of a list:BILLFORMID line opens as that bill's list (bos_list).
     */
    public FormView openClass(String className, FormShowParameter p) {
        return openClass(className, p, portal());
    }

    /** As {@link #openClass(String, FormShowParameter)}, opened from the given page (its parent). */
    public FormView openClass(String className, FormShowParameter p, FormView opener) {
        FormRegistry.FormDef def = FormRegistry.findByPlugin(className);
        if (def == null) {
            FormRegistry.register(className);
            def = FormRegistry.get(className);
        }
        if (def.formId.startsWith("list:")) {
            ListShowParameter lp = p instanceof ListShowParameter ? (ListShowParameter) p : new ListShowParameter();
            if (lp != p) {
                lp.setCustomParams(p.getCustomParams());
                lp.setAppId(p.getAppId());
                lp.setPageId(p.getPageId());
            }
            lp.setBillFormId(def.formId.substring(5));
            lp.setFormId("bos_list");
            return showForm(lp, opener);
        }
        p.setFormId(def.formId);
        return showForm(p, opener);
    }

    /**
     * The close of a shown form reaches the opener: the opener's control named by the callback's control key
     * (an ICloseCallBack), else the opener's plugins of the callback's class, else a new instance of that class
     * when it is an ICloseCallBack (not a plugin).
     */
    void fireClosedCallBack(FormView opener, FormView closedView, CloseCallBack callBack, Object returnData) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(closedView, callBack.getActionId(), returnData);
        evt.setView(opener);
        if (callBack.getControlKey() != null) {
            Object c = opener.getControl(callBack.getControlKey());
            if (c instanceof ICloseCallBack) {
                ((ICloseCallBack) c).closedCallBack(evt);
                return;
            }
        }
        List<IFormPlugin> targets = opener.pluginsOfClass(callBack.getControllerClassName());
        if (targets.isEmpty()) {
            try {
                Class<?> c = callBack.getControllerClassName() == null ? null : Class.forName(callBack.getControllerClassName());
                if (c != null && ICloseCallBack.class.isAssignableFrom(c) && !IFormPlugin.class.isAssignableFrom(c)) {
                    ((ICloseCallBack) c.getConstructor().newInstance()).closedCallBack(evt);
                    return;
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // not a class that can hear it: told below
            }
            note("note: close callback " + callBack.getActionId() + ": no plugin " + callBack.getControllerClassName()
                    + " on " + opener.getFormId());
            return;
        }
        for (IFormPlugin p : targets) {
            p.closedCallBack(evt);
        }
    }
}
