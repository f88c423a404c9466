/*
 * Reads one template row into fields and parses the layout out of its data JSON. loadDynaObj2Model
 * is the entry point: it copies the columns, treating dataunit, rptdata and rptspreadjson as
 * optional, then rebuilds the three layout lists from data. Only rptData can be changed
 * afterwards, and the getters return the live lists.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A template of eb_templateentity_bg: number, name, data unit, its spread data ("data", and the
 * report's "rptdata" when the report changed it), the report's spread JSON ("rptspreadjson"), and
 * the layout the data JSON carries beside the book: areaRangeEntries, pageDimensionEntries and
 * viewPointDimensionEntries.
 */
public class TemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String dataUnit;
    private String data;
    private String rptData;
    private String rptSpreadJson;
    private List<AreaRangeEntry> areaRangeEntries = new ArrayList<>(4);
    private List<PageDimensionEntry> pageDimensionEntries = new ArrayList<>(4);
    private List<ViewPointDimensionEntry> viewPointDimensionEntries = new ArrayList<>(4);

    public void loadDynaObj2Model(DynamicObject template) {
        this.id = template.getLong("id");
        this.number = template.getString("number");
        this.name = template.getString("name");
        // Optional columns are checked with containsProperty, so a row loaded without them gives
        // null instead of failing.
        this.dataUnit = template.containsProperty("dataunit") ? template.getString("dataunit") : null;
        this.data = template.getString("data");
        this.rptData = template.containsProperty("rptdata") ? template.getString("rptdata") : null;
        this.rptSpreadJson = template.containsProperty("rptspreadjson") ? template.getString("rptspreadjson") : null;
        // The layout comes from data only, not from rptData, even when the report changed it.
        loadLayout(data);
    }

    private void loadLayout(String json) {
        // Cleared first so loading a second row does not append to the first row's layout.
        areaRangeEntries.clear();
        pageDimensionEntries.clear();
        viewPointDimensionEntries.clear();
        // Text that is null or not a JSON object leaves the lists empty; a leading "[" or plain
        // text is not parsed.
        if (json == null || !json.trim().startsWith("{")) {
            return;
        }
        JSONObject object = JSONObject.parseObject(json);
        // Each key is optional: a missing key adds nothing, and its entries are bound to the bean
        // classes by fastjson.
        addAll(object.getJSONArray("areaRangeEntries"), AreaRangeEntry.class, areaRangeEntries);
        addAll(object.getJSONArray("pageDimensionEntries"), PageDimensionEntry.class, pageDimensionEntries);
        addAll(object.getJSONArray("viewPointDimensionEntries"), ViewPointDimensionEntry.class, viewPointDimensionEntries);
    }

    private static <T> void addAll(JSONArray array, Class<T> type, List<T> into) {
        if (array != null) {
            into.addAll(array.toJavaList(type));
        }
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public String getData() {
        return data;
    }

    public String getRptData() {
        return rptData;
    }

    /**
     * Changes only this field; data and the layout lists are not touched.
     */
    public void setRptData(String rptData) {
        this.rptData = rptData;
    }

    public String getRptSpreadJson() {
        return rptSpreadJson;
    }

    public List<AreaRangeEntry> getAreaRangeEntries() {
        return areaRangeEntries;
    }

    public List<PageDimensionEntry> getPageDimensionEntries() {
        return pageDimensionEntries;
    }

    public List<ViewPointDimensionEntry> getViewPointDimensionEntries() {
        return viewPointDimensionEntries;
    }
}
