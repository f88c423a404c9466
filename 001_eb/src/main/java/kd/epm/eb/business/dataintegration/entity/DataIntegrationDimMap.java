/*
 * Holds one row of the "dimmapentity" entry as plain fields. of copies only the properties that
 * the row's entity type declares. dimmembmap keeps the whole referenced DynamicObject, and its id
 * is not copied during mapping; getDimmembmapid derives it from that object when read. The
 * collection overload maps each element the same way.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * 维度成员对应关系
 */
public class DataIntegrationDimMap implements Serializable {

    /**
     * Key of the entry these rows are read from.
     */
    public static final String ENTITYNAME = "dimmapentity";


    private Long id;
    private String dimsource;
    private String dimsourcename;
    private Long dimtargetid;
    private String dimtargetname;
    private String dimtarget;
    /**
     * Keeps the whole referenced object, not just its id; getDimmembmapid reads the id from it.
     */
    private DynamicObject dimmembmap;
    /**
     * Not filled by of; getDimmembmapid fills it from dimmembmap.
     */
    private Long dimmembmapid;
    private String dimmember;
    private String dimmembnum;

    /**
     * Each case reads its value only when the entity type declares that property. Example: a row
     * type without "dimmembnum" leaves getDimmembnum() null.
     */
    public static DataIntegrationDimMap of(DynamicObject dy) {
        DataIntegrationDimMap dataset = new DataIntegrationDimMap();
        DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            switch (property.getName()) {
                case "id":
                    dataset.setId(dy.getLong("id"));
                    break;
                case "dimsource":
                    dataset.setDimsource(dy.getString("dimsource"));
                    break;
                case "dimsourcename":
                    dataset.setDimsourcename(dy.getString("dimsourcename"));
                    break;
                case "dimtargetid":
                    dataset.setDimtargetid(dy.getLong("dimtargetid"));
                    break;
                case "dimtargetname":
                    dataset.setDimtargetname(dy.getString("dimtargetname"));
                    break;
                case "dimtarget":
                    dataset.setDimtarget(dy.getString("dimtarget"));
                    break;
                // The only property copied as an object rather than a scalar.
                case "dimmembmap":
                    dataset.setDimmembmap(dy.getDynamicObject("dimmembmap"));
                    break;
                case "dimmember":
                    dataset.setDimmember(dy.getString("dimmember"));
                    break;
                case "dimmembnum":
                    dataset.setDimmembnum(dy.getString("dimmembnum"));
                    break;
                default:
                    break;
            }
        }

        return dataset;
    }


    /**
     * Null gives an immutable empty list; otherwise a new list holding one mapped object per
     * element, in order.
     */
    public static List<DataIntegrationDimMap> of(DynamicObjectCollection list) {
        if (list == null) {
            return Collections.emptyList();
        }
        List<DataIntegrationDimMap> objs = new ArrayList<>(list.size());
        for (DynamicObject dy : list) {
            DataIntegrationDimMap obj = DataIntegrationDimMap.of(dy);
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

    public String getDimsource() {
        return dimsource;
    }

    public void setDimsource(String dimsource) {
        this.dimsource = dimsource;
    }

    public String getDimsourcename() {
        return dimsourcename;
    }

    public void setDimsourcename(String dimsourcename) {
        this.dimsourcename = dimsourcename;
    }

    public Long getDimtargetid() {
        return dimtargetid;
    }

    public void setDimtargetid(Long dimtargetid) {
        this.dimtargetid = dimtargetid;
    }

    public String getDimtargetname() {
        return dimtargetname;
    }

    public void setDimtargetname(String dimtargetname) {
        this.dimtargetname = dimtargetname;
    }

    public String getDimtarget() {
        return dimtarget;
    }

    public void setDimtarget(String dimtarget) {
        this.dimtarget = dimtarget;
    }

    public DynamicObject getDimmembmap() {
        return dimmembmap;
    }

    public void setDimmembmap(DynamicObject dimmembmap) {
        this.dimmembmap = dimmembmap;
    }

    /**
     * When dimmembmap is set, its id is copied into dimmembmapid on every call and overrides any
     * value stored by setDimmembmapid. For example, after setDimmembmapid(5) with a mapped object
     * whose id is 42, the call returns 42. Without dimmembmap it returns the stored value, which
     * is null unless set explicitly.
     */
    public Long getDimmembmapid() {
        if (getDimmembmap() != null) {
            setDimmembmapid(getDimmembmap().getLong("id"));
        }
        return dimmembmapid;
    }

    /**
     * A stored value survives getDimmembmapid only while dimmembmap is null.
     */
    public void setDimmembmapid(Long dimmembmapid) {
        this.dimmembmapid = dimmembmapid;
    }

    public String getDimmember() {
        return dimmember;
    }

    public void setDimmember(String dimmember) {
        this.dimmember = dimmember;
    }

    public String getDimmembnum() {
        return dimmembnum;
    }

    public void setDimmembnum(String dimmembnum) {
        this.dimmembnum = dimmembnum;
    }
}
