/*
 * Holds one record of the eb_integration entity as plain fields. The single-object of reads a
 * field only when the DynamicObject's entity type declares the matching property, so fields whose
 * property the type lacks stay null. Reference properties are read through their ".id" path, so
 * only the referenced object's id is kept. The collection overload maps each element the same way,
 * in order.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DataIntegration {

    /**
     * Entity key of the records these objects are read from.
     */
    public static final String ENTITYNAME = "eb_integration";


    private Long id;
    private String number;
    private String name;
    private String type;
    private Boolean status;
    private String srcmetrictype;
    private String srcsinglemetric;
    /**
     * Filled from the id of the object referenced by the "triggerid" property.
     */
    private Long triggerid;
    /**
     * Read directly as a long from "taskid", unlike the reference fields, which are read through
     * ".id".
     */
    private Long taskid;
    private Long datasetid;
    /**
     * Filled from the id of the object referenced by "sourceobj"; the property name has no "Id"
     * suffix.
     */
    private Long sourceobjId;
    /**
     * Filled from the id of the object referenced by "targetobj".
     */
    private Long targetobjId;
    /**
     * Filled from the id of the object referenced by "targetsys".
     */
    private Long targetsysId;
    /**
     * Filled from the id of the object referenced by "sourcesys".
     */
    private Long sourcesysId;
    /**
     * Filled from the id of the object referenced by "modelid".
     */
    private Long modelid;
    /**
     * Filled from the "tablename" property; the names differ only in letter case.
     */
    private String tableName;

    /**
     * Walks the entity type's declared properties and switches on each name; names that no case
     * matches are ignored. Example: for an entity type that declares only id and name, the result
     * has those two set and every other field null.
     */
    public static DataIntegration of(DynamicObject dy) {
        DataIntegration dataset = new DataIntegration();
        DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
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
                case "type":
                    dataset.setType(dy.getString("type"));
                    break;
                case "status":
                    dataset.setStatus(dy.getBoolean("status"));
                    break;
                case "srcmetrictype":
                    dataset.setSrcmetrictype(dy.getString("srcmetrictype"));
                    break;
                case "srcsinglemetric":
                    dataset.setSrcsinglemetric(dy.getString("srcsinglemetric"));
                    break;
                case "triggerid":
                    // The ".id" path yields the referenced object's id instead of the object
                    // itself.
                    dataset.setTriggerid(dy.getLong("triggerid.id"));
                    break;
                case "taskid":
                    dataset.setTaskid(dy.getLong("taskid"));
                    break;
                case "datasetid":
                    dataset.setDatasetid(dy.getLong("datasetid.id"));
                    break;
                // The property is named "sourceobj" while the field is sourceobjId; the same
                // pattern holds for sourcesys, targetobj and targetsys.
                case "sourceobj":
                    dataset.setSourceobjId(dy.getLong("sourceobj.id"));
                    break;
                case "sourcesys":
                    dataset.setSourcesysId(dy.getLong("sourcesys.id"));
                    break;
                case "targetobj":
                    dataset.setTargetobjId(dy.getLong("targetobj.id"));
                    break;
                case "targetsys":
                    dataset.setTargetsysId(dy.getLong("targetsys.id"));
                    break;
                case "modelid":
                    dataset.setModelid(dy.getLong("modelid.id"));
                    break;
                case "tablename":
                    dataset.setTableName(dy.getString("tablename"));
                    break;
                default:
                    break;
            }
        }

        return dataset;
    }


    /**
     * Null gives an immutable empty list; otherwise a new list in the collection's order, one
     * entry per element.
     */
    public static List<DataIntegration> of(DynamicObjectCollection list) {
        if (list == null) {
            return Collections.emptyList();
        }
        List<DataIntegration> objs = new ArrayList<>(list.size());
        for (DynamicObject dy : list) {
            DataIntegration obj = DataIntegration.of(dy);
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getSrcmetrictype() {
        return srcmetrictype;
    }

    public void setSrcmetrictype(String srcmetrictype) {
        this.srcmetrictype = srcmetrictype;
    }

    public String getSrcsinglemetric() {
        return srcsinglemetric;
    }

    public void setSrcsinglemetric(String srcsinglemetric) {
        this.srcsinglemetric = srcsinglemetric;
    }

    public Long getTriggerid() {
        return triggerid;
    }

    public void setTriggerid(Long triggerid) {
        this.triggerid = triggerid;
    }

    /**
     * Holds the raw "taskid" value, or null if the entity type has no such property.
     */
    public Long getTaskid() {
        return taskid;
    }

    public void setTaskid(Long taskid) {
        this.taskid = taskid;
    }

    public Long getDatasetid() {
        return datasetid;
    }

    public void setDatasetid(Long datasetid) {
        this.datasetid = datasetid;
    }

    public Long getSourceobjId() {
        return sourceobjId;
    }

    public void setSourceobjId(Long sourceobjId) {
        this.sourceobjId = sourceobjId;
    }

    public Long getTargetobjId() {
        return targetobjId;
    }

    public void setTargetobjId(Long targetobjId) {
        this.targetobjId = targetobjId;
    }

    public Long getSourcesysId() {
        return sourcesysId;
    }

    public void setSourcesysId(Long sourcesysId) {
        this.sourcesysId = sourcesysId;
    }

    public Long getTargetsysId() {
        return targetsysId;
    }

    public void setTargetsysId(Long targetsysId) {
        this.targetsysId = targetsysId;
    }

    public Long getModelid() {
        return modelid;
    }

    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    /**
     * Holds the "tablename" value, or null if the entity type has no such property.
     */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

}
