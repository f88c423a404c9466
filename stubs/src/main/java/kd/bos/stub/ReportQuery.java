// Stand-in for the host platform: a report form's query: its query param (the report plugins set its defaults once),
// filled with the form's field values; the report plugins verify it and hear before and after; the report's data
// plugin (the AbstractReportListDataPlugin among the form's registry plugins) gives the rows the grid then shows.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.report.ReportList;
import kd.bos.report.ReportListModel;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public final class ReportQuery {
    private ReportQuery() {
    }

    private static List<AbstractReportFormPlugin> reportPlugins(FormView view) {
        List<AbstractReportFormPlugin> out = new ArrayList<>();
        for (IFormPlugin p : new ArrayList<>(view.getPlugins())) {
            if (p instanceof AbstractReportFormPlugin) {
                out.add((AbstractReportFormPlugin) p);
            }
        }
        return out;
    }

    /** The report's query param (made, and given its defaults by the report plugins, at first use). */
    public static ReportQueryParam queryParam(FormView view, ReportListModel model) {
        ReportQueryParam param = model.getQueryParam();
        if (param == null) {
            param = new ReportQueryParam();
            model.setQueryParam(param);
            for (AbstractReportFormPlugin p : reportPlugins(view)) {
                p.initDefaultQueryParam(param);
            }
        }
        return param;
    }

    /** Runs the query of the grid's form; its rows go into the grid's model (kept when a plugin refuses the query). */
    public static boolean run(ReportList list) {
        if (!(list.getView() instanceof FormView)) {
            return false;
        }
        FormView view = (FormView) list.getView();
        ReportQueryParam param = queryParam(view, list.getReportModel());
        List<DynamicObject> rows = list.getReportModel().getRows();
        DynamicObject data = view.getModel().getDataEntity();
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                param.getFilter().addFilterItem(e.getKey(), e.getValue());
            } else if (isMulti(e.getValue())) {
                // a multi-select base data field's filter value is the collection of the records chosen
                DynamicObjectCollection chosen = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    chosen.add((DynamicObject) row.get("fbasedataid"));
                }
                param.getFilter().addFilterItem(e.getKey(), chosen);
            }
        }
        for (AbstractReportFormPlugin p : reportPlugins(view)) {
            if (!p.verifyQuery(param)) {
                return false;
            }
        }
        for (AbstractReportFormPlugin p : reportPlugins(view)) {
            p.beforeQuery(param);
        }
        AbstractReportListDataPlugin dataPlugin = dataPlugin(view);
        rows.clear();
        if (dataPlugin != null) {
            dataPlugin.setQueryParam(param);
            try (DataSet ds = dataPlugin.query(param, null)) {
                if (ds != null) {
                    String[] names = ds.getFieldNames();
                    DynamicObjectType type = new DynamicObjectType(view.getEntityId());
                    for (Row r : ds) {
                        DynamicObject row = new DynamicObject(type);
                        for (String n : names) {
                            row.set(n, r.get(n));
                        }
                        rows.add(row);
                    }
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException("report query of " + view.getFormId() + " failed: " + e, e);
            }
        }
        for (AbstractReportFormPlugin p : reportPlugins(view)) {
            p.afterQuery(param);
        }
        return true;
    }

    private static boolean isMulti(Object value) {
        DynamicObjectCollection c = (DynamicObjectCollection) value;
        return c.isEmpty() || c.get(0).containsProperty("fbasedataid");
    }

    private static AbstractReportListDataPlugin dataPlugin(FormView view) {
        FormRegistry.FormDef def = view.getDef();
        for (String cls : def == null ? new ArrayList<String>() : def.plugins) {
            try {
                Class<?> c = Class.forName(cls);
                if (AbstractReportListDataPlugin.class.isAssignableFrom(c)) {
                    return (AbstractReportListDataPlugin) c.getConstructor().newInstance();
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // not a class of this build: no data plugin from it
            }
        }
        return null;
    }
}
