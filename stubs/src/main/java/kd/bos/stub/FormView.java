// Stand-in for the host platform: an open form: its plugins, data model, page cache, controls, and the record of what it shows.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Image;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListColumn;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MoveEntryDown;
import kd.bos.form.operate.MoveEntryUp;
import kd.bos.form.operate.New;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.bos.form.operate.formop.Close;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.operate.formop.Reset;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.BeforePackageDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView, kd.bos.report.IReportView {
    /** The key of a list form's grid. */
    public static final String LIST_KEY = "billlistap";
    /** The key of a form's root container. */
    public static final String ROOT_KEY = "formroot";
    private final Set<String> customControls = new LinkedHashSet<>();

    private FormRuntime runtime;
    private FormShowParameter parameter;
    private FormView parent;
    private FormRegistry.FormDef def;
    private String pageId;
    private final FormViewPluginProxy proxy = new FormViewPluginProxy();
    private FormDataModel model;
    private IPageCache pageCache;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final List<String> clientActions = new ArrayList<>();
    private OperationStatus status;
    private Object returnData;
    private boolean closed;
    private List<DynamicObject> listRows = new ArrayList<>();
    private BasedataEdit f7Source;
    private int f7Row = -1;

    /** A view of the runtime, not set up yet (see setUp / initialize). */
    protected FormView(FormRuntime runtime) {
        this.runtime = runtime;
        services.put(IClientViewProxy.class, (IClientViewProxy) (name, param) -> {
            clientActions.add(name);
            log("client action: " + name + (param instanceof String ? " " + param : ""));
            Object key = param instanceof Map ? ((Map<?, ?>) param).get("key") : null;
            if (key instanceof String && "spread".equals(model.kindOf((String) key))) {
                // the spread shows on the client what the code sends it
                ((kd.bos.form.spread.Spread) getControl((String) key))
                        .invoked((String) ((Map<?, ?>) param).get("methodname"), (Object[]) ((Map<?, ?>) param).get("args"));
            }
        });
    }

    /** Gives the view its form: parameter, opener, registry entry and page id; makes its data model. */
    void setUp(FormRuntime runtime, FormShowParameter parameter, FormView parent, FormRegistry.FormDef def, String pageId) {
        this.runtime = runtime;
        this.parameter = parameter;
        this.parent = parent;
        this.def = def;
        this.pageId = pageId;
        this.status = parameter.getStatus();
        if (pageCache == null) {
            this.pageCache = MemPageCache.of(pageId);
        }
        this.model = new FormDataModel(this, getEntityId(), def);
    }

    // ---- runtime side ----

    public FormRuntime getRuntime() {
        return runtime;
    }

    public FormRegistry.FormDef getDef() {
        return def;
    }

    public List<IFormPlugin> getPlugins() {
        return proxy.getPlugIns();
    }

    void addPlugin(IFormPlugin plugin) {
        proxy.registerPlugIn(plugin);
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isList() {
        return parameter instanceof ListShowParameter;
    }

    public Map<String, Boolean> getVisibleState() {
        return visible;
    }

    public Map<String, Boolean> getEnableState() {
        return enable;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public List<DynamicObject> getListRows() {
        return listRows;
    }

    void setF7Source(BasedataEdit source, int row) {
        this.f7Source = source;
        this.f7Row = row;
    }

    public void log(String text) {
        runtime.log(this, text);
    }

    /** The plugins of this view whose class is the given one (or a subclass of it). */
    public List<IFormPlugin> pluginsOfClass(String className) {
        List<IFormPlugin> out = new ArrayList<>();
        if (className == null) {
            return out;
        }
        for (IFormPlugin p : getPlugins()) {
            for (Class<?> c = p.getClass(); c != null; c = c.getSuperclass()) {
                if (c.getName().equals(className)) {
                    out.add(p);
                    break;
                }
            }
        }
        return out;
    }

    // ---- identity ----

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        if (def != null && def.entity != null) {
            return def.entity;
        }
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            return ((ListShowParameter) parameter).getBillFormId();
        }
        return parameter.getFormId();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public FormDataModel getDataModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        FormView v = this;
        while (v.parent != null) {
            v = v.parent;
        }
        return v;
    }

    @Override
    public IFormView getView(String id) {
        return runtime.getView(id);
    }

    @Override
    public IFormView getViewNoPlugin(String id) {
        // In this stub this gives exactly what getView gives, with the view's plugins included; on
        // the platform it gives the view without running its plugins.
        return runtime.getView(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == FormViewPluginProxy.class) {
            return (T) proxy;
        }
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IDataModel.class) {
            return (T) model;
        }
        return (T) services.get(type);
    }

    @Override
    public <T> void addService(Class<T> type, T service) {
        if (type == IPageCache.class) {
            pageCache = (IPageCache) service;
        }
        services.put(type, service);
    }

    /**
     * Gives a view made by code (new FormView()) its form: its registry plugins hear setView, initialize and
     * registerListener; its IFormController service's loadData then makes its data (with the data events).
     */
    @Override
    public void initialize(FormShowParameter p) {
        if (p.getPageId() == null) {
            p.setPageId(runtime.newPageId());
        }
        if (p.getRootPageId() == null) {
            p.setRootPageId(p.getPageId());
        }
        setUp(runtime, p, null, FormRuntime.lookup(p), p.getPageId());
        runtime.addBackground(this);
        runtime.makePlugins(this);
        services.put(kd.bos.mvc.form.IFormController.class, (kd.bos.mvc.form.IFormController) () -> runtime.loadData(this));
    }

    // ---- controls ----

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control c = controls.get(key);
        if (c == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            for (IFormPlugin p : new ArrayList<>(getPlugins())) {
                p.onGetControl(args);
            }
            c = args.getControl() != null ? args.getControl() : makeControl(key);
            if (c == null) {
                return null;
            }
            if (c.getView() == null) {
                c.setView(this);
            }
            if (c.getKey() == null) {
                c.setKey(key);
            }
            if (c instanceof EntryGrid && def != null && def.pageRows.containsKey(key)) {
                // an entry shown in pages of the size its metadata gives
                ((EntryGrid) c).setPageRow(def.pageRows.get(key));
            }
            controls.put(key, c);
        }
        return (T) c;
    }

    /** Takes controls made by code (and the controls in them) as this view's controls of their keys. */
    @Override
    public void createControlIndex(List<Control> list) {
        if (list == null) {
            return;
        }
        for (Control c : list) {
            c.setView(this);
            if (c.getKey() != null) {
                controls.put(c.getKey(), c);
            }
            if (c instanceof Container) {
                createControlIndex(((Container) c).getItems());
            }
        }
    }

    /** The keys of the custom controls (their client events reach the plugins' customEvent). */
    public Set<String> getCustomControls() {
        return customControls;
    }

    @Override
    public void addCustomControls(String... keys) {
        customControls.addAll(java.util.Arrays.asList(keys));
    }

    /** A custom control's event: every plugin hears customEvent. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        for (IFormPlugin p : new ArrayList<>(getPlugins())) {
            p.customEvent(e);
        }
    }

    @Override
    public Control getRootControl() {
        return getControl(ROOT_KEY);
    }

    private Control makeControl(String key) {
        String kind = model.kindOf(key);
        if (kind == null && model.basedataEntity(key) != null) {
            kind = model.isMultiBasedata(key) ? "mulbasedata" : "basedata";
        }
        if (kind == null && model.isEntry(key)) {
            kind = "entry";
        }
        if (kind == null && isList() && LIST_KEY.equals(key)) {
            kind = "billlist";
        }
        if (kind == null && isList() && "gridview".equals(key)) {
            return new kd.bos.list.ListGridView(key, this);
        }
        if (kind == null && (model.getDataEntity().containsProperty(key) || model.entryOf(key) != null)) {
            kind = "field";
        }
        if (kind == null && ROOT_KEY.equals(key)) {
            return new FormRoot(key, this);
        }
        if (kind == null) {
            return new Control(key, this);
        }
        if (kind.startsWith("filtercontainer/")) {
            // a filter container with the common filter columns its metadata gives (filtercontainer/FIELD,FIELD...)
            kd.bos.filter.FilterContainer container = new kd.bos.filter.FilterContainer(key, this);
            for (String field : kind.substring(16).split(",")) {
                container.getCommonFilterColumns().add(new kd.bos.filter.CommonFilterColumn(field));
            }
            return container;
        }
        if (kind.startsWith("billlist/")) {
            return new BillList(key, this);
        }
        if (kind.startsWith("tab/")) {
            // a tab shows its first page (the form's metadata) until code or the user shows another
            Tab tab = new Tab(key, this);
            tab.activeTab(kind.substring(4));
            return tab;
        }
        switch (kind) {
            case "none":
                return null;
            case "tree":
                return new TreeView(key, this);
            case "search":
                return new Search(key, this);
            case "tab":
                return new Tab(key, this);
            case "tabpage":
                return new TabPage(key, this);
            case "container":
                return new Container(key, this);
            case "combo":
                return new ComboEdit(key, this);
            case "itemclasstype":
                return new kd.bos.form.field.ItemClassTypeEdit(key, this);
            case "attachment":
                return new AttachmentPanel(key, this);
            case "progressbar":
                return new ProgressBar(key, this);
            case "treeentry":
                return new TreeEntryGrid(key, this);
            case "cardentry":
                return new CardEntry(key, this);
            case "splitcontainer":
                return new SplitContainer(key, this);
            case "filtergrid":
                return new FilterGrid(key, this);
            case "filtercontainer":
                return new kd.bos.filter.FilterContainer(key, this);
            case "custom":
                return new kd.bos.ext.form.control.CustomControl(key, this);
            case "image":
                return new Image(key, this);
            case "iframe":
                return new IFrame(key, this);
            case "codeedit":
                return new CodeEdit(key, this);
            case "listcolumn":
                return new ListColumn(key, this);
            case "f7selectedlist":
                return new F7SelectedList(key, this);
            case "reportlist":
                return new ReportList(key, this);
            case "spread":
                return new kd.bos.form.spread.Spread(key, this);
            case "reportfilter":
                return new ReportFilter(key, this);
            case "label":
                return new Label(key, this);
            case "button":
                return new Button(key, this);
            case "toolbar":
                return new Toolbar(key, this);
            case "entry":
                return new EntryGrid(key, this);
            case "billlist":
                return new BillList(key, this);
            case "text":
                return new TextEdit(key, this);
            case "basedata":
                return new BasedataEdit(key, this);
            case "mulbasedata":
                return new MulBasedataEdit(key, this);
            default:
                return new FieldEdit(key, this);
        }
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value == null || value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enable.put(k, value == null || value);
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String k : keys) {
            enable.put(k + "[" + rowIndex + "]", value == null || value);
        }
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    // ---- what the view shows ----

    @Override
    public void showTipNotification(String message) {
        // Only logged in this stub, and the same holds for the success and error notifications
        // below; the platform shows these notices on the user's page.
        log("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        // The delay is ignored in this stub, while the platform uses it to decide how long the tip
        // stays on screen.
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        log("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        log("error: " + message);
    }

    @Override
    public void showMessage(String message) {
        log("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // Only the text and detail reach the log, and the message type is ignored; the platform
        // opens a message box of that type on the client.
        log("message: " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener) {
        if (listener == null) {
            showMessage(message, detail, type);
        } else {
            showConfirm(message, detail, options, ConfirmTypes.Default, listener, null);
        }
    }

    @Override
    public void showErrMessage(String errorCode, String message) {
        // Only logged here, with the error code added after the message; the platform shows an
        // error box to the user.
        log("error message: " + message + (errorCode == null || errorCode.isEmpty() ? "" : " | " + errorCode));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, null, options, type, listener, buttonNames);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // The confirm is only queued with the runtime and logged; the confirm type and buttonNames
        // are ignored. The platform shows a dialog with those buttons and calls the listener's
        // callback once the user answers.
        runtime.addConfirm(new FormRuntime.Confirm(this, message, options, listener));
        log("confirm" + (listener == null ? "" : "[" + listener.getCallBackId() + "]") + " (" + options + "): " + message
                + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showOperationResult(OperationResult result) {
        // Only the result's string form is logged; the platform presents the operation result to
        // the user in its own display.
        log("operation result: " + result);
    }

    @Override
    public void showForm(FormShowParameter p) {
        runtime.showForm(p, this);
    }

    @Override
    public void updateView() {
        // nothing is drawn: the launcher prints the state
    }

    @Override
    public void updateView(String key) {
        // nothing is drawn: the launcher prints the state
    }

    @Override
    public void updateView(String key, int rowIndex) {
        // nothing is drawn: the launcher prints the state
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        // Only logged in this stub; the platform sends the metadata to the control on the client,
        // which changes how the control appears.
        log("control metadata of " + key + ": " + metadata);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (IFormPlugin p : new ArrayList<>(getPlugins())) {
            p.beforeClosed(before);
        }
        if (before.isCancel()) {
            log("close cancelled");
            return;
        }
        closed = true;
        runtime.closed(this);
        log("closed" + (returnData == null ? "" : ", returning " + Launcher.describe(returnData)));
        for (IFormPlugin p : new ArrayList<>(getPlugins())) {
            p.pageRelease(new EventObject(this));
        }
        if (f7Source != null && returnData instanceof ListSelectedRowCollection && parent != null && !parent.closed) {
            parent.finishF7(f7Source, f7Row, (ListSelectedRowCollection) returnData);
        }
        if (parameter.getCloseCallBack() != null && parent != null) {
            runtime.fireClosedCallBack(parent, this, parameter.getCloseCallBack(), returnData);
        }
        if (openedFromList && parent != null && !parent.closed && parent.isList()) {
            parent.billClosed(this);
        }
        // as the host releases a closed page's cache: a form opened again under this page id starts on an empty one
        MemPageCache.release(pageId);
    }

    @Override
    public void activate() {
        runtime.activate(this);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the pages live in one process: nothing to send
    }

    @Override
    public void openUrl(String url) {
        // Only logged; the platform opens the address in the user's browser.
        log("open url: " + url);
    }

    @Override
    public void showLoading(LocaleString text) {
        // Only logged, and hideLoading does nothing; the platform covers the page with a loading
        // mask until it is hidden.
        log("loading: " + (text == null ? "" : text.getLocaleValue()));
    }

    @Override
    public void download(String url) {
        // Only logged; the platform makes the user's browser download the file.
        log("download: " + url);
    }

    @Override
    public void hideLoading() {
        // no loading mask here
    }

    @Override
    public void executeClientCommand(String name, Object... params) {
        clientActions.add(name);
        // The command is recorded in clientActions and logged but never run; the platform runs it
        // on the client.
        log("client command: " + name + (params.length == 0 ? "" : " " + java.util.Arrays.toString(params)));
    }

    @Override
    public void cacheFormShowParameter() {
        // the parameter lives in this view: nothing to write back
    }

    // ---- user actions ----

    /** A click on a control: beforeClick/click to its click listeners, else to every plugin that hears clicks. */
    public void click(String key) {
        Control c = getControl(key);
        if (isList() && "btnok".equals(key) && ((ListShowParameter) parameter).isLookUp()) {
            ListSelectedRowCollection rows = ((BillList) getControl(LIST_KEY)).getSelectedRows();
            returnDataToParent(new ListSelectedRowCollection(rows));
            close();
            return;
        }
        List<ClickListener> targets = new ArrayList<>(c.getClickListeners());
        if (targets.isEmpty()) {
            for (IFormPlugin p : getPlugins()) {
                if (p instanceof ClickListener) {
                    targets.add((ClickListener) p);
                }
            }
            if (!targets.isEmpty()) {
                log("note: no click listener on " + key + "; click sent to every plugin");
            }
        }
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (ClickListener l : targets) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            log("click on " + key + " cancelled");
            return;
        }
        EventObject evt = new EventObject(c);
        for (ClickListener l : targets) {
            l.click(evt);
        }
        // a button bound to an operation (its key declared as one) runs it after its click
        if (def != null && def.ops.containsKey(key) && !closed) {
            invokeOperation(key);
        }
    }

    /** A toolbar item's click: beforeItemClick (a cancel stops it), itemClick, then the operation of that key, if any. */
    public void itemClick(String toolbarKey, String itemKey) {
        Control bar = getControl(toolbarKey);
        String opKey = operationType(itemKey) != null ? itemKey : null;
        List<ItemClickListener> targets = new ArrayList<>(bar.getItemClickListeners());
        if (targets.isEmpty()) {
            for (IFormPlugin p : getPlugins()) {
                if (p instanceof ItemClickListener) {
                    targets.add(p);
                }
            }
            if (!targets.isEmpty()) {
                log("note: no item click listener on " + toolbarKey + "; item click sent to every plugin");
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey, opKey);
        for (ItemClickListener l : targets) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            log("item " + itemKey + " cancelled");
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(bar, itemKey, opKey);
        for (ItemClickListener l : targets) {
            l.itemClick(evt);
        }
        if (opKey != null && !closed) {
            invokeOperation(opKey);
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        String type = operationType(operateKey);
        return invokeOperation(newOperate(operateKey, type == null ? "donothing" : type));
    }

    /** The host's standard operations of every bill and base data form: their key is their type. */
    private static final List<String> STANDARD_OPERATIONS = java.util.Arrays.asList("save", "delete", "submit",
            "unsubmit", "audit", "unaudit", "new");

    /**
     * The type of an operation key: the one the registry line declares, else, on a bill or base data form (shown
     * as one, or with a bill plugin) or a list, the standard operation of that key; null for any other key.
     */
    private String operationType(String operateKey) {
        String type = def == null ? null : def.ops.get(operateKey);
        if (type == null && STANDARD_OPERATIONS.contains(operateKey) && (isBillForm() || isList())) {
            type = operateKey;
        }
        return type;
    }

    private boolean isBillForm() {
        if (parameter instanceof BillShowParameter) {
            return true;
        }
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof kd.bos.bill.IBillPlugin) {
                return true;
            }
        }
        return false;
    }

    /** The operation object of a type ("TYPE" or "TYPE/ENTRY" for entry operations). */
    private AbstractOperate newOperate(String operateKey, String typeSpec) {
        int slash = typeSpec.indexOf('/');
        String type = slash < 0 ? typeSpec : typeSpec.substring(0, slash);
        String entry = slash < 0 ? null : typeSpec.substring(slash + 1);
        AbstractOperate op;
        switch (type) {
            case "save":
                op = new Save(operateKey, this);
                break;
            case "delete":
                op = new Delete(operateKey, this);
                break;
            case "unsubmit":
                op = new UnSubmit(operateKey, this);
                break;
            case "new":
                op = new New(operateKey, this);
                break;
            case "close":
                op = new Close(operateKey, this);
                break;
            case "reset":
                op = new Reset(operateKey, this);
                break;
            case "newentry":
                op = new NewEntry(entry, this);
                break;
            case "deleteentry":
                op = new DeleteEntry(entry, this);
                break;
            case "moveentryup":
                op = new MoveEntryUp(entry, this);
                break;
            case "moveentrydown":
                op = new MoveEntryDown(entry, this);
                break;
            case "setentrytop":
                op = new SetEntryTop(entry, this);
                break;
            case "setentrybottom":
                op = new SetEntryBottom(entry, this);
                break;
            case "donothing":
                op = new Donothing(operateKey, this);
                break;
            default:
                op = new FormOperate(operateKey, type, this);
                break;
        }
        op.setOperateKey(operateKey);
        return op;
    }

    /** Runs an operation: beforeDoOperation (a cancel stops it), the operation's work, afterDoOperation. */
    public OperationResult invokeOperation(AbstractOperate op) {
        if (op.getView() == null) {
            op.setView(this);
        }
        String operateKey = op.getOperateKey();
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (IFormPlugin p : new ArrayList<>(getPlugins())) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            log("operation " + operateKey + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return result;
        }
        runOperation(op, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        for (IFormPlugin p : new ArrayList<>(getPlugins())) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /**
     * A node of a tree base data (its parent a record of its own entity) takes its place under the parent, as the
     * host's save of a tree keeps it: long number (parent's, '!', own number), level, leaf; the parent is no leaf.
     */
    private void placeInTree(DynamicObject data) {
        Object parent = data.containsProperty("parent") ? data.get("parent") : null;
        if (!(parent instanceof DynamicObject)
                || !((DynamicObject) parent).getDataEntityType().getName().equals(data.getDataEntityType().getName())) {
            return;
        }
        DynamicObject up = (DynamicObject) parent;
        data.set("longnumber", up.getString("longnumber") + "!" + data.getString("number"));
        data.set("level", up.getInt("level") + 1);
        if (data.get("isleaf") == null) {
            data.set("isleaf", true);
        }
        DynamicObject stored = EntityStore.find(data.getDataEntityType().getName(), up.getPkValue());
        if (stored != null && stored.getBoolean("isleaf")) {
            stored.set("isleaf", false);
            EntityStore.save(stored);
        }
    }

    /** As the host's save fills them: the entity's creator (a new record's) and modifier fields get the user and the time. */
    private void stampUser(DynamicObject data) {
        DynamicObject user = FormDataModel.toReference("bos_user", RequestContext.get().getCurrUserId());
        Date now = new Date();
        if (def != null && def.creator != null && data.get(def.creator[0]) == null) {
            data.set(def.creator[0], user);
            data.set(def.creator[1], now);
        }
        if (def != null && def.modifier != null) {
            data.set(def.modifier[0], user);
            data.set(def.modifier[1], now);
        }
    }

    private void runOperation(AbstractOperate op, OperationResult result) {
        String entry = op.getParameter().get("entryId") == null ? null : op.getParameter().get("entryId").toString();
        switch (op.getType()) {
            case "save": {
                DynamicObject data = model.getDataEntity();
                placeInTree(data);
                stampUser(data);
                Object id = EntityStore.save(data);
                result.getSuccessPkIds().add(id);
                model.setDataChanged(false);
                log("operation " + op.getOperateKey() + ": saved " + getEntityId() + " #" + id);
                break;
            }
            case "delete": {
                List<Object> ids = selectedOrCurrentIds();
                for (Object id : ids) {
                    if (EntityStore.delete(getEntityId(), id)) {
                        result.getSuccessPkIds().add(id);
                    }
                }
                log("operation " + op.getOperateKey() + ": deleted " + getEntityId() + " " + result.getSuccessPkIds());
                if (isList()) {
                    loadList();
                }
                break;
            }
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit": {
                // a form's submit saves its bill first
                String from = STATUS_CHANGES.get(op.getType())[0];
                String to = STATUS_CHANGES.get(op.getType())[1];
                // the host's submit checks the bills' status before their operation plugins run: a stored bill in
                // another status is left out
                List<Object> ids = selectedOrCurrentIds();
                if ("submit".equals(op.getType()) && ids.removeIf(id -> !inStatus(EntityStore.find(getEntityId(), id), from))
                        && ids.isEmpty()) {
                    result.setSuccess(false);
                    log("operation " + op.getOperateKey() + " cancelled: " + getEntityId() + " not in status " + from);
                    break;
                }
                if (!runOperationPlugins(op, result, ids)) {
                    break;
                }
                if ("submit".equals(op.getType()) && !isList()) {
                    EntityStore.save(model.getDataEntity());
                    model.setDataChanged(false);
                }
                for (Object id : selectedOrCurrentIds()) {
                    DynamicObject d = EntityStore.find(getEntityId(), id);
                    if (d != null && inStatus(d, from)) {
                        d.set("billstatus", to);
                        EntityStore.save(d);
                        result.getSuccessPkIds().add(id);
                    }
                }
                result.setSuccess(!result.getSuccessPkIds().isEmpty());
                log("operation " + op.getOperateKey() + ": " + op.getType() + " " + getEntityId() + " " + result.getSuccessPkIds());
                if (isList()) {
                    loadList();
                } else if (model.getPKValue() != null && result.getSuccessPkIds().contains(model.getPKValue())) {
                    if ("submit".equals(op.getType())) {
                        model.getDataEntity().set("billstatus", to);
                    } else {
                        // the form shows its bill as the operation stored it
                        model.load(model.getPKValue());
                    }
                }
                break;
            }
            case "close":
                close();
                break;
            case "new":
                if (isList()) {
                    showBill(null);
                    break;
                }
                model.createNewData();
                for (IFormPlugin p : new ArrayList<>(getPlugins())) {
                    p.afterCreateNewData(new EventObject(this));
                }
                break;
            case "reset":
                model.createNewData();
                for (IFormPlugin p : new ArrayList<>(getPlugins())) {
                    p.afterCreateNewData(new EventObject(this));
                }
                log("operation " + op.getOperateKey() + ": reset");
                break;
            case "refresh":
                if (isList()) {
                    loadList();
                }
                break;
            case "newentry":
                model.createNewEntryRow(entry);
                break;
            case "deleteentry": {
                EntryGrid grid = getControl(entry);
                int[] rows = grid.getSelectRows();
                if (rows.length == 0 && model.getEntryCurrentRowIndex(entry) >= 0) {
                    rows = new int[] {model.getEntryCurrentRowIndex(entry)};
                }
                model.deleteEntryRows(entry, rows);
                grid.clearEntryState();
                break;
            }
            case "moveentryup":
            case "moveentrydown":
            case "setentrytop":
            case "setentrybottom":
                model.moveEntryRows(entry, ((EntryGrid) getControl(entry)).getSelectRows(), op.getType());
                break;
            default:
                break;
        }
    }

    /**
     * The plugins of the entity's operation (its op:ENTITY/KEY registry line) on the form's bill as stored (its own for
     * a submit or a bill not stored) or the list's selected bills, in the operation's transaction; a KDBizException
     * cancels the operation (false).
     */
    private boolean runOperationPlugins(AbstractOperate op, OperationResult result, List<Object> ids) {
        List<String> plugins = FormRegistry.operationPlugins(getEntityId(), op.getOperateKey());
        if (plugins.isEmpty()) {
            return true;
        }
        List<DynamicObject> bills = new ArrayList<>();
        if (isList() || !"submit".equals(op.getType()) && EntityStore.find(getEntityId(), model.getPKValue()) != null) {
            // the list's bills, or the form's bill as stored, loaded, as the host's operation loads them
            for (Object id : ids) {
                DynamicObject bill = EntityStore.copy(EntityStore.find(getEntityId(), id));
                EntityStore.loaded(bill);
                bills.add(bill);
            }
        } else {
            // a form's submit, or its operation on a bill not stored, works on the form's bill (a submit saves it)
            bills.add(model.getDataEntity());
        }
        BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(op.getOperateKey(), bills.toArray(new DynamicObject[0]));
        try {
            for (String plugin : plugins) {
                ((AbstractOperationServicePlugIn) Class.forName(plugin).getDeclaredConstructor().newInstance()).beginOperationTransaction(args);
            }
            return true;
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            log("operation " + op.getOperateKey() + " cancelled: " + e.getMessage());
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation plugin " + plugins + ": " + e, e);
        }
    }

    /** Whether a bill (null: none stored) is in the status or in none. */
    private static boolean inStatus(DynamicObject bill, String status) {
        String now = bill == null ? null : bill.getString("billstatus");
        return now == null || now.isEmpty() || status.equals(now);
    }

    /** The bill status each status operation needs and the one it gives. */
    private static final Map<String, String[]> STATUS_CHANGES = Map.of("submit", new String[] {"A", "B"},
            "unsubmit", new String[] {"B", "A"}, "audit", new String[] {"B", "C"}, "unaudit", new String[] {"C", "A"});

    /** The selected rows' ids on a list, else the record's id. */
    private List<Object> selectedOrCurrentIds() {
        List<Object> ids = new ArrayList<>();
        if (isList()) {
            for (ListSelectedRow r : ((BillList) getControl(LIST_KEY)).getSelectedRows()) {
                ids.add(r.getPrimaryKeyValue());
            }
        } else if (model.getPKValue() != null) {
            ids.add(model.getPKValue());
        }
        return ids;
    }

    // ---- lists ----

    /**
     * Loads a list form's rows: the store's rows of its bill, through the list parameter's filters, the grid's own
     * filter and data permission filters, and its plugins' setFilter; a plugin may give the data provider
     * (beforeCreateListDataProvider); the package data listeners see each page before it shows.
     */
    public void loadList() {
        if (!isList()) {
            return;
        }
        ListShowParameter lp = (ListShowParameter) parameter;
        BillList grid = getControl(LIST_KEY);
        List<QFilter> filters = new ArrayList<>(lp.getListFilterParameter().getQFilters());
        // the filter panel's search filters are the list's filters the plugins see (and may take out)
        filters.addAll(grid.getQueryFilterParameter().getQFilters());
        String orderBy = grid.getOrderBy() != null ? grid.getOrderBy() : lp.getListFilterParameter().getOrderBy();
        SetFilterEvent e = new SetFilterEvent(grid, filters, orderBy);
        // the main organization chosen in the filter panel (its first common column) limits the bill's rows
        Control panel = getControl("filtercontainerap");
        if (panel instanceof kd.bos.filter.FilterContainer && !((kd.bos.filter.FilterContainer) panel).getCommonFilterColumns().isEmpty()) {
            String mainOrg = kd.bos.filter.FilterContainer.idPath(((kd.bos.filter.FilterContainer) panel).getCommonFilterColumns().get(0).getFieldName());
            List<Object> chosen = ((kd.bos.filter.FilterContainer) panel).getContext().getControlFilters().getFilter(mainOrg);
            List<Long> ids = chosen == null ? new ArrayList<>() : chosen.stream().filter(v -> v != null && v.toString().matches("\\d+"))
                    .map(v -> Long.valueOf(v.toString())).collect(java.util.stream.Collectors.toList());
            if (!ids.isEmpty()) {
                e.setMainOrgQFilter(new QFilter(mainOrg, "in", ids));
            }
        }
        Set<SetFilterListener> targets = new LinkedHashSet<>();
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof SetFilterListener) {
                targets.add((SetFilterListener) p);
            }
        }
        targets.addAll(grid.getSetFilterListeners());
        for (SetFilterListener l : targets) {
            l.setFilter(e);
        }
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        all.addAll(e.getDataPermQFilters());
        all.add(e.getMainOrgQFilter());
        if (grid.getFilter() != null) {
            all.add(grid.getFilter());
        }
        all.addAll(grid.getDataPermQFilters());
        all.addAll(grid.getFilterParameter().getQFilters());
        all.removeIf(java.util.Objects::isNull);
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(grid);
        for (IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        }
        for (CreateListDataProviderListener l : new ArrayList<>(grid.getCreateListDataProviderListeners())) {
            l.createListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        String entity = grid.getEntityId();
        provider.setContext(entity, all, e.getOrderBy());
        provider.setListFields(grid.getShowListColumns().stream().filter(c -> c.getListFieldKey() != null).map(c -> new kd.bos.entity.datamodel.ListField(c.getListFieldKey())).collect(java.util.stream.Collectors.toList()));
        // Every matching row is fetched as a single page; the platform's list loads its rows page
        // by page, using the grid's page size.
        DynamicObjectCollection page = entity == null ? new DynamicObjectCollection() : provider.getData(0, Integer.MAX_VALUE);
        if (!grid.getBeforePackageDataListeners().isEmpty()) {
            BeforePackageDataEvent before = new BeforePackageDataEvent(grid, page);
            for (BeforePackageDataListener l : new ArrayList<>(grid.getBeforePackageDataListeners())) {
                l.beforePackageData(before);
            }
        }
        listRows = new ArrayList<>(page);
        if (grid.getSelectedRows().isEmpty() && !lp.getListSelectedRowCollection().isEmpty()) {
            grid.getSelectedRows().addAll(lp.getListSelectedRowCollection());
        }
    }

    /**
     * A list opens the bill form of a row (pk) or a new one (pk null): its list plugins hear beforeShowBill (a
     * cancel keeps it closed); when the bill closes they hear billClosedCallBack and the list reloads.
     */
    public FormView showBill(Object pk) {
        ListShowParameter lp = (ListShowParameter) parameter;
        BillShowParameter bp = new BillShowParameter();
        bp.setFormId(lp.getBillFormId());
        bp.setPkId(pk);
        bp.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        bp.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(getControl(LIST_KEY), bp);
        for (IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeShowBill(e);
            }
        }
        if (e.isCancel()) {
            log("bill form of " + (pk == null ? "a new row" : "#" + pk) + " cancelled");
            return null;
        }
        FormView bill = runtime.showForm(e.getParameter(), this);
        if (bill != null) {
            bill.openedFromList = true;
        }
        return bill;
    }

    private boolean openedFromList;

    /** A click on a list row: it becomes the selection; the list row listeners (and list plugins) hear it. */
    public void listRowClick(int row, boolean doubleClick) {
        BillList grid = getControl(LIST_KEY);
        grid.selectRows(row);
        ListRowClickEvent e = new ListRowClickEvent(grid, grid.getSelectedRows(), grid.getCurrentSelectedRowInfo());
        Set<ListRowClickListener> targets = new LinkedHashSet<>();
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                targets.add((ListRowClickListener) p);
            }
        }
        targets.addAll(grid.getListRowClickListeners());
        for (ListRowClickListener l : targets) {
            if (doubleClick) {
                l.listRowDoubleClick(e);
            } else {
                l.listRowClick(e);
            }
        }
        if (doubleClick && !closed) {
            showBill(grid.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        }
    }

    /**
     * A click on a hyperlink cell of a list row: the hyperlink listeners and the list plugins' billListHyperLinkClick
     * hear it; unless a plugin cancels, the row's bill form opens.
     */
    public void listHyperLinkClick(int row, String fieldName) {
        BillList grid = getControl(LIST_KEY);
        grid.selectRows(row);
        BillListHyperLinkClickEvent evt = new BillListHyperLinkClickEvent(grid, fieldName, row, grid.getCurrentSelectedRowInfo());
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
            l.hyperLinkClick(evt);
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(grid, evt);
        for (IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel() && !closed) {
            showBill(grid.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        }
    }

    /** The bill form this list opened closed: its list plugins hear billClosedCallBack; the list reloads. */
    void billClosed(FormView bill) {
        BillClosedCallBackEvent e = new BillClosedCallBackEvent(this, bill.getFormShowParameter().getCloseCallBack(), bill.returnData);
        for (IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billClosedCallBack(e);
            }
        }
        loadList();
    }

    // ---- F7 ----

    private BeforeF7SelectEvent beforeF7(BasedataEdit edit, int row, String sourceMethod) {
        String key = edit.getKey();
        String entity = model.basedataEntity(key);
        if (entity == null) {
            throw new IllegalStateException("F7: field " + key + " of form " + getFormId()
                    + " is not declared as a base data field (add " + key + "=ENTITY to its forms.txt line)");
        }
        boolean multi = model.isMultiBasedata(key) || edit.isF7MultipleSelect();
        BasedataProp prop = (BasedataProp) model.getProperty(key);
        ListShowParameter lp = ShowFormHelper.createShowListForm(entity, multi, 0, true);
        lp.setFormId("bos_listf7");
        lp.getListFilterParameter().setQFilters(new ArrayList<>(edit.getQFilters()));
        Object original = row >= 0 && model.entryOf(key) != null ? model.getValue(key, row) : model.getValue(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, row, original, lp, sourceMethod);
        // what a plugin adds to the field's own filters while its F7 opens lasts for that request only, as on the host
        List<QFilter> fieldFilters = new ArrayList<>(edit.getQFilters());
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (e.getFormShowParameter() instanceof ListShowParameter) {
            ListFilterParameter filters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter();
            filters.setQFilters(new ArrayList<>(filters.getQFilters()));
        }
        edit.setQFilters(fieldFilters);
        if (e.isCancel()) {
            log("F7 of " + key + " cancelled");
            return null;
        }
        if (e.getFormShowParameter() instanceof ListShowParameter) {
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        }
        return e;
    }

    /** The F7 button: beforeF7Select, then the list of the referenced entity opens; its OK sets the field. */
    public void openF7(BasedataEdit edit, int row) {
        BeforeF7SelectEvent e = beforeF7(edit, row, "click");
        if (e == null) {
            return;
        }
        FormView list = runtime.showForm(e.getFormShowParameter(), this);
        if (list != null) {
            list.setF7Source(edit, row);
        }
    }

    /**
     * A pick made at once (the launcher's f7 command): beforeF7Select, a check that each id is among the rows the
     * F7 list offers, the value set, afterF7Select.
     */
    public void pickF7(String key, int row, List<Object> ids) {
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent e = beforeF7(edit, row, "click");
        if (e == null) {
            return;
        }
        ListShowParameter lp = (ListShowParameter) e.getFormShowParameter();
        List<DynamicObject> offered = EntityStore.list(lp.getBillFormId(), lp.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : ids) {
            DynamicObject hit = null;
            for (DynamicObject d : offered) {
                if (QFilter.compareValues(d.getPkValue(), id) == 0) {
                    hit = d;
                }
            }
            if (hit == null) {
                log("F7 of " + key + ": #" + id + " is not among the " + offered.size() + " rows of " + lp.getBillFormId() + " it offers");
                return;
            }
            ListSelectedRow r = new ListSelectedRow(hit.getPkValue());
            r.setNumber(hit.getString("number"));
            r.setName(hit.getString("name"));
            rows.add(r);
        }
        finishF7(edit, row, rows);
    }

    void finishF7(BasedataEdit edit, int row, ListSelectedRowCollection rows) {
        String key = edit.getKey();
        Object value;
        if (model.isMultiBasedata(key)) {
            List<Object> ids = new ArrayList<>();
            for (ListSelectedRow r : rows) {
                ids.add(r.getPrimaryKeyValue());
            }
            value = ids;
        } else {
            value = rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue();
        }
        if (row >= 0 && model.entryOf(key) != null) {
            model.setValue(key, value, row);
        } else {
            model.setValue(key, value);
        }
        AfterF7SelectEvent after = new AfterF7SelectEvent(edit, rows, row);
        for (AfterF7SelectListener l : new ArrayList<>(edit.getAfterF7SelectListeners())) {
            l.afterF7Select(after);
        }
    }

    @Override
    public String toString() {
        return getFormId() + "[" + pageId + "]";
    }

    /** Entry rows of the model, for printing. */
    public Map<String, DynamicObjectCollection> entries() {
        Map<String, DynamicObjectCollection> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : model.getDataEntity().values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && model.isEntry(e.getKey())) {
                out.put(e.getKey(), (DynamicObjectCollection) e.getValue());
            }
        }
        return out;
    }
}
