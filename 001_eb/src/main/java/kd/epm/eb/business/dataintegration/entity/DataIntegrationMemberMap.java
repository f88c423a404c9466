/*
 * Holds one member-mapping record as plain fields. Three of overloads build it from one
 * DynamicObject, from a DynamicObjectCollection or from an array. The last two map each element
 * with the single-object version, which copies only the properties the element's entity type
 * declares.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DataIntegrationMemberMap {

    private Long id;
    private String name;
    private String type;
    private String dimsource;
    private String dimtarget;

    /**
     * Fields whose property the entity type does not declare stay null; unmatched property names
     * are ignored.
     */
    public static DataIntegrationMemberMap of(DynamicObject dy) {
        DataIntegrationMemberMap obj = new DataIntegrationMemberMap();
        DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            switch (property.getName()) {
                case "id":
                    obj.setId(dy.getLong("id"));
                    break;
                case "name":
                    obj.setName(dy.getString("name"));
                    break;
                case "type":
                    obj.setType(dy.getString("type"));
                    break;
                case "dimsource":
                    obj.setDimsource(dy.getString("dimsource"));
                    break;
                case "dimtarget":
                    obj.setDimtarget(dy.getString("dimtarget"));
                    break;
                default:
                    break;
            }
        }

        return obj;
    }


    /**
     * Null gives an immutable empty list, while an empty collection gives a new, mutable empty
     * list.
     */
    public static List<DataIntegrationMemberMap> of(DynamicObjectCollection list) {
        if (list == null) {
            return Collections.emptyList();
        }
        List<DataIntegrationMemberMap> objs = new ArrayList<>(list.size());
        for (DynamicObject dy : list) {
            DataIntegrationMemberMap obj = DataIntegrationMemberMap.of(dy);
            objs.add(obj);
        }
        return objs;
    }

    /**
     * Unlike the collection version, an empty array also yields the immutable empty list, so
     * callers cannot add to the result in that case.
     */
    public static List<DataIntegrationMemberMap> of(DynamicObject[] arry) {
        if (arry == null || arry.length < 1) {
            return Collections.emptyList();
        }
        List<DataIntegrationMemberMap> objs = new ArrayList<>(arry.length);
        for (DynamicObject dy : arry) {
            // Each element must be non-null, because of(dy) calls getDataEntityType on it.
            DataIntegrationMemberMap obj = DataIntegrationMemberMap.of(dy);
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDimsource() {
        return dimsource;
    }

    public void setDimsource(String dimsource) {
        this.dimsource = dimsource;
    }

    public String getDimtarget() {
        return dimtarget;
    }

    public void setDimtarget(String dimtarget) {
        this.dimtarget = dimtarget;
    }
}
