/*
 * Converts dataset records between the platform's dynamic-object form and a plain object holding
 * id, number, name, description, catalog id and model id. The single-row of copies a value only
 * when the row's entity type declares the matching property, and the collection overload applies
 * it to each row in order. toDynamicObject builds a new eb_dataset object and writes all six
 * values under the same names that of reads.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 数据集实体
 */
public class DiDataset {
    public static final String ENTITYNAME = "eb_dataset";
    private Long id;
    private String number;
    private String name;
    private String description;
    /**
     * catalog and model hold bare Long ids; they are read with getLong and written back as Long
     * values under the same property names.
     */
    private Long catalog;
    private Long model;

    /**
    * @Description 加载单个数据集
    * @Param [dy]
    * @return kd.epm.eb.business.dataintegration.entity.DiDataset
    **/
    public static DiDataset of(DynamicObject dy) {
        DiDataset dataset = new DiDataset();
        DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
        // Property names that are not listed are ignored. For example, a row type declaring id,
        // number and catalog gives a dataset with those three set and with name, description and
        // model left null.
        for (IDataEntityProperty property : properties) {
            switch (property.getName()) {
                case "id":
                    dataset.setId(dy.getLong("id"));
                    break;
                case "number":
                    dataset.setNumber(dy.getString("number"));
                    break;
                case "name":
                    dataset.setName(dy.getString("name"));
                    break;
                case "description":
                    dataset.setDescription(dy.getString("description"));
                    break;
                case "catalog":
                    dataset.setCatalog(dy.getLong("catalog"));
                    break;
                case "model":
                    dataset.setModel(dy.getLong("model"));
                    break;

            }
        }
        return dataset;
    }

    /**
    * @Description 加载数据集集合
    * @Param [list]
    * @return java.util.List<kd.epm.eb.business.dataintegration.entity.DiDataset>
    **/
    public static List<DiDataset> of(DynamicObjectCollection list) {
        if (list == null) {
            // Returns the shared immutable empty list for a null collection, so the result may not
            // accept additions.
            return Collections.emptyList();
        }
        List<DiDataset> objs = new ArrayList<>(list.size());
        for (DynamicObject dy : list) {
            DiDataset obj = of(dy);
            objs.add(obj);
        }
        return objs;
    }

    public DynamicObject toDynamicObject() {
        // Creates a new object on every call, and all six fields are passed to set as they stand,
        // nulls included. A dataset loaded with of from a row that lacks some properties therefore
        // carries nulls for them here.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITYNAME);
        dynamicObject.set("id", id);
        dynamicObject.set("number", number);
        dynamicObject.set("name", name);
        dynamicObject.set("description", description);
        dynamicObject.set("catalog", catalog);
        dynamicObject.set("model", model);
        return dynamicObject;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getCatalog() {
        return catalog;
    }

    public void setCatalog(Long catalog) {
        this.catalog = catalog;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }
}
