// Stand-in for the host platform: the forms registry, read from every "forms.txt" on the classpath.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One line per form, tokens separated by blanks ('#' starts a comment line):
 * <pre>
 * FORMID [PLUGIN_CLASS ...] [@entity=ENTITY] [@app=APPID] [FIELD=BASE_ENTITY] [FIELD=BASE_ENTITY[]]
 *        [ENTRY.FIELD=BASE_ENTITY] [KEY:KIND] [ENTRY.FIELD:KIND] [op:KEY[=TYPE]]
 * </pre>
 * <ul>
 * <li>FORMID: the form id code opens; {@code list:BILLFORMID} gives the plugins of the generic list of a bill
 * (a ListShowParameter whose form id is bos_list / bos_listf7); a fully qualified class name as FORMID is a form
 * opened by class name, that class being its first plugin.</li>
 * <li>PLUGIN_CLASS: fully qualified, public no-arg constructor; made in the order given.</li>
 * <li>@entity: the form's entity (its data model's type, its save target); default the form id. @app: its app id.
 * @coderule=serial: the entity's code rule gives a bare zero-padded serial (as the rule of a serial source entity).
 * @creator=FIELD,DATEFIELD and @modifier=FIELD,DATEFIELD: the entity's creator and modifier fields, which its save fills
 * with the user and the time.</li>
 * <li>FIELD=BASE_ENTITY: a base data field referencing records of BASE_ENTITY in the entity store;
 * BASE_ENTITY[] makes it multi-select (a collection of rows holding fbasedataid). ENTRY.FIELD puts it in an entry.</li>
 * <li>KEY:KIND: the control kind a plugin casts to, or a field's value type: label, button, toolbar, entry, billlist,
 * text, field, basedata, boolean, int, long, decimal, date; also tree, search, tab (tab/PAGE: PAGE its first page, shown
 * at open), tabpage, container, combo,
 * attachment, progressbar, treeentry, cardentry, splitcontainer, filtergrid, image, iframe, codeedit, listcolumn,
 * f7selectedlist, reportlist, reportfilter, filtercontainer (set up before a list's first load;
 * filtercontainer/FIELD,FIELD...: with those common filter columns, as its metadata gives them), custom,
 * itemclasstype, multilang (a multi-language text field: its value an OrmLocaleValue, set from text); text/VALUE and
 * combo/VALUE (a header field a new record starts on VALUE, its declared default); entry/PAGEROWS (an entry
 * shown in pages of that many rows); billlist/BILLFORMID (a list form's bill list, of that bill); none: the form has no control of that key (getControl gives null, as the host does for a key
 * not in the form).</li>
 * <li>op:KEY=TYPE: an operation of the form; TYPE is save, delete, submit, unsubmit, audit, unaudit, close, new,
 * reset, refresh or donothing (default; a bill or base data form has the standard operations save, delete, submit,
 * unsubmit, audit, unaudit and new of their own type); entry operations name their entry: newentry/ENTRY, deleteentry/ENTRY, moveentryup/ENTRY,
 * moveentrydown/ENTRY, setentrytop/ENTRY, setentrybottom/ENTRY. A toolbar item with the key of an operation runs it
 * after its itemClick.</li>
 * <li>A line {@code op:ENTITY/KEY PLUGIN_CLASS ...} names the operation plugins of the entity's operation KEY (subclasses
 * of AbstractOperationServicePlugIn, made in the order given).</li>
 * </ul>
 * Several lines with one FORMID add up.
 */
public final class FormRegistry {
    private static Map<String, FormDef> forms;
    /** ENTITY/KEY -> the operation plugins of that operation (op: lines). */
    private static final Map<String, List<String>> OP_PLUGINS = new LinkedHashMap<>();

    private FormRegistry() {
    }

    /** A form's registry entry. */
    public static final class FormDef {
        public final String formId;
        public final List<String> plugins = new ArrayList<>();
        public String entity;
        public String app;
        /** The entity's code rule ("serial": a bare serial), or null: prefix, day and serial. */
        public String codeRule;
        /** The creator's and modifier's field and date field ({FIELD, DATEFIELD}), or null. */
        public String[] creator;
        public String[] modifier;
        /** field -> the value a new record starts on (text/VALUE, combo/VALUE). */
        public final Map<String, String> defaults = new LinkedHashMap<>();
        /** field (or entry.field) -> base entity; a trailing [] marks a multi-select field. */
        public final Map<String, String> basedata = new LinkedHashMap<>();
        /** key (or entry.field) -> kind. */
        public final Map<String, String> kinds = new LinkedHashMap<>();
        /** operation key -> type. */
        public final Map<String, String> ops = new LinkedHashMap<>();
        /** entry key -> the rows of a page it shows (entry/PAGEROWS). */
        public final Map<String, Integer> pageRows = new LinkedHashMap<>();

        public FormDef(String formId) {
            this.formId = formId;
        }

        public boolean isByClass() {
            return formId.indexOf('.') > 0;
        }
    }

    private static synchronized Map<String, FormDef> forms() {
        if (forms == null) {
            forms = new LinkedHashMap<>();
            try {
                Enumeration<URL> urls = FormRegistry.class.getClassLoader().getResources("forms.txt");
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = r.readLine()) != null) {
                            register(line);
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("forms registry: cannot read forms.txt: " + e.getMessage(), e);
            }
        }
        return forms;
    }

    /** Adds one registry line (as written in forms.txt). */
    public static synchronized void register(String line) {
        if (forms == null) {
            forms();
        }
        String t = line.trim();
        if (t.isEmpty() || t.startsWith("#")) {
            return;
        }
        String[] tokens = t.split("\\s+");
        if (tokens[0].startsWith("op:")) {
            OP_PLUGINS.computeIfAbsent(tokens[0].substring(3), k -> new ArrayList<>())
                    .addAll(Arrays.asList(tokens).subList(1, tokens.length));
            return;
        }
        FormDef def = forms.computeIfAbsent(tokens[0], FormDef::new);
        if (def.isByClass() && def.plugins.isEmpty()) {
            def.plugins.add(def.formId);
        }
        for (int i = 1; i < tokens.length; i++) {
            String tok = tokens[i];
            if (tok.startsWith("op:")) {
                String body = tok.substring(3);
                int eq = body.indexOf('=');
                def.ops.put(eq < 0 ? body : body.substring(0, eq), eq < 0 ? "donothing" : body.substring(eq + 1).toLowerCase());
            } else if (tok.startsWith("@entity=")) {
                def.entity = tok.substring(8);
            } else if (tok.startsWith("@app=")) {
                def.app = tok.substring(5);
            } else if (tok.startsWith("@coderule=")) {
                def.codeRule = tok.substring(10);
            } else if (tok.startsWith("@creator=")) {
                def.creator = tok.substring(9).split(",");
            } else if (tok.startsWith("@modifier=")) {
                def.modifier = tok.substring(10).split(",");
            } else if (tok.indexOf('=') > 0) {
                def.basedata.put(tok.substring(0, tok.indexOf('=')), tok.substring(tok.indexOf('=') + 1));
            } else if (tok.indexOf(':') > 0) {
                String kind = tok.substring(tok.indexOf(':') + 1).toLowerCase();
                if (kind.startsWith("entry/")) {
                    def.pageRows.put(tok.substring(0, tok.indexOf(':')), Integer.valueOf(kind.substring(6)));
                    kind = "entry";
                } else if (kind.startsWith("text/") || kind.startsWith("combo/")) {
                    def.defaults.put(tok.substring(0, tok.indexOf(':')), tok.substring(tok.indexOf('/') + 1));
                    kind = kind.substring(0, kind.indexOf('/'));
                }
                def.kinds.put(tok.substring(0, tok.indexOf(':')), kind);
            } else if (tok.indexOf('.') > 0) {
                if (!def.plugins.contains(tok)) {
                    def.plugins.add(tok);
                }
            } else {
                throw new IllegalArgumentException("forms registry: token not understood: " + tok + " in: " + line);
            }
        }
    }

    /** The entry of a form id, or null. */
    public static FormDef get(String formId) {
        return formId == null ? null : forms().get(formId);
    }

    /** The entity a form id stands on: its line's @entity, else the id itself. */
    public static String entityOf(String formId) {
        FormDef def = get(formId);
        return def == null || def.entity == null ? formId : def.entity;
    }

    /** The operation plugins of an entity's operation (its op:ENTITY/KEY line), or none. */
    public static synchronized List<String> operationPlugins(String entity, String operationKey) {
        forms();
        return OP_PLUGINS.getOrDefault(entity + "/" + operationKey, new ArrayList<>());
    }

    /** Every form of the registry, in the order of its lines. */
    public static synchronized List<FormDef> all() {
        return new ArrayList<>(forms().values());
    }

    /** The first form whose plugins hold the class, or null. */
    public static FormDef findByPlugin(String className) {
        FormDef own = get(className);
        if (own != null) {
            return own;
        }
        for (FormDef d : forms().values()) {
            if (d.plugins.contains(className)) {
                return d;
            }
        }
        return null;
    }
}
