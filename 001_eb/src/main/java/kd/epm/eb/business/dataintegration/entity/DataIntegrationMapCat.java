/*
 * Value object for one mapping-category row. The static of factories build it from query rows;
 * after that it changes only through plain setters.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 维度映射分类（eb_integration_mapcat）：挂在体系下，按 parentid 组成树，顶层的 parentid 为 0。
 */
public class DataIntegrationMapCat {
    public static final String ENTITYNAME = "eb_integration_mapcat";
    private Long id;
    private String number;
    private String name;
    private Long modelId;
    private Long parentid;
    private Date createTime;

    /**
     * 由查询行（id,number,name,modelid,parentid,createtime）构建分类
     */
    public static DataIntegrationMapCat of(DynamicObject dy) {
        DataIntegrationMapCat cat = new DataIntegrationMapCat();
        // Each property is read by the alias named in the doc comment above, so the query must
        // select these aliases.
        cat.setId(dy.getLong("id"));
        cat.setNumber(dy.getString("number"));
        cat.setName(dy.getString("name"));
        cat.setModelId(dy.getLong("modelid"));
        cat.setParentid(dy.getLong("parentid"));
        cat.setCreateTime(dy.getDate("createtime"));
        return cat;
    }

    public static List<DataIntegrationMapCat> of(DynamicObjectCollection list) {
        // A null or empty collection returns the shared immutable empty list, so callers must not
        // add to that result. Otherwise a new mutable list is returned in source order.
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        List<DataIntegrationMapCat> result = new ArrayList<>(list.size());
        for (DynamicObject dy : list) {
            // Delegates to the single-row factory, one category per row.
            result.add(of(dy));
        }
        return result;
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

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getParentid() {
        return parentid;
    }

    public void setParentid(Long parentid) {
        this.parentid = parentid;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
