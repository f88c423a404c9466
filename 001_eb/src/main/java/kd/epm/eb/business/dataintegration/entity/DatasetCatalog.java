/*
 * Converts dataset catalog records between the platform's dynamic-object form and a plain object
 * holding id, number, name, description, model id, parent id and long name. The single-row of
 * copies each value only when the row's entity type declares the matching property, and the
 * collection overload applies it per row. toDynamicObject goes the other way: it builds a fresh
 * eb_datasetcatalog object and writes all seven values under the same property names that of
 * reads, so a catalog loaded with of and written back keeps its values under identical keys.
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

public class DatasetCatalog  {
    /**
     * Entity type of the objects built by toDynamicObject.
     */
    public static final String ENTITYNAME = "eb_datasetcatalog";
    private Long id;
    private String number;
    private String name;
    private String description;
    /**
     * modelId and parentId are stored as bare Long ids, read from and written to the properties
     * named model and parent.
     */
    private Long modelId;
    private Long parentId;
    private String longName;


    /**
    * @Description 加载数据集目录实体对象
    * @Param [dy]
    * @return kd.epm.eb.business.dataintegration.entity.DatasetCatalog
    **/
    public static DatasetCatalog of(DynamicObject dy) {
        DatasetCatalog catalog = new DatasetCatalog();
        DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
        // Property names that are not listed fall through without effect; a row type lacking
        // longname, for example, leaves longName null while the other six values still load.
        for (IDataEntityProperty property : properties){
            switch (property.getName()) {
                case "id":
                    catalog.setId(dy.getLong("id"));
                    break;
                case "number":
                    catalog.setNumber(dy.getString("number"));
                    break;
                case "name":
                    catalog.setName(dy.getString("name"));
                    break;
                case "description":
                    catalog.setDescription(dy.getString("description"));
                    break;
                case "model":
                    catalog.setModelId(dy.getLong("model"));
                    break;
                case "parent":
                    catalog.setParentId(dy.getLong("parent"));
                    break;
                case "longname":
                    catalog.setLongName(dy.getString("longname"));
                    break;

            }
        }
        return catalog;
    }

    /**
    * @Description 加载数据集目录实体集合
     * * @Param [list]
     * * @return java.util.List<kd.epm.eb.business.dataintegration.entity.DatasetCatalog>
    **/
    public static List<DatasetCatalog> of(DynamicObjectCollection list) {
        if (list == null) {
            // A null collection yields the shared immutable empty list rather than null.
            return Collections.emptyList();
        }
        List<DatasetCatalog> objs = new ArrayList<>(list.size());
        for (DynamicObject dy : list) {
            DatasetCatalog obj = of(dy);
            objs.add(obj);
        }
        return objs;
    }
    public  DynamicObject toDynamicObject(){
        // Each call creates a new object, and a field never set on this catalog is passed to set
        // as null rather than skipped.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITYNAME);
        // The id is copied as well, so the new object carries whatever id this catalog holds, null
        // included.
        dynamicObject.set("id",id);
        dynamicObject.set("number",number);
        dynamicObject.set("name",name);
        dynamicObject.set("description",description);
        // Writes to "model" and "parent", the same property names the loader reads.
        dynamicObject.set("model",modelId);
        dynamicObject.set("parent",parentId);
        dynamicObject.set("longname",longName);
        return  dynamicObject;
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

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }
}
