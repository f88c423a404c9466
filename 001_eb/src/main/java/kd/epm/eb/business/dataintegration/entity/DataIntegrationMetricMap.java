/*
 * Maps a metric on the source side to a metric on the target side, carrying both codes, both
 * display names, the target metric id and the row id. The single-row of turns a row into an
 * object, copying a value only when the row's entity type declares a property of the same name.
 * The collection overload applies it to each row in order.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * 指标映射实体
 */
public class DataIntegrationMetricMap {
    public static final String ENTITYNAME = "metricmapentity";
    private Long id;
    private String metricsource;
    private String metricsourcename;
    private String metrictarget;
    private Long metricid;
    private String metrictargetname;

    /**
     * 加载指标映射对象
     *
     * @param dy
     * @return 指标映射实体
     */
    public static DataIntegrationMetricMap of(DynamicObject dy) {
        DataIntegrationMetricMap dataset = new DataIntegrationMetricMap();
        DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
        // Property names that are not listed fall through the switch without effect. For example,
        // a row whose type declares only metricsource and metrictarget yields an object with those
        // two codes set and with id, metricid and both names left null.
        for (IDataEntityProperty property : properties){
            switch (property.getName()) {
                case "id":
                    // id and metricid are read with getLong while the four text properties use
                    // getString, matching the Long and String field types.
                    dataset.setId(dy.getLong("id"));
                    break;
                case "metricsource":
                    dataset.setMetricsource(dy.getString("metricsource"));
                    break;
                case "metricsourcename":
                    dataset.setMetricsourcename(dy.getString("metricsourcename"));
                    break;
                case "metrictarget":
                    dataset.setMetrictarget(dy.getString("metrictarget"));
                    break;
                case "metricid":
                    dataset.setMetricid(dy.getLong("metricid"));
                    break;
                case "metrictargetname":
                    dataset.setMetrictargetname(dy.getString("metrictargetname"));
                    break;

            }
        }
        return dataset;
    }

    /**
     * 加载指标映射对象列表
     *
     * @param list
     * @return 指标映射实体列表
     */
    public static List<DataIntegrationMetricMap> of(DynamicObjectCollection list) {
        if (list == null) {
            // A null collection yields the shared immutable empty list instead of null, so callers
            // can iterate without a null check but cannot add to the result.
            return Collections.emptyList();
        }
        // The result holds one entity per row, in the collection's iteration order, and the list
        // is sized up front to the row count.
        List<DataIntegrationMetricMap> objs = new ArrayList<>(list.size());
        for (DynamicObject dy : list) {
            DataIntegrationMetricMap obj = of(dy);
            objs.add(obj);
        }
        return objs;
    }
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMetricsource() {
        return metricsource;
    }

    public void setMetricsource(String metricsource) {
        this.metricsource = metricsource;
    }

    public String getMetricsourcename() {
        return metricsourcename;
    }

    public void setMetricsourcename(String metricsourcename) {
        this.metricsourcename = metricsourcename;
    }

    public String getMetrictarget() {
        return metrictarget;
    }

    public void setMetrictarget(String metrictarget) {
        this.metrictarget = metrictarget;
    }

    public Long getMetricid() {
        return metricid;
    }

    public void setMetricid(Long metricid) {
        this.metricid = metricid;
    }

    public String getMetrictargetname() {
        return metrictargetname;
    }

    public void setMetrictargetname(String metrictargetname) {
        this.metrictargetname = metrictargetname;
    }



}
