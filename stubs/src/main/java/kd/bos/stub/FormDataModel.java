// Stand-in for the host platform: a view's data model: a DynamicObject of the form's entity, entry rows, focus rows.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;

public class FormDataModel extends kd.bos.mvc.form.FormDataModel {
    private final FormView view;
    private MainEntityType type;
    /** True when a plugin gave the type (getEntityType): its base data properties are fields of the form. */
    private boolean typeGiven;
    private final FormRegistry.FormDef def;
    private DynamicObject data;
    private final Map<String, Integer> focusRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private int initDepth;
    private boolean dataChanged;
    private boolean loaded;

    public FormDataModel(FormView view, String entity, FormRegistry.FormDef def) {
        this.view = view;
        this.type = EntityMetadataCache.getDataEntityType(entity);
        this.def = def;
        this.data = new DynamicObject(type);
    }

    // ---- declarations from the registry ----

    /** The entry a field belongs to, or null for a header field (also one declared on the header, not set yet). */
    public String entryOf(String key) {
        if (key == null || data.containsProperty(key) || def != null && def.basedata.containsKey(key)) {
            return null;
        }
        if (def != null) {
            for (String k : def.basedata.keySet()) {
                if (k.endsWith("." + key)) {
                    return k.substring(0, k.length() - key.length() - 1);
                }
            }
            for (String k : def.kinds.keySet()) {
                if (k.endsWith("." + key)) {
                    return k.substring(0, k.length() - key.length() - 1);
                }
            }
        }
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.containsProperty(key)) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    private String declared(Map<String, String> map, String key) {
        if (def == null) {
            return null;
        }
        String v = map.get(key);
        if (v == null) {
            String entry = entryOf(key);
            if (entry != null) {
                v = map.get(entry + "." + key);
            }
        }
        return v;
    }

    /**
     * The referenced entity of a declared base data field (without the [] of a multi-select one), or of a base
     * data property of the type a plugin gave; else null.
     */
    public String basedataEntity(String key) {
        String v = declared(def == null ? null : def.basedata, key);
        if (v == null && givenBasedata(key) != null) {
            return givenBasedata(key).getBaseEntityId();
        }
        return v == null ? null : v.replace("[]", "");
    }

    public boolean isMultiBasedata(String key) {
        String v = declared(def == null ? null : def.basedata, key);
        return v != null ? v.endsWith("[]") : givenBasedata(key) instanceof MulBasedataProp;
    }

    private BasedataProp givenBasedata(String key) {
        IDataEntityProperty p = typeGiven && key != null ? type.getProperties().get(key) : null;
        // or a base data field of one of the given type's entries
        for (kd.bos.entity.EntityType entity : p == null && typeGiven && key != null ? type.getAllEntities().values()
                : java.util.Collections.<kd.bos.entity.EntityType>emptyList()) {
            p = p == null ? entity.getProperties().get(key) : p;
        }
        return p instanceof BasedataProp ? (BasedataProp) p : null;
    }

    /**
     * The form's entity type as its metadata declares it, for the plugins' getEntityType: a copy of the entity's
     * type with the entries of the registry line.
     */
    public MainEntityType declaredEntityType() {
        MainEntityType copy;
        try {
            copy = (MainEntityType) type.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        Map<String, kd.bos.entity.EntryType> entries = new java.util.LinkedHashMap<>();
        if (def != null) {
            for (Map.Entry<String, String> k : def.basedata.entrySet()) {
                int dot = k.getKey().indexOf('.');
                if (dot > 0) {
                    entries.computeIfAbsent(k.getKey().substring(0, dot), kd.bos.entity.EntryType::new)
                            .addProperty(new kd.bos.entity.property.BasedataProp(k.getKey().substring(dot + 1), k.getValue()));
                }
            }
            for (Map.Entry<String, String> k : def.kinds.entrySet()) {
                int dot = k.getKey().indexOf('.');
                if (dot > 0) {
                    kd.bos.entity.EntryType rowType = entries.computeIfAbsent(k.getKey().substring(0, dot), kd.bos.entity.EntryType::new);
                    String field = k.getKey().substring(dot + 1);
                    if (rowType.getProperty(field) == null) {
                        rowType.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(field, Object.class, null));
                    }
                } else if ("entry".equals(k.getValue()) || "treeentry".equals(k.getValue()) || "cardentry".equals(k.getValue())) {
                    entries.computeIfAbsent(k.getKey(), kd.bos.entity.EntryType::new);
                }
            }
        }
        for (Map.Entry<String, kd.bos.entity.EntryType> entry : entries.entrySet()) {
            if (copy.getProperties().get(entry.getKey()) == null) {
                copy.addProperty(new EntryProp(entry.getKey(), entry.getValue()));
            }
        }
        return copy;
    }

    /** Builds the data model from the type a plugin gave in getEntityType. */
    public void setEntityType(MainEntityType given) {
        type = given;
        typeGiven = true;
        data = new DynamicObject(given);
    }

    public String kindOf(String key) {
        return declared(def == null ? null : def.kinds, key);
    }

    /** True when the key names an entry of this model. */
    public boolean isEntry(String key) {
        if (data.get(key) instanceof DynamicObjectCollection) {
            return true;
        }
        if (def != null) {
            for (String k : def.basedata.keySet()) {
                if (k.startsWith(key + ".")) {
                    return true;
                }
            }
            for (Map.Entry<String, String> k : def.kinds.entrySet()) {
                if (k.getKey().startsWith(key + ".") || k.getKey().equals(key) && "entry".equals(k.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- values ----

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            // the primary key of a record not yet saved reads 0, as on the host
            return "id".equals(key) ? data.getPkValue() : data.get(key);
        }
        int row = getEntryCurrentRowIndex(entry);
        return row < 0 ? null : getEntryRowEntity(entry, row).get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null || rowIndex < 0) {
            return data.get(key);
        }
        return getEntryRowEntity(entry, rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            set(null, key, value, -1);
        } else {
            int row = getEntryCurrentRowIndex(entry);
            if (row >= 0) {
                set(entry, key, value, row);
            }
        }
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null || rowIndex < 0) {
            set(null, key, value, -1);
        } else {
            set(entry, key, value, rowIndex);
        }
    }

    @Override
    public void setValue(String entryKey, String key, Object value, int rowIndex) {
        set(entryKey, key, value, rowIndex);
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int rowIndex) {
        setValue(key, id, rowIndex);
    }

    /** Sets a value on the header (entry null) or an entry row; fires the change events when it changes. */
    public void set(String entry, String key, Object value, int rowIndex) {
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, rowIndex);
        if (target == null) {
            // no such entry row: nothing is set
            return;
        }
        if (key.endsWith("_id") && basedataEntity(key.substring(0, key.length() - 3)) != null) {
            // FIELD_id is a base data field's id property: setting it sets the field
            set(entry, key.substring(0, key.length() - 3), value, rowIndex);
            return;
        }
        Object oldValue = target.get(key);
        Object newValue = convert(key, value);
        if (same(oldValue, newValue)) {
            return;
        }
        IDataEntityProperty prop = propertyOf(key);
        PropertyChangedArgs args = new PropertyChangedArgs(prop,
                new ChangeData[] {new ChangeData(entry == null ? -1 : rowIndex, target, oldValue, newValue)});
        boolean fire = initDepth == 0;
        if (fire) {
            for (IDataModelChangeListener l : changeListeners()) {
                l.beforePropertyChanged(args);
            }
        }
        target.set(key, newValue);
        dataChanged = true;
        if (fire) {
            for (IDataModelChangeListener l : changeListeners()) {
                l.propertyChanged(args);
            }
        }
    }

    private List<IDataModelChangeListener> changeListeners() {
        List<IDataModelChangeListener> out = new ArrayList<>();
        for (IFormPlugin p : view.getPlugins()) {
            if (p instanceof IDataModelChangeListener) {
                out.add((IDataModelChangeListener) p);
            }
        }
        out.addAll(listeners);
        return out;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            DynamicObject x = (DynamicObject) a;
            DynamicObject y = (DynamicObject) b;
            return x == y || Objects.equals(x.getDataEntityType().getName(), y.getDataEntityType().getName())
                    && QFilter.compareValues(x.getPkValue(), y.getPkValue()) == 0 && !isZero(x.getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a == b || a != null && !(a instanceof DynamicObjectCollection) && a.equals(b);
    }

    private static boolean isZero(Object id) {
        return id == null || id instanceof Number && ((Number) id).longValue() == 0L;
    }

    /** Turns a value given to setValue into what the field holds (references for base data, typed values by kind). */
    public Object convert(String key, Object value) {
        String base = basedataEntity(key);
        if (base != null) {
            if (isMultiBasedata(key)) {
                return toMulti(key, base, value);
            }
            return toReference(base, value);
        }
        String kind = kindOf(key);
        if ("multilang".equals(kind)) {
            return toLocaleValue(value);
        }
        if (("text".equals(kind) || "combo".equals(kind)) && value != null) {
            // a text or combo field holds text, whatever value it is given
            return value.toString();
        }
        if (kind == null || value == null || !(value instanceof String)) {
            return value;
        }
        String s = ((String) value).trim();
        switch (kind) {
            case "boolean":
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            case "int":
                return s.isEmpty() ? null : Integer.valueOf(s);
            case "long":
                return s.isEmpty() ? null : Long.valueOf(s);
            case "decimal":
                return s.isEmpty() ? null : new BigDecimal(s);
            case "date":
                if (s.isEmpty()) {
                    return null;
                }
                try {
                    return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
                } catch (ParseException e) {
                    throw new IllegalArgumentException("not a date (yyyy-MM-dd[ HH:mm:ss]): " + s, e);
                }
            default:
                return value;
        }
    }

    /** A multi-language text field's value: the text given (or a multi-language text's languages) as an OrmLocaleValue. */
    private static OrmLocaleValue toLocaleValue(Object value) {
        if (value instanceof OrmLocaleValue) {
            return (OrmLocaleValue) value;
        }
        OrmLocaleValue text = new OrmLocaleValue();
        if (value instanceof ILocaleString) {
            text.putAll((ILocaleString) value);
        } else if (value != null) {
            text.setLocaleValue(value.toString());
        }
        return text;
    }

    /** The stored record a base data value names: a DynamicObject, an id, or (for a non-numeric String) a number. */
    public static DynamicObject toReference(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() == 0L ? null : EntityStore.find(entity, ((Number) value).longValue());
        }
        String s = value.toString().trim();
        if (s.isEmpty() || "0".equals(s)) {
            return null;
        }
        if (s.matches("-?\\d+")) {
            return EntityStore.find(entity, Long.parseLong(s));
        }
        List<DynamicObject> byNumber = EntityStore.list(entity, new QFilter("number", "=", s));
        return byNumber.isEmpty() ? null : byNumber.get(0);
    }

    private DynamicObjectCollection toMulti(String key, String entity, Object value) {
        if (value instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        if (value instanceof DynamicObjectCollection) {
            // a multi-select field's rows are the host's multi base data collection, also as a stored record holds them
            DynamicObjectCollection col = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType(), data);
            col.addAll((DynamicObjectCollection) value);
            return col;
        }
        Collection<?> ids;
        if (value == null) {
            ids = new ArrayList<>();
        } else if (value instanceof Collection) {
            ids = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            ids = Arrays.asList((Object[]) value);
        } else if (value instanceof String) {
            ids = Arrays.asList(((String) value).split("\\s*,\\s*"));
        } else {
            ids = Arrays.asList(value);
        }
        DynamicObjectCollection col = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(new DynamicObjectType(key), data);
        for (Object id : ids) {
            DynamicObject ref = toReference(entity, id);
            if (ref != null) {
                DynamicObject row = col.addNew();
                row.set("fbasedataid", ref);
                row.set("fbasedataid_id", ref.getPkValue());
            }
        }
        return col;
    }

    private IDataEntityProperty propertyOf(String key) {
        String base = basedataEntity(key);
        if (base != null) {
            return isMultiBasedata(key) ? new MulBasedataProp(key, base) : new BasedataProp(key, base);
        }
        String kind = kindOf(key);
        if ("textarea".equals(kind)) {
            return new TextAreaProp(key);
        }
        Class<?> t = Object.class;
        if (kind != null) {
            switch (kind) {
                case "boolean":
                    t = Boolean.class;
                    break;
                case "int":
                    t = Integer.class;
                    break;
                case "long":
                    t = Long.class;
                    break;
                case "decimal":
                    t = BigDecimal.class;
                    break;
                case "date":
                    t = Date.class;
                    break;
                case "text":
                    t = String.class;
                    break;
                case "multilang":
                    t = OrmLocaleValue.class;
                    break;
                case "entry":
                    t = DynamicObjectCollection.class;
                    break;
                default:
                    break;
            }
        } else if (isEntry(key)) {
            t = DynamicObjectCollection.class;
        }
        return new FieldProp(key, t);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        boolean known = basedataEntity(key) != null || kindOf(key) != null || isEntry(key)
                || data.containsProperty(key) || entryOf(key) != null;
        return known ? propertyOf(key) : null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored in this stub, so both getDataEntity overloads return
     * the same live record with whatever entry rows it holds. On the host, passing true asks for
     * the entry rows to be loaded into the returned record.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    // ---- entries ----

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            // no such row: null, as the callers that look up a first row and check it for null expect
            return null;
        }
        return rows.get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, null);
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        initRow(entryKey, row);
        if (rowData != null) {
            row.values().putAll(rowData.values());
        }
        renumber(rows);
        focusRows.put(entryKey, rows.size() - 1);
        dataChanged = true;
        fireAddRow(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    private EntryProp entryProp(String entryKey) {
        return new EntryProp(entryKey, getEntryEntity(entryKey).getDynamicObjectType());
    }

    private void fireAddRow(String entryKey, int row) {
        if (initDepth > 0) {
            return;
        }
        AfterAddRowEventArgs e = new AfterAddRowEventArgs(entryProp(entryKey),
                new RowDataEntity[] {new RowDataEntity(row, getEntryRowEntity(entryKey, row))});
        for (IDataModelChangeListener l : changeListeners()) {
            l.afterAddRow(e);
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            out[i] = createNewEntryRow(entryKey);
        }
        return out;
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(rowIndex, rows.size()));
        if ("treeentry".equals(kindOf(entryKey)) && at < rows.size()) {
            // a tree entry's new row is a child of the row at the index: it follows that row's subtree
            Set<Object> subtree = new HashSet<>(Collections.singleton(rows.get(at).get("id")));
            for (at++; at < rows.size() && subtree.contains(rows.get(at).get("pid")); at++) {
                subtree.add(rows.get(at).get("id"));
            }
        }
        rows.add(at, initRow(entryKey, new DynamicObject(rows.getDynamicObjectType())));
        renumber(rows);
        focusRows.put(entryKey, at);
        dataChanged = true;
        fireAddRow(entryKey, at);
        return at;
    }

    /** As on the host, a new row's declared decimal fields start at zero. */
    private DynamicObject initRow(String entryKey, DynamicObject row) {
        for (Map.Entry<String, String> k : def == null ? new HashMap<String, String>().entrySet() : def.kinds.entrySet()) {
            if (k.getKey().startsWith(entryKey + ".") && "decimal".equals(k.getValue())) {
                row.set(k.getKey().substring(entryKey.length() + 1), BigDecimal.ZERO);
            }
        }
        return row;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        focusRows.remove(entryKey);
        dataChanged = true;
        if (initDepth == 0) {
            AfterDeleteEntryEventArgs e = new AfterDeleteEntryEventArgs(entryProp(entryKey));
            for (IDataModelChangeListener l : changeListeners()) {
                l.afterDeleteEntry(e);
            }
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        if (initDepth == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entryKey), sorted.clone());
            for (IDataModelChangeListener l : changeListeners()) {
                l.beforeDeleteRow(before);
            }
            if (before.isCancel()) {
                return;
            }
        }
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        Integer focus = focusRows.get(entryKey);
        if (focus != null && focus >= rows.size()) {
            focusRows.put(entryKey, rows.size() - 1);
        }
        dataChanged = true;
        if (initDepth == 0) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp(entryKey), sorted);
            for (IDataModelChangeListener l : changeListeners()) {
                l.afterDeleteRow(after);
            }
        }
    }

    /**
     * Moves the given rows of an entry: one row up or down, or to the top or bottom (how: moveentryup,
     * moveentrydown, setentrytop, setentrybottom). Returns the rows' new indexes.
     */
    public int[] moveEntryRows(String entryKey, int[] rowIndexes, String how) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes == null ? new int[0] : rowIndexes.clone();
        Arrays.sort(sorted);
        List<DynamicObject> moving = new ArrayList<>();
        for (int i : sorted) {
            if (i >= 0 && i < rows.size()) {
                moving.add(rows.get(i));
            }
        }
        if (moving.isEmpty()) {
            return new int[0];
        }
        List<DynamicObject> all = new ArrayList<>(rows);
        switch (how) {
            case "moveentryup":
                for (int k = 1; k < all.size(); k++) {
                    if (moving.contains(all.get(k)) && !moving.contains(all.get(k - 1))) {
                        all.add(k - 1, all.remove(k));
                    }
                }
                break;
            case "moveentrydown":
                for (int k = all.size() - 2; k >= 0; k--) {
                    if (moving.contains(all.get(k)) && !moving.contains(all.get(k + 1))) {
                        all.add(k + 1, all.remove(k));
                    }
                }
                break;
            case "setentrytop":
                all.removeAll(moving);
                all.addAll(0, moving);
                break;
            default:
                all.removeAll(moving);
                all.addAll(moving);
                break;
        }
        rows.clear();
        rows.addAll(all);
        renumber(rows);
        int[] out = new int[moving.size()];
        for (int k = 0; k < out.length; k++) {
            out[k] = all.indexOf(moving.get(k));
        }
        if (out.length > 0) {
            focusRows.put(entryKey, out[0]);
        }
        dataChanged = true;
        if (initDepth == 0 && ("moveentryup".equals(how) || "moveentrydown".equals(how))) {
            List<Integer> steps = new ArrayList<>();
            for (int k = 0; k < out.length; k++) {
                steps.add(out[k] - sorted[k]);
            }
            AfterMoveEntryEventArgs e = new AfterMoveEntryEventArgs(entryProp(entryKey), sorted, steps);
            for (IDataModelChangeListener l : changeListeners()) {
                if ("moveentryup".equals(how)) {
                    l.afterMoveEntryUp(e);
                } else {
                    l.afterMoveEntryDown(e);
                }
            }
        }
        return out;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer focus = focusRows.get(entryKey);
        if (focus != null && focus < size) {
            return focus;
        }
        return size > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        focusRows.put(entryKey, rowIndex);
    }

    // ---- state ----

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public boolean isInitialized() {
        return loaded;
    }

    @Override
    public boolean isDataLoaded() {
        return loaded;
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        if (def != null) {
            // as on the host, a new record's declared header check boxes start unchecked, its numbers (its id too) at
            // zero and its text fields empty
            for (Map.Entry<String, String> k : def.kinds.entrySet()) {
                if (k.getKey().indexOf('.') < 0 && "boolean".equals(k.getValue())) {
                    data.set(k.getKey(), Boolean.FALSE);
                } else if (k.getKey().indexOf('.') < 0 && "long".equals(k.getValue())) {
                    data.set(k.getKey(), 0L);
                } else if (k.getKey().indexOf('.') < 0 && "int".equals(k.getValue())) {
                    data.set(k.getKey(), 0);
                } else if (k.getKey().indexOf('.') < 0 && "decimal".equals(k.getValue())) {
                    data.set(k.getKey(), BigDecimal.ZERO);
                } else if (k.getKey().indexOf('.') < 0 && ("text".equals(k.getValue()) || "textarea".equals(k.getValue()))) {
                    data.set(k.getKey(), "");
                } else if (k.getKey().indexOf('.') < 0 && "multilang".equals(k.getValue())) {
                    data.set(k.getKey(), new OrmLocaleValue());
                }
            }
            // and its header fields with a declared default start on it
            for (Map.Entry<String, String> d : def.defaults.entrySet()) {
                if (d.getKey().indexOf('.') < 0) {
                    data.set(d.getKey(), d.getValue());
                }
            }
        }
        focusRows.clear();
        dataChanged = false;
        loaded = true;
    }

    @Override
    public void createNewData(DynamicObject newData) {
        data = newData == null ? new DynamicObject(type) : EntityStore.copy(newData);
        for (Map.Entry<String, String> k : def == null ? new HashMap<String, String>().entrySet() : def.kinds.entrySet()) {
            // a record's multi-language text reads as one, whatever text it was stored with
            if (k.getKey().indexOf('.') < 0 && "multilang".equals(k.getValue())) {
                data.set(k.getKey(), toLocaleValue(data.get(k.getKey())));
            }
        }
        for (Map.Entry<String, String> k : def == null ? new HashMap<String, String>().entrySet() : def.basedata.entrySet()) {
            // a record's multi-select base data field reads as the host's multi base data collection
            if (k.getKey().indexOf('.') < 0 && k.getValue().endsWith("[]") && data.get(k.getKey()) instanceof DynamicObjectCollection) {
                data.set(k.getKey(), toMulti(k.getKey(), basedataEntity(k.getKey()), data.get(k.getKey())));
            }
        }
        focusRows.clear();
        dataChanged = false;
        loaded = true;
    }

    @Override
    public Object getPKValue() {
        return data.getPkValue();
    }

    @Override
    public void load(Object pk) {
        DynamicObject stored = EntityStore.find(type.getName(), pk);
        if (stored == null) {
            throw new IllegalStateException("数据已被删除: " + type.getName() + " " + pk);
        }
        createNewData(stored);
    }

    @Override
    public void updateCache() {
        // the data lives in this model; nothing to write back
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection entry) {
        // the data lives in this model; nothing to write back
    }

    @Override
    public int[] batchInsertEntryRow(String entryKey, int rowIndex, int count) {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            out[i] = insertEntryRow(entryKey, rowIndex + i);
        }
        return out;
    }

    @Override
    public DynamicObject loadReferenceData(MainEntityType type, Object dataEntityOrPk) {
        java.util.Map<Object, DynamicObject> loaded = loadReferenceDataBatch(type, new Object[] {dataEntityOrPk});
        return loaded.isEmpty() ? null : loaded.values().iterator().next();
    }

    @Override
    public java.util.Map<Object, DynamicObject> loadReferenceDataBatch(MainEntityType type, Object[] dataEntitiesOrPks) {
        java.util.Map<Object, DynamicObject> out = new java.util.LinkedHashMap<>();
        if (dataEntitiesOrPks == null) {
            return out;
        }
        for (Object o : dataEntitiesOrPks) {
            DynamicObject d;
            if (o instanceof DynamicObject) {
                d = (DynamicObject) o;
            } else {
                DynamicObject stored = o == null || type == null ? null : EntityStore.find(type.getName(), o);
                if (stored == null) {
                    continue;
                }
                d = EntityStore.copy(stored);
            }
            for (Map.Entry<String, Object> e : new java.util.ArrayList<>(d.values().entrySet())) {
                if (e.getValue() instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) e.getValue();
                    DynamicObject stored = ref.getPkValue() == null ? null
                            : EntityStore.find(ref.getDataEntityType().getName(), ref.getPkValue());
                    if (stored != null) {
                        d.set(e.getKey(), stored);
                    }
                }
            }
            out.put(d.getPkValue(), d);
        }
        return out;
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
