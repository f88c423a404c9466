/*
 * Converts platform dynamic-object rows that describe a source-to-target member mapping into plain
 * entity objects. The single-row of reads only the properties that the row's own entity type
 * declares, matching each one by name. The collection overload calls it once per row, in iteration
 * order. Only the source number, target number and state are filled this way; callers set the
 * other fields through setters.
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
 * @Description 数据集中维度映射实体对象
 **/
public class DataIntegrationMemberMapEntity {

    /**
     * Id, entry id, source name and target name are never filled by either of method; they stay
     * null until a setter is called.
     */
    private Long id;
    private Long entryId;
    private String sourcenumber;
    private String sourcename;
    private String aimnumber;
    private String aimname;
    private Boolean state;

    /**
    * @Description 加载数据集维度映射实体对象
    * @Param [dy]
    * @return kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberMapEntity
    **/
    public static DataIntegrationMemberMapEntity of(DynamicObject dy) {
        DataIntegrationMemberMapEntity obj = new DataIntegrationMemberMapEntity();
        // Looping over the declared properties instead of reading fixed names means a row type
        // that lacks, say, state leaves that field null rather than reading a property the type
        // does not have.
        DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            switch (property.getName()) {
                case "sourcenumber":
                    obj.setSourcenumber(dy.getString("sourcenumber"));
                    break;
                case "aimnumber":
                    obj.setAimnumber(dy.getString("aimnumber"));
                    break;
                case "state":
                    obj.setState(dy.getBoolean("state"));
                    break;
                default:
                    break;
            }
        }
        return obj;
    }

    /**
    * @Description 加载数据集维度映射实体对象集合
    * @Param [list]
    * @return java.util.List<kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberMapEntity>
    **/
    public static List<DataIntegrationMemberMapEntity> of(DynamicObjectCollection list) {
        if (list == null) {
            // A null collection yields an immutable empty list, so callers that want to add to the
            // result must copy it first.
            return Collections.emptyList();
        }
        // The list is presized to the row count, and output order matches the collection's
        // iteration order, one entity per row.
        List<DataIntegrationMemberMapEntity> objs = new ArrayList<>(list.size());
        for (DynamicObject dy : list) {
            DataIntegrationMemberMapEntity obj = of(dy);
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

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getSourcenumber() {
        return sourcenumber;
    }

    public void setSourcenumber(String sourcenumber) {
        this.sourcenumber = sourcenumber;
    }

    public String getSourcename() {
        return sourcename;
    }

    public void setSourcename(String sourcename) {
        this.sourcename = sourcename;
    }

    public String getAimnumber() {
        return aimnumber;
    }

    public void setAimnumber(String aimnumber) {
        this.aimnumber = aimnumber;
    }

    public String getAimname() {
        return aimname;
    }

    public void setAimname(String aimname) {
        this.aimname = aimname;
    }

    public Boolean getState() {
        return state;
    }

    public void setState(Boolean state) {
        this.state = state;
    }
}
